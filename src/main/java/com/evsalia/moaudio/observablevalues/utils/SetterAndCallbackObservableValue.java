/*
 * Splits one value into a request channel and a confirmation channel. setValue publishes the
 * requested value through the getSetter observable, and whatever carries it out reports the
 * applied value back through getCallback. That report updates the value returned by getValue and
 * notifies this object's observers. When the optional doLoopCondition returns true, setValue also
 * applies the value locally and notifies at once, without waiting for the callback.
 */
package com.evsalia.moaudio.observablevalues.utils;

import com.evsalia.moaudio.observablevalues.AbstractGettableObservableValue;
import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.AbstractSettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;

import java.util.concurrent.Callable;

public class SetterAndCallbackObservableValue<T> extends AbstractGettableSettableObservableValue<T> {

    /**
     * Guards writes to the setter's value, so a callback write cannot land in the middle of a
     * publish and its observer notification.
     */
    private final Object lockSetter = new Object();

    private final Setter setter = new Setter();
    /**
     * Confirmation path: it syncs the setter's value without notifying the setter's observers, so
     * a reported value is not published again as a new request.
     */
    private final SettableObservableValue<T> callback = new AbstractSettableObservableValue<T>() {
        @Override
        public void setValue(T value) {
            synchronized (lockSetter) { // ensure setter consistency ahead of observer notify
                SetterAndCallbackObservableValue.this.setter.setterValue = value;
            }
            SetterAndCallbackObservableValue.this.value = value;
            SetterAndCallbackObservableValue.this.notifyObservers();
        }
    };

    private volatile T value;
    private final Callable<Boolean> doLoopCondition; // can be null

    public SetterAndCallbackObservableValue(T value) {
        setter.setterValue = value;
        this.value = value;
        this.doLoopCondition = null;
    }

    public SetterAndCallbackObservableValue(T value, Callable<Boolean> doLoopCondition) {
        setter.setterValue = value;
        this.doLoopCondition = doLoopCondition;
        // Without a true loop condition at construction, value stays null until the first
        // callback, while the setter already holds the initial value.
        if (mayDoLoop()) this.value = value;
    }

    @Override
    public T getValue() {
        return this.value;
    }

    @Override
    public void setValue(T value) {
        // The condition is evaluated on every call, so it can switch between applying the value
        // locally at once and waiting for the callback.
        if (mayDoLoop()) {
            this.value = value;
            notifyObservers();
        }
        setter.publish(value);
    }

    public GettableObservableValue<T> getSetter() {
        return this.setter;
    }

    public SettableObservableValue<T> getCallback() {
        return this.callback;
    }

    ///////////////////////////////////////////////////////////////////

    private boolean mayDoLoop() {
        // A null condition, a thrown exception, or a null Boolean result (its unboxing throws
        // inside the try) all count as false.
        boolean result;
        if (doLoopCondition == null) {
            result = false;
        } else {
            result = false;
            try {
                result = doLoopCondition.call();
            } catch (Exception e) {
                // NOP
            }
        }
        return result;
    }

    private final class Setter extends AbstractGettableObservableValue<T> {

        private T setterValue;

        @Override
        public T getValue() {
            return setterValue;
        }

        public void publish(T value) {
            synchronized (lockSetter) {
                setterValue = value;
                notifyObservers();
            }
        }

    }

}
