/*
 * Holds a value that can change two ways: directly through setPublicValue, or through the
 * observable returned by getPublicSetter, whose setValue runs its own parent logic and then
 * forwards the value here. Either path stores the value and notifies this object's observers.
 */
package com.evsalia.moaudio.observablevalues.utils;

import com.evsalia.moaudio.observablevalues.AbstractGettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;

public abstract class PubliclyCommittableGettableSettableObservableValue<T> extends AbstractGettableSettableObservableValue<T> {

    /**
     * Its own stored value starts at null and is never updated by the constructor or by direct
     * setPublicValue calls, so reading it can disagree with getValue here.
     */
    private final SimpleObservableValue<T> callback = new SimpleObservableValue<T>(null) {
        @Override
        public void setValue(T value) {
            super.setValue(value);
            PubliclyCommittableGettableSettableObservableValue.this.setPublicValue(value);
        }
    };

    private T value;

    public PubliclyCommittableGettableSettableObservableValue(T value) {
        this.value = value;
    }

    public void setPublicValue(T value) {
        this.value = value;
        notifyObservers();
    }

    @Override
    public T getValue() {
        return value;
    }

    public GettableSettableObservableValue<T> getPublicSetter() {
        return callback;
    }

}
