/*
 * Blend whose two replaceable inputs can be read, returned with their gettable type restored.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class MutableBlendedTwoGettableObservableValues<TIn1, TIn2, TOut> extends MutableBlendedTwoObservableValues<TIn1, TIn2, TOut> implements GettableObservableValue<TOut> {
    public MutableBlendedTwoGettableObservableValues(GettableObservableValue<TIn1> observableValue1, GettableObservableValue<TIn2> observableValue2) {
        super(observableValue1, observableValue2);
    }

    public GettableObservableValue<TIn1> getFirstGettableObservableValue() {
        // The cast holds only while every value passed to setFirstObservableValue is gettable; a
        // null input returns null.
        return (GettableObservableValue<TIn1>) getFirstObservableValue();
    }

    public GettableObservableValue<TIn2> getSecondGettableObservableValue() {
        return (GettableObservableValue<TIn2>) getSecondObservableValue();
    }
}
