package com.evsalia.moaudio.observablevalues;

/**
 * BlendedTwoObservableValues is an observable value implementation that observes two other
 * observable values and automatically updates its own value based on these two observable values.
 *
 * @param <TIn1> Type of the first observable value
 * @param <TIn2> Type of the second observable value
 * @param <TOut> Type of this observable value - for example when TIn1 = Integer and TIn2 = String, TOut could be String
 */
abstract public class BlendedTwoObservableValues<TIn1, TIn2, TOut> extends AbstractObservableValue<TOut> {
    /**
     * Inputs are fixed for the lifetime of this object.
     */
    private final ObservableValue<TIn1> observableValue1;
    private final ObservableValue<TIn2> observableValue2;

    /**
     * Strong references held here keep the inner observers alive while this object lives; the
     * inputs see them only through weak wrappers.
     */
    private final ValueObserver<TIn1> valueObserver1;
    private final ValueObserver<TIn2> valueObserver2;

    /**
     * Either input being null throws NullPointerException when the observer is registered.
     */
    public BlendedTwoObservableValues(final ObservableValue<TIn1> observableValue1, final ObservableValue<TIn2> observableValue2) {
        this.observableValue1 = observableValue1;
        this.observableValue2 = observableValue2;
        this.valueObserver1 = new ValueObserver<TIn1>() {
            @Override
            public void onValueUpdated(ObservableValue<TIn1> changedObservableValue) {
                notifyObservers();
            }
        };
        this.valueObserver2 = new ValueObserver<TIn2>() {
            @Override
            public void onValueUpdated(ObservableValue<TIn2> changedObservableValue) {
                notifyObservers();
            }
        };

        // Weak wrappers let this object be collected while the inputs live; the wrapper then
        // removes itself on the next notification.
        observableValue1.addObserver(new WeaklyReferencedValueObserver<TIn1>(valueObserver1));
        observableValue2.addObserver(new WeaklyReferencedValueObserver<TIn2>(valueObserver2));
    }

    public ObservableValue<TIn1> getFirstObservableValue() {
        return observableValue1;
    }

    public ObservableValue<TIn2> getSecondObservableValue() {
        return observableValue2;
    }
}
