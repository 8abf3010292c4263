/*
 * Observable value whose current value can be read and replaced.
 */
package com.evsalia.moaudio.observablevalues;

public interface GettableSettableObservableValue<T> extends SettableObservableValue<T>, GettableObservableValue<T> {
}
