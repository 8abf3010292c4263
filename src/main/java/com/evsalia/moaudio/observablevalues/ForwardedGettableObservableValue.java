/*
 * Mirrors another gettable value. Reads pass straight through to the source, and each notification
 * from the source is re-sent to this instance's own observers.
 */
package com.evsalia.moaudio.observablevalues;

public class ForwardedGettableObservableValue<T> extends AbstractObservableValue<T> implements GettableObservableValue<T> {
    /**
     * The only strong reference to the forwarding observer, so forwarding lasts exactly as long as
     * this instance is reachable.
     */
    private final ValueObserver<T> vo;

    private final GettableObservableValue<T> observableValue;

    public ForwardedGettableObservableValue(GettableObservableValue<T> observableValue) {
        this.observableValue = observableValue;
        this.vo = new ValueObserver<T>() {
            @Override
            public void onValueUpdated(ObservableValue<T> changedObservableValue) {
                notifyObservers();
            }
        };
        // The source holds only a weak wrapper, so it does not keep this instance alive.
        WeaklyReferencedValueObserver<T> weakRef = new WeaklyReferencedValueObserver<>(vo);
        observableValue.addObserver(weakRef);
    }

    @Override
    public T getValue() {
        return observableValue.getValue();
    }
}
