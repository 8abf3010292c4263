/*
 * Float holder starting at 0 whose synchronized get and set let threads exchange volume readings.
 */
package com.lorrarix.svscanner.rec;

public class SynchronizedVolumeMeter  {

    private float value = 0;

    public SynchronizedVolumeMeter() {

    }

    public synchronized void set(float valueToSet) {
        value = valueToSet;
    }

    public synchronized float get() {
        return value;
    }
}
