package com.evsalia.moaudio.utils.svals;

/**
 *
 * class that allows to depend some value on another
 * 
 */
public abstract class SValDependingSVal<IT, OT> extends SVal<IT> {
    
    private IT innerVal;
    private SVal<OT> depVal;
    
    public SValDependingSVal(IT val1, SVal<OT> val2) {
        
        this.innerVal = val1;
        this.depVal = val2;
        
        // Any change in depVal refires this value's observers with the recomputed result.
        dependsOn(depVal, new SVal.SValObserver<OT>() {
            public void onChange(OT newValue) {
                setValueWithoutNotifying(innerVal, depVal);
            }
        });
        
    }
    
    @Override
    public IT getValue() {
        // innerVal holds the raw value that was set; the result is computed on each read.
        return getComputedResult(innerVal, depVal.getValue());
    }
    
    @Override
    public void setValueWithoutNotifying(IT value, Object nonNotifable) {
        // The given value is stored as innerVal, so setValue(x) stores x.
        super.setValueWithoutNotifying(value, nonNotifable);
    }
    
    @Override
    protected void setValueWithNotifyNobody(IT value) {
        this.innerVal = value;
    }
    
    protected abstract IT getComputedResult(IT inner, OT dep);

}
