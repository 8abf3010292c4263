package com.evsalia.moaudio.observablevalues;

/**
 * MutableBlendedTwoObservableValues is an observable value implementation that observes two other
 * observable values and automatically updates its own value based on these two observable values.
 * The difference to BlendedTwoObservableValues is that observed values can be dynamically changed.
 *
 * @param <TIn1> Type of the first observable value
 * @param <TIn2> Type of the second observable value
 * @param <TOut> Type of this observable value - for example when TIn1 = Integer and TIn2 = String, TOut could be String
 */
abstract public class MutableBlendedTwoObservableValues<TIn1, TIn2, TOut> extends AbstractObservableValue<TOut> {
    private ObservableValue<TIn1> observableValue1;
    private ObservableValue<TIn2> observableValue2;

    private ValueObserver<TIn1> valueObserver1;
    private ValueObserver<TIn2> valueObserver2;

    public MutableBlendedTwoObservableValues(final ObservableValue<TIn1> observableValue1, final ObservableValue<TIn2> observableValue2) {
        setFirstObservableValue(observableValue1);
        setSecondObservableValue(observableValue2);
    }

    /**
     * The previous input keeps its weak wrapper, but the old inner observer loses its only strong
     * reference here, so it can be collected and the wrapper will then drop itself.
     */
    public synchronized void setFirstObservableValue(ObservableValue<TIn1> observableValue1) {
        this.observableValue1 = observableValue1;
        this.valueObserver1 = new ValueObserver<TIn1>() {
            @Override
            public void onValueUpdated(ObservableValue<TIn1> changedObservableValue) {
                notifyObservers();
            }
        };

        // Null is allowed and simply leaves this side unobserved.
        if (observableValue1 != null) {
            observableValue1.addObserver(new WeaklyReferencedValueObserver<TIn1>(valueObserver1));
        }

        // Observers are told immediately because the blended result may differ with the new input.
        notifyObservers();
    }

    /**
     * Same rules as setFirstObservableValue, applied to the second input.
     */
    public synchronized void setSecondObservableValue(ObservableValue<TIn2> observableValue2) {
        this.observableValue2 = observableValue2;
        this.valueObserver2 = new ValueObserver<TIn2>() {
            @Override
            public void onValueUpdated(ObservableValue<TIn2> changedObservableValue) {
                notifyObservers();
            }
        };

        // Null leaves the second side unobserved.
        if (observableValue2 != null) {
            observableValue2.addObserver(new WeaklyReferencedValueObserver<TIn2>(valueObserver2));
        }

        notifyObservers();
    }

    public ObservableValue<TIn1> getFirstObservableValue() {
        return observableValue1;
    }

    public ObservableValue<TIn2> getSecondObservableValue() {
        return observableValue2;
    }
}
