package com.evsalia.moaudio.observablevalues;

/**
 * BlendedTwoGettableObservableValues is an observable value implementation that observes two other
 * observable values and automatically updates its own value based on these two observable values.
 *
 * @param <TIn1> Type of the first observable value
 * @param <TIn2> Type of the second observable value
 * @param <TOut> Type of this observable value - for example when TIn1 = Integer and TIn2 = String, TOut could be String
 */
public abstract class BlendedTwoGettableObservableValues<TIn1, TIn2, TOut> extends BlendedTwoObservableValues<TIn1, TIn2, TOut> implements GettableObservableValue<TOut> {
    /**
     * Both inputs must be gettable, so the casts in the getters below always hold.
     */
    public BlendedTwoGettableObservableValues(GettableObservableValue<TIn1> observableValue1, GettableObservableValue<TIn2> observableValue2) {
        super(observableValue1, observableValue2);
    }

    /**
     * Narrowing is safe because the constructor only accepts gettable values.
     */
    public GettableObservableValue<TIn1> getFirstGettableObservableValue() {
        return (GettableObservableValue<TIn1>) getFirstObservableValue();
    }

    public GettableObservableValue<TIn2> getSecondGettableObservableValue() {
        return (GettableObservableValue<TIn2>) getSecondObservableValue();
    }
}
