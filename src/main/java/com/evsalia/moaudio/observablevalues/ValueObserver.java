/*
 * Callback that receives the observable value that changed, not the new value itself.
 */
package com.evsalia.moaudio.observablevalues;

public interface ValueObserver<T> {
    void onValueUpdated(ObservableValue<T> changedObservableValue);
}
