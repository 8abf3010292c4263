package com.evsalia.moaudio.observablevalues;

/**
 * A settable observable value is very similar to {@link ObservableValue}, except you can modify
 * the value that the value represents. The actual value is not by default available.
 *
 * @param <T> type of the observable value
 */
public interface SettableObservableValue<T> extends ObservableValue<T> {

    /**
     * Sets the value that the value represents.
     *
     * @param value new value
     */
    void setValue(T value);
}
