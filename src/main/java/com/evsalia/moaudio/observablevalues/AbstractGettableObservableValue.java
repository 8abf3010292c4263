/*
 * Base class that pairs inherited observer bookkeeping with a value that can be read.
 */
package com.evsalia.moaudio.observablevalues;

public abstract class AbstractGettableObservableValue<T> extends AbstractObservableValue<T> implements GettableObservableValue<T> {
}
