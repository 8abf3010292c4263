/*
 * Keeps an ordered list of observers, each tagged with a domain object, and notifies them in
 * insertion order while holding the instance lock. Observers added without a domain share a
 * private per-instance identity, so removeObserversInDomain can never reach them. Removals
 * requested during notification are queued and applied after the loop, and a nested
 * notifyObservers call on the same instance throws.
 */
package com.evsalia.moaudio.observablevalues;

import android.util.Log;

import java.util.ArrayList;

public abstract class AbstractObservableValue<T> implements ObservableValue<T> {
    private static class ValueObserverWithDomain<V> {
        public final ValueObserver<V> observer;
        public final Object domain;

        public ValueObserverWithDomain(ValueObserver<V> observer, Object domain) {
            this.observer = observer;
            this.domain = domain;
        }
    }

    /**
     * Insertion order is notification order; the same observer instance is never stored twice.
     */
    protected final ArrayList<ValueObserverWithDomain<T>> observersWithDomain = new ArrayList<>();
    /**
     * Filled by postRemoveObserverAtIterationEnd and drained at the end of every notifyObservers
     * call.
     */
    protected final ArrayList<ValueObserver<T>> valueObserversToRemove = new ArrayList<>();
    private final Object noDomainIdentity = new Object();
    /**
     * True only while notifyObservers is iterating; it detects reentrant notification from the
     * same thread, because the lock is reentrant.
     */
    private boolean isChanging = false;

    @Override
    public void addObserver(ValueObserver<T> observer) {
        addObserverInDomain(observer, noDomainIdentity);
    }

    @Override
    public synchronized void addObserverInDomain(ValueObserver<T> observer, Object domainIdentityObject) {
        for (ValueObserverWithDomain<T> owd : observersWithDomain) {
            // Identity comparison: adding the same observer again, even under another domain, does
            // nothing and keeps the original domain.
            if (owd.observer == observer) return;
        }
        observersWithDomain.add(new ValueObserverWithDomain<T>(observer, domainIdentityObject));
    }

    @Override
    public synchronized void removeObserver(ValueObserver<T> observer) {
        ArrayList<ValueObserverWithDomain<T>> l = observersWithDomain;
        for (int i = 0; i < l.size(); i++) {
            // Only the first match is removed; the add methods never store duplicates.
            if (l.get(i).observer == observer) {
                l.remove(i);
                break;
            }
        }
    }

    @Override
    public synchronized void removeObserversInDomain(Object domainIdentityObject) {
        // Matches are collected first so that removals do not shift indices while the list is
        // scanned.
        ArrayList<ValueObserverWithDomain<T>> toRemove = new ArrayList<>();
        ArrayList<ValueObserverWithDomain<T>> l = observersWithDomain;
        for (int i = 0; i < l.size(); i++) {
            ValueObserverWithDomain<T> owd = l.get(i);
            if (owd.domain == domainIdentityObject) {
                toRemove.add(owd);
            }
        }
        l.removeAll(toRemove);
    }

    @Override
    public synchronized void notifyObservers() {
        if (isChanging) {
            handleRecursiveChanges();
        }
        isChanging = true;
        try {
            // An observer that removes itself directly here changes the list under this iterator,
            // which can throw ConcurrentModificationException; postRemoveObserverAtIterationEnd
            // avoids that.
            for (ValueObserverWithDomain<T> owd : observersWithDomain) {
                owd.observer.onValueUpdated(this);
            }
        } finally {
            // Deferred removals run before the flag is cleared, so they take effect before the
            // next notification, even when an observer threw.
            removeObserversForRemove();
            isChanging = false;
        }
    }

    @Override
    public synchronized void postRemoveObserverAtIterationEnd(ValueObserver<T> observer) {
        valueObserversToRemove.add(observer);
    }

    private synchronized void removeObserversForRemove() {
        for (ValueObserver<T> vo : valueObserversToRemove) {
            // An observer that is queued but no longer registered is ignored by removeObserver.
            removeObserver(vo);
        }
        valueObserversToRemove.clear();
    }

    private void handleRecursiveChanges() {
        RuntimeException re = new RuntimeException("This observable value cannot be used with recursive changes");
        Log.e(getClass().getSimpleName(), re.getMessage(), re);
        throw re;
    }
}
