/*
 * Keeps its value in one field; setValue stores it there, then the base class notifies observers
 * with it.
 */
package com.evsalia.moaudio.utils.svals;

/**
 *
 * SVal that simply stores its value
 */
public class SimpleSVal<T> extends SVal<T> {
    
    private T value;
    
    public SimpleSVal(T val) {
        super();
        value = val;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    protected void setValueWithNotifyNobody(T value) {
        this.value = value;
    }
    
}
