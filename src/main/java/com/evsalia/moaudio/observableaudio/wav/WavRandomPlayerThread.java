/*
 * Plays a WAV resource on an AudioTrack from its own audio-priority thread, either straight
 * through or as random snippets separated by silence. run opens the reader, accepts only 8/16-bit
 * mono or stereo data, and builds a streaming track that follows the shared volume through a
 * weakly held observer. It sets playingState to true before opening and to false after stopping
 * and releasing the track and reader, then fires the completion listener. close sets the stopped
 * flag that both play loops poll. execl sets the same flag and drops the listener after calling
 * it, so completion fires at most once.
 */
package com.evsalia.moaudio.observableaudio.wav;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.lorrarix.svscanner.reverb.Reverb;
import com.evsalia.moaudio.AudioException;
import com.evsalia.moaudio.AudioExceptionsListener;
import com.evsalia.moaudio.observablevalues.AbstractGettableValueObserver;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.SettableObservableValue;
import com.evsalia.moaudio.observablevalues.ValueObserver;
import com.evsalia.moaudio.observablevalues.utils.ObservableValues;
import com.evsalia.moaudio.utils.CompletionListener;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

public class WavRandomPlayerThread extends Thread {
	private static final String TAG = WavRandomPlayerThread.class.getSimpleName();
	
	private final WavResource file;
	private final SettableObservableValue<Boolean> playingState;
    private final GettableObservableValue<Integer> delayInMs;
    private final GettableObservableValue<Integer> lengthInMs;
	/**
	 * Falls back to a constant 1.0 when no volume is supplied.
	 */
	private final GettableObservableValue<Float> svolume;
	private GettableObservableValue<AudioExceptionsListener> audioExceptionsListener;
	
	/**
	 * Caps the read buffer at three seconds of audio.
	 */
	private static final int MAX_TIME_MS = 3000;
	
	/**
	 * Guarded by this thread's lock and read through isRunning, so close from another thread is
	 * seen by the play loops.
	 */
	private boolean stopped = false;
	private CompletionListener clistener = null;
	private boolean normalPlaying = false;
	
	/**
	 * Holds either a file or an asset name with a context, and isFile tells which pair is set.
	 */
	public static class WavResource {
		public final boolean isFile;
		public final File file;
		
		public final String assetName;
		public final Context context;
		
		public WavResource(File file) {
			isFile = true;
			this.file = file;
			this.assetName = null;
			this.context = null;
		}
		
		public WavResource(Context context, String fileName) {
			isFile = false;
			this.file = null;
			this.assetName = fileName;
			this.context = context.getApplicationContext();
		}
	}
	
	/**
	 * Assigned under audioVolumeLock, so the volume observer never sees a half-built track.
	 */
	AudioTrack audioTrack = null;
	
	public WavRandomPlayerThread(final WavResource file, SettableObservableValue<Boolean> playingState, GettableObservableValue<Float> vol, final GettableObservableValue<Integer> delayInMs, final GettableObservableValue<Integer> lengthInMs, boolean normalPlaying) {
		this.file = file;
		this.playingState = playingState;
		
		this.delayInMs = delayInMs;
		this.lengthInMs = lengthInMs;
		this.normalPlaying = normalPlaying;
		
		if (vol == null) {
			svolume = ObservableValues.toSimpleObservableValue(1.0f);
		}
		else {
			svolume = vol;
		}
	}

	public void setAudioExceptionsListener (GettableObservableValue<AudioExceptionsListener> audioExceptionsListener) {
		this.audioExceptionsListener = audioExceptionsListener;
	}
	
	public WavResource getRecordFile() {
		return file;
	}

	public void setCompletionListener(CompletionListener completionListener) {
		this.clistener  = completionListener;
	}
	
