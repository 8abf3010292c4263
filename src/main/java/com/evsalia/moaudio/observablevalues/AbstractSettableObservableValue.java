/*
 * Base class that pairs inherited observer bookkeeping with a value that can be set.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class AbstractSettableObservableValue<T> extends AbstractObservableValue<T> implements SettableObservableValue<T> {
}
