/*
 * Callback that receives audio errors reported by players and recorders.
 */
package com.evsalia.moaudio;

public interface AudioExceptionsListener 
{
	public void onAudioException(AudioException t);
}