	public synchronized boolean isRunning (){
		return !stopped;
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		final Object audioVolumeLock = new Object();
		// Pushes each volume change to both channels of the live track, and does nothing before
		// the track exists.
		ValueObserver<Float> observer = new AbstractGettableValueObserver<Float>(){
			@Override
			public void onGettableValueUpdated(
					GettableObservableValue<Float> changedObservableValue) {
				synchronized(audioVolumeLock) {
					if (audioTrack != null) {
						float volume = changedObservableValue.getValue();
						audioTrack.setStereoVolume(volume, volume);
					}
				}
			}
		};
		
		// svolume holds the observer only through a weak reference, so it does not keep the
		// observer reachable.
		svolume.addObserver(ObservableValues.toWeaklyReferencedValueObserver(observer));
		
		try {
			Log.d(TAG, "Waiting 10ms");
			sleep(10);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		
		AudioTrack audioTrack = null;
		
		WavRandomAccessFile wavReader = null;
		
		boolean success = false;
		
		// Set before the file is opened, so even a file that fails to open shows true briefly
		// before the false at the end.
		playingState.setValue(true);
		
		try {
			wavReader = new WavRandomAccessFile(file);
			
			// This runs before the channel check, and any count other than 2 is rejected there.
			int channels = wavReader.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int samplesPerSecond = wavReader.sampleRate;
			
			if (wavReader.bitsPerSample != 8 && wavReader.bitsPerSample != 16){
				throw new AudioException("Only 8/16 bps wav file may be played.");
			}
			if (wavReader.channels != 1 && wavReader.channels != 2){
				throw new AudioException("Only mono/stereo wav file may be played.");
			}
			
			int audioFormat = wavReader.bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			
			int minBufferSizeBytes = AudioTrack.getMinBufferSize(samplesPerSecond, channels, audioFormat);
			
			synchronized (audioVolumeLock) {
				// The local copy and the field are set together inside the lock that the observer
				// uses.
				audioTrack = this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						samplesPerSecond, channels,
						audioFormat, minBufferSizeBytes, AudioTrack.MODE_STREAM);
				
				float volume = svolume.getValue();
				audioTrack.setStereoVolume(volume, volume);
			}
			
			// For example, a bytesPerSecond of 176400 gives a buffer of 529200 bytes.
			final int maxTimeBytes = (int) Math.round(wavReader.bytesPerSecond * (MAX_TIME_MS / 1000.0));
			final byte[] dataBlock = new byte[maxTimeBytes];
			
			if (normalPlaying){
				normalPlay(wavReader, audioTrack, dataBlock);
			} else {
				// The silence block is twice the track's minimum buffer, which bounds each silence
				// write.
				final byte[] clearingDataBlock = new byte[minBufferSizeBytes * 2];
				randPlay(wavReader, audioTrack, dataBlock, clearingDataBlock);
			}
			
			success = true;
		}
		catch (Throwable e) {	// catching all throwables: Exception + OutOfMemoryError
			Log.w(TAG, "Error while playing wav file.", e);
			AudioExceptionsListener exceptionsListener = audioExceptionsListener.getValue();
			if (exceptionsListener != null)
				exceptionsListener.onAudioException(AudioException.ensureAudioException("Invalid wav file. Supported: 8/16 bit mono/stereo linear PCM.", e));
		} finally {
			// stop and release each have their own try, so release still runs if stop throws.
			if (audioTrack != null){
				try {
					audioTrack.stop();
				} catch (Exception e){
					// ignored
				}
				
				try {
					audioTrack.release();
				} catch (Exception e){
					// ignored
				}
			}
			
			if (wavReader != null){
				try {
					wavReader.close();
				} catch (Throwable th){
					// ignored
				}
			}
		}
		
		// Reported only after cleanup, so observers see false once the track and reader are freed.
		playingState.setValue(false);
		
		execl(success);
	}
	
