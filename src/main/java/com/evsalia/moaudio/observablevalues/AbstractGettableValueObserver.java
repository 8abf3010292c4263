/*
 * Adapter base that hands each update to its subclass typed as a gettable value.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class AbstractGettableValueObserver<T> implements ValueObserver<T> {
    @Override
    public void onValueUpdated(ObservableValue<T> changedObservableValue) {
        // The cast throws ClassCastException when the changed value is not gettable.
        onGettableValueUpdated((GettableObservableValue<T>) changedObservableValue);
    }

    public abstract void onGettableValueUpdated(GettableObservableValue<T> observableValue);
}
