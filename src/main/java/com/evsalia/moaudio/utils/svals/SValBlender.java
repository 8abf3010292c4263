/*
 * Derives a read-only value from two other SVals: each read recomputes getComputedResult from both
 * sources' current values, and a change in either source re-notifies this value's own observers.
 */
package com.evsalia.moaudio.utils.svals;

/**
 *
 * similar as SValDependingSVal, but there are two nesessary dependencies
 * 
 */
public abstract class SValBlender<T1, T2, RT> extends SVal<RT> {
    
    private SVal<T1> sval1;
    private SVal<T2> sval2;
    
    public SValBlender(SVal<T1> sval1, SVal<T2> sval2) {
        
        this.sval1 = sval1;
        this.sval2 = sval2;
        
        // The store step is a no-op here, so this only notifies the blender's observers with a
        // freshly computed value; passing sval1 skips an observer that is that same object.
        dependsOn(sval1, new SVal.SValObserver<T1>() {
            public void onChange(T1 newValue) {
                setValueWithoutNotifying(getValue(), sval1);
            }
        });
        
        dependsOn(sval2, new SVal.SValObserver<T2>() {
            public void onChange(T2 newValue) {
                setValueWithoutNotifying(getValue(), sval2);
            }
        });
        
    }
    
    @Override
    public RT getValue() {
        return getComputedResult(sval1.getValue(), sval2.getValue());
    }

    protected abstract RT getComputedResult(T1 v1, T2 v2);

    @Override
    protected void setValueWithNotifyNobody(RT value) {
        //we cant set this value, only through setting dependant ones
    }
    
    
    
}