	/**
	 * Loops until closed, each pass either writing silence to fill the remaining delay or writing
	 * one random snippet of the file.
	 */
	private void randPlay(WavRandomAccessFile wavReader, AudioTrack audioTrack, byte[] buffer, byte[] clearingData) throws Exception {
		// Silence is 0 in signed 16-bit PCM, but 128 in unsigned 8-bit PCM.
		Arrays.fill(clearingData, wavReader.bitsPerSample == 8 ? (byte) 0x80 : (byte) 0);
		
		Reverb reverb = Reverb.get();
		// Routes the track through the shared reverb effect at full send level.
		audioTrack.attachAuxEffect(reverb.getId());
		audioTrack.setAuxEffectSendLevel(1.0f);
		
		audioTrack.play();
		Random rand = new Random();
		long prevReplayTime = SystemClock.uptimeMillis();
		while (isRunning()) {
			int cutsDelay = delayInMs.getValue();
			// Writing zeros (delay) if need:
			long currentTime = SystemClock.uptimeMillis();
			// This is the time since the last snippet was written, clamped at zero in case the
			// clock reads earlier.
			int interval = (int)(currentTime - prevReplayTime);
			if (interval < 0){
				interval = 0;
			}
			// Delays of 16 ms or less never insert silence. Otherwise the loop repeats and
			// re-measures elapsed time until the delay has passed. For example, a delay of 150
			// with an interval of 40 at 176400 bytes/s gives 19404 bytes, capped at the block
			// length.
			if (cutsDelay > 16 && interval < cutsDelay){
				// writing silence for the rest of the delay
				int frameSize = wavReader.bitsPerFrame / 8;
				int dataSize = (int) ((long) (cutsDelay - interval) * wavReader.bytesPerSecond / 1000);
				if (dataSize > clearingData.length){
					dataSize = clearingData.length;
				}
				// Rounds down to whole frames so the channel and sample alignment of later writes
				// stays intact.
				dataSize = dataSize / frameSize * frameSize;
				audioTrack.write(clearingData, 0, dataSize);
				continue;
			}
			
			// Each snippet lasts between 250 and 999 ms.
			int length = rand.nextInt(750) + 250;
			double maxTimeInSec = length / 1000.0;
			
			// The start is drawn uniformly from the range that leaves room for the snippet, and a
			// file shorter than the snippet always starts at 0.
			double time = wavReader.lengthInSeconds - maxTimeInSec;
			if (time < 0)
				time = 0;
			
			double rTime = time * rand.nextDouble();
			int byteCount = wavReader.getData(buffer, rTime, maxTimeInSec);
			// The delay clock restarts only after a snippet is written, so silence is measured
			// from the end of the last write.
			if (byteCount >= 0){
				audioTrack.write(buffer, 0, byteCount);
				prevReplayTime = SystemClock.uptimeMillis();
			}
		}
	}
	
	private void normalPlay(WavRandomAccessFile wavReader, AudioTrack audioTrack, byte[] buffer) throws Exception {
		audioTrack.play();
		
		long currentFilePosition = 0;
		
		while (isRunning()) {
			// A byte count of zero or less ends playback: not even one whole frame is left to read.
			int byteCount = wavReader.getData(buffer, currentFilePosition, buffer.length);
			if (byteCount > 0){
				// The read position advances by exactly the bytes just returned, so each block
				// follows the previous one.
				currentFilePosition += byteCount;
				audioTrack.write(buffer, 0, byteCount);
			}
			else
				break;
		}
	}

	/**
	 * Returns true only on the call that actually stops a running thread, and WavRandomPlayer
	 * joins only then.
	 */
	public synchronized boolean close() {
		boolean result = !stopped;
		
		if (stopped) { 
			Log.d(TAG, "cannot close, thread is stopped");
		} else {
			Log.d(TAG, "close");
			stopped = true;
		}
		
		return result;
	}
	
	/**
	 * Lets a caller fire completion early, and this also stops the play loop.
	 */
	public synchronized void sendCompletionResultIfNotEnded(boolean isOk) {
		execl(isOk);
	}
	
	/**
	 * Clearing the listener means a second call, from here or from run's end, does not notify
	 * again.
	 */
	private synchronized void execl(boolean success) {
		stopped = true;
		if (clistener != null) {
			clistener.onComplete(success);
			clistener = null;
		}
	}
}
