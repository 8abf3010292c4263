/*
 * Static factory helpers that wrap a plain value in a SimpleObservableValue and a ValueObserver in
 * a WeaklyReferencedValueObserver, so callers avoid spelling out the constructors with their
 * generic types.
 */
package com.evsalia.moaudio.observablevalues.utils;

import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;
import com.evsalia.moaudio.observablevalues.WeaklyReferencedValueObserver;

public class ObservableValues {

    public static <T> SimpleObservableValue<T> toSimpleObservableValue(T value) {
        return new SimpleObservableValue<T>(value);
    }

    public static <T> WeaklyReferencedValueObserver<T> toWeaklyReferencedValueObserver(ValueObserver<T> valueObserver) {
        return new WeaklyReferencedValueObserver<>(valueObserver);
    }

}
