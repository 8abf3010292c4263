/*
 * Checked audio error carrying a separate user-readable message, with an optional cause.
 */
package com.evsalia.moaudio;

public class AudioException extends Exception
{
	private static final long serialVersionUID = -4289201991404835682L;
	private final String readableMessage;
	/**
	 * super() is called without a message, so getMessage does not return readableMessage.
	 */
	public AudioException(final String readableMessage){
		super();
		this.readableMessage = readableMessage;
	}
	
	public AudioException(final String readableMessage, final Throwable t){
		super(t);
		this.readableMessage = readableMessage;
	}
	
	public String getReadableMessage(){
		return readableMessage;
	}
	
	/**
	 * An existing AudioException is returned as-is, and readableMessage is ignored. Any other
	 * throwable, including null, is wrapped.
	 */
	public static AudioException ensureAudioException(final String readableMessage, final Throwable t){
		return(t instanceof AudioException ? ((AudioException)t) : (new AudioException(readableMessage,t)));
	}
}
