/*
 * Callback interface for reporting an audio error to a listener as a single message string.
 */
package com.evsalia.moaudio.utils;

public interface AudioErrorsNotificator {
    
    void audioErrorOccured(String message);
    
}
