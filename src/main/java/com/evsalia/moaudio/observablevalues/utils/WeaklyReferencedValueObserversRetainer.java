/*
 * Keeps strong references to observers whose weak wrappers it hands out, so they stay reachable
 * while this retainer lives. It also remembers which observables the wrappers were attached to, so
 * removeRetainedValueObservers can detach them and drop every reference in one call.
 */
package com.evsalia.moaudio.observablevalues.utils;

import android.util.Pair;

import com.evsalia.moaudio.observablevalues.ObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;
import com.evsalia.moaudio.observablevalues.WeaklyReferencedValueObserver;

import java.util.ArrayList;

/**
 * This class is designed to retain weakly referenced observers in container and clear all references if needed
 */
public class WeaklyReferencedValueObserversRetainer {

    /**
     * Gets one entry per wrapper created, so passing the same observer twice stores it twice.
     */
    private final ArrayList<ValueObserver<?>> valueObservers = new ArrayList<>();
    private final ArrayList<Pair<WeaklyReferencedValueObserver,ObservableValue>> valueObserversWithObservables = new ArrayList<>();

    public <T> WeaklyReferencedValueObserver<T> createRetainedWeaklyReferencedValueObserver(ValueObserver<T> observer) {
        valueObservers.add(observer); // retain observer
        return ObservableValues.toWeaklyReferencedValueObserver(observer);
    }

    public <T> void addRetainedWeaklyReferencedValueObserverToObservable(ValueObserver<T> observer, ObservableValue<T> observableValue) {
        WeaklyReferencedValueObserver<T> wrvo = createRetainedWeaklyReferencedValueObserver(observer);
        // The raw Pair keeps the wrapper and its observable together for the later removal.
        valueObserversWithObservables.add(new Pair(wrvo, observableValue));
        observableValue.addObserver(wrvo);
    }

    /**
     * Wrappers made with createRetainedWeaklyReferencedValueObserver alone were never recorded
     * with an observable, so only their strong references are dropped here.
     */
    public void removeRetainedValueObservers() {
        valueObservers.clear();
        for (Pair<WeaklyReferencedValueObserver, ObservableValue> pair : valueObserversWithObservables) {
            pair.second.removeObserver(pair.first);
        }
        valueObserversWithObservables.clear();
    }
}
