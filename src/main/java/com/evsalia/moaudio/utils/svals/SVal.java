package com.evsalia.moaudio.utils.svals;

import java.util.ArrayList;

/**
 *
 * Class holds some simple value (or value itself or helpful data for value) and allows "subscribe"
 *   value modifications, i.e. pass observer. This alternative to listeners (say hi to Java guys),
 *   functions (say hi to JS guys) and other familar things that have same functionality of calling
 *   method with some params on some event.
 *
 */
public abstract class SVal<T> {
    
    /**
     * Callback run by notifyObservers after every value change, on the thread that set the value.
     */
    public static interface SValObserver<IT> {
        
        public void onChange(IT newValue);
        
    }

    /**
     * observer with name
     * @param <IT>
     * 
     */
    public static abstract class NamedSValObserver<IT> implements SValObserver<IT> {
        
        /**
         * Identity key used by addOrReplaceNamedObserver; compared with equals, so it must not be
         * null when replacing.
         */
        final String name;

        public NamedSValObserver(String name) {
            this.name = name;
        }
    }
    
    /**
     * Duplicates are allowed, and observers run in the order they were added.
     */
    private final ArrayList<SValObserver<T> > observers = new ArrayList<SValObserver<T> >();
    
    /**
     * 
     * new internal value held, outer setValue should be inside of child class
     *   and internalSetValue should be inside of other method that name says its purpose
     * 
     * @param value
     */
    protected abstract void setValueWithNotifyNobody(T value);
    
    public abstract T getValue();

    //just shortcut creation
    public static <TT> SVal<TT> withSimpleValue(TT initialValue) {
        return new SimpleSVal<TT>(initialValue);
    }

    public SVal() {
    }
    
    /**
     * Passing null as the excluded observer means every observer is notified.
     */
    public void setValue(T value) {
        setValueWithoutNotifying(value, null);
    }
    
    /**
     * Stores first, then notifies, so observers read the new value through getValue. Any observer
     * that is the same object as nonNotifable is skipped.
     */
    public void setValueWithoutNotifying(T value, Object nonNotifable) {
        setValueWithNotifyNobody(value);
        notifyObservers(nonNotifable);
    }
    
    /**
     * 
     * add new observer on value change
     * 
     * @param so
     */
    public void addObserver(SValObserver<T> so) {
        observers.add(so);
    }
    
    /**
     * adds observer, first removing all named observers that have the same name
     * 
     * @param namedObs
     */
    public void addOrReplaceNamedObserver(NamedSValObserver<T> namedObs) {

        String todel = namedObs.name;

        // Stepping i back after a removal keeps the next element from being skipped when the list
        // shifts left.
        for (int i = 0; i < this.observers.size(); i++) {
            SValObserver<T> so = this.observers.get(i);

            if (so instanceof NamedSValObserver) {
                NamedSValObserver<T> nso = (NamedSValObserver<T>) so;

                if (nso.name.equals(todel)) {
                    this.observers.remove(i);
                    i--;
                }
            }
        }

        // The new observer goes to the end, so it runs after all observers that remain.
        observers.add(namedObs);
    }
    
    /**
     * 
     * @param so observer that wanted to be removed
     * @return if removed
     */
    public boolean removeObserver(SValObserver<T> so) {
        // Removes only the first matching instance; use removeObserverAllInstances when the same
        // observer was added several times.
        return observers.remove(so);
    }

    /**
     * removes all instances of observer from list
     *
     * @param so observer that wanted to be removed
     * @return if removed
     */
    public boolean removeObserverAllInstances(SValObserver<T> so) {

        boolean any = false;

        // ArrayList.remove returns false once no instance is left, which ends the loop.
        while (observers.remove(so)) {
            any = true;
        }

        return any;
    }

    /**
     * registers specified observer on another SVal, so it is called when that SVal changes
     * @param anotherValue SVal when changes dependant value should be recalculated and changed
     * @param dependencyObserver observer that will handle SVal changes
     * @param <O> type of another SVal
     */
    protected <O> void dependsOn(SVal<O> anotherValue, SValObserver<O> dependencyObserver) {
        anotherValue.addObserver(dependencyObserver);
    }
    
    /**
     * Calls getValue once per observer, so a computed value is recomputed each time.
     */
    protected void notifyObservers(Object nonNotifable) {

        // An observer that adds or removes observers on this SVal during onChange makes this loop
        // throw ConcurrentModificationException.
        for (SValObserver<T> so : observers) {
            if (so != nonNotifable) {
                // Observers receive getValue(), not the value passed to setValue; the two differ
                // in classes that compute their value.
                so.onChange(getValue());
            }
        }
    }


}
