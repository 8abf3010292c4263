/*
 * Blend whose two replaceable inputs can be read and set, returned with that type restored.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class MutableBlendedTwoGettableSettableObservableValues<TIn1, TIn2, TOut> extends MutableBlendedTwoGettableObservableValues<TIn1, TIn2, TOut> implements GettableSettableObservableValue<TOut> {
    public MutableBlendedTwoGettableSettableObservableValues(GettableSettableObservableValue<TIn1> observableValue1, GettableSettableObservableValue<TIn2> observableValue2) {
        super(observableValue1, observableValue2);
    }

    public GettableSettableObservableValue<TIn1> getFirstGettableSettableObservableValue() {
        // The cast holds only while every value passed to setFirstObservableValue is gettable and
        // settable; a null input returns null.
        return (GettableSettableObservableValue<TIn1>) getFirstObservableValue();
    }

    public GettableSettableObservableValue<TIn2> getSecondGettableSettableObservableValue() {
        return (GettableSettableObservableValue<TIn2>) getSecondObservableValue();
    }
}
