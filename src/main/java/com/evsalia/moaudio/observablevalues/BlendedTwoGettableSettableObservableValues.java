/*
 * Blend of two inputs that can be read and set, exposing each input with that type restored.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class BlendedTwoGettableSettableObservableValues<TIn1, TIn2, TOut> extends BlendedTwoGettableObservableValues<TIn1, TIn2, TOut> implements GettableSettableObservableValue<TOut> {
    public BlendedTwoGettableSettableObservableValues(GettableSettableObservableValue<TIn1> observableValue1, GettableSettableObservableValue<TIn2> observableValue2) {
        super(observableValue1, observableValue2);
    }

    public GettableSettableObservableValue<TIn1> getFirstGettableSettableObservableValue() {
        // The cast cannot fail, because the base stores exactly the value passed to this
        // constructor in a final field.
        return (GettableSettableObservableValue<TIn1>) getFirstObservableValue();
    }

    public GettableSettableObservableValue<TIn2> getSecondGettableSettableObservableValue() {
        return (GettableSettableObservableValue<TIn2>) getSecondObservableValue();
    }
}
