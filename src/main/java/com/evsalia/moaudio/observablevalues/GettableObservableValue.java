/*
 * Observable value whose current value can be read on demand.
 */
package com.evsalia.moaudio.observablevalues;

public interface GettableObservableValue<T> extends ObservableValue<T> {
    T getValue();
}
