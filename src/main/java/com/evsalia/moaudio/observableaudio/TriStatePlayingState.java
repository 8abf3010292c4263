/*
 * Playback states: playing, stopped, or paused.
 */
package com.evsalia.moaudio.observableaudio;

public enum TriStatePlayingState 
{
	PLAYING,
	STOPPED,
	PAUSED;
}
