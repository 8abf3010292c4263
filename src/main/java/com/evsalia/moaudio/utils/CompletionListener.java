/*
 * Callback reporting that an operation finished, with a flag saying whether it ended normally.
 */
package com.evsalia.moaudio.utils;

public interface CompletionListener {
    
    public void onComplete(boolean completedNormally);
    
}
