/*
 * Observable File holder that starts at null; get and set lock the instance so the recording
 * thread and callers share one consistent value.
 */
package com.lorrarix.svscanner.rec;

import com.evsalia.moaudio.observablevalues.SimpleObservableValue;

import java.io.File;

public class SynchronizedFile extends SimpleObservableValue<File> {

    public SynchronizedFile() {
        super(null);
    }

    @Override
    public synchronized void setValue(File value) {
        super.setValue(value);
    }

    @Override
    public synchronized File getValue() {
        return super.getValue();
    }
}
