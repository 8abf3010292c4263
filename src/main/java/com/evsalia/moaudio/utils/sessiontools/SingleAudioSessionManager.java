/*
 * Keeps one audio source of type T for a session, stored by the restore-or-create callback.
 * getSafeAudio calls LongLifeAudioThread.restoreOrCreateAudioSource with this manager only while
 * the field is still null, then returns the field. The result stays null if that call never
 * invokes the callback.
 */
package com.evsalia.moaudio.utils.sessiontools;

import com.evsalia.moaudio.utils.AudioSource;
import com.evsalia.moaudio.utils.LongLifeAudioThread;

abstract public class SingleAudioSessionManager<T extends AudioSource> implements AudioSessionManager {
    private T mainAudio = null;

    @Override
    abstract public AudioSource createNewAudioSourceForSession();

    @Override
    @SuppressWarnings("unchecked")
	public void onRestoreOrCreatedAudioSource(AudioSource restoredAudioSource) {
        // The cast to T is unchecked, so a source of another class is stored without error and
        // fails only where a caller uses it as T.
        mainAudio = castAudioSource(restoredAudioSource);
    }

    public T getSafeAudio() {
        if (mainAudio == null) {
            LongLifeAudioThread.restoreOrCreateAudioSource(this);
        }
        return mainAudio;
    }

    @SuppressWarnings("unchecked")
	private T castAudioSource(AudioSource as) {
        return (T)as;
    }
}
