/*
 * Base class that pairs inherited observer bookkeeping with a value that can be read and set.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class AbstractGettableSettableObservableValue<T> extends AbstractObservableValue<T> implements GettableSettableObservableValue<T> {
}
