package com.evsalia.moaudio.observablevalues;

/**
 * A very simple observable value which just holds a value in it.
 *
 * @param <T> type of the held value
 */
public class SimpleObservableValue<T> extends AbstractGettableSettableObservableValue<T> {
    private T value;

    /**
     * The constructor stores the value without notifying, since no observers can exist yet.
     */
    public SimpleObservableValue(T value) {
        this.value = value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
        // Called after the assignment so observers read the new value.
        notifyObservers();
    }

    @Override
    public T getValue() {
        return value;
    }
}
