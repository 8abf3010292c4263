package com.evsalia.moaudio.observablevalues;

import java.lang.ref.WeakReference;

/**
 * WeaklyReferencedValueObserver maintains only a weak reference to one of another {@link ValueObserver}
 * instance so that the instance can be freed even when it has registered itself with an {@link ObservableValue}.
 * When the referenced ValueObserver is released, the WeaklyReferencedValueObserver removes itself
 * from the observable value's list of observers.
 *
 * @param <T> type of the observable value being observed
 */
public class WeaklyReferencedValueObserver<T> implements ValueObserver<T> {
    /**
     * Only weakly held, so the registered wrapper does not keep the real observer alive.
     */
    private final WeakReference<ValueObserver<T>> weakRef;

    public WeaklyReferencedValueObserver(ValueObserver<T> observer) {
        this.weakRef = new WeakReference<>(observer);
    }

    @Override
    public void onValueUpdated(ObservableValue<T> changedObservableValue) {
        ValueObserver<T> vo = weakRef.get();
        if (vo != null) {
            vo.onValueUpdated(changedObservableValue);
        } else {
            // Deferred removal is needed because this runs inside the observable's notification
            // loop.
            changedObservableValue.postRemoveObserverAtIterationEnd(this);
        }
    }
}
