/*
 * Declares two callbacks: one supplies a new audio source for a session, the other receives the
 * restored or created one.
 */
package com.evsalia.moaudio.utils.sessiontools;

import com.evsalia.moaudio.utils.AudioSource;

public interface AudioSessionManager {
    public AudioSource createNewAudioSourceForSession();
    public void onRestoreOrCreatedAudioSource(AudioSource restoredAudioSource);
}
