/*
 * Robolectric checks on WAV reading and the random WAV player. Files are assembled in memory by
 * wav() and written to a TemporaryFolder. Audio written to the shadowed AudioTrack is watched
 * through listeners registered by listen(); the @After method turns playback off and then removes
 * them, so no listener or playing thread carries into the next test.
 */
package com.evsalia.moaudio.observableaudio.wav;

import com.lorrarix.svscanner.Ui;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WavPlayerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * One player per test instance, as JUnit makes a new instance for each test.
     */
    private final WavRandomPlayer player = new WavRandomPlayer();
    private final List<ShadowAudioTrack.OnAudioDataWrittenListener> listeners = new ArrayList<>();

    @After
    public void stop() {
        player.getPlaying().setValue(false);
        listeners.forEach(ShadowAudioTrack::removeAudioDataListener);
    }

    @Test
    public void pcmDataStartsAfterTheChunksBeforeTheDataChunk() throws Exception {
        // Two little-endian 16-bit samples, 1000 and 2000, behind a LIST chunk the reader must
        // skip to reach the data.
        File file = wav(16, new byte[]{(byte) 0xe8, 0x03, (byte) 0xd0, 0x07}, true);
        WavRandomAccessFile reader = new WavRandomAccessFile(new WavRandomPlayerThread.WavResource(file));
        byte[] frames = new byte[4];

        // Two frames of 16-bit mono are 4 bytes.
        assertEquals(4, reader.readFramesBytes(frames, 2));
        reader.close();
        // The count is still known after close: 4 data bytes / 2 bytes per frame = 2.
        assertEquals(2, reader.getTotalFramesCount());
        assertEquals(1000, ByteBuffer.wrap(frames).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
        assertEquals(2000, ByteBuffer.wrap(frames).order(ByteOrder.LITTLE_ENDIAN).getShort(2));
    }

    @Test
    public void readingPastTheEndOfAStreamGivesNothingInsteadOfHanging() throws Exception {
        // The 10-byte stream ends before the requested bytes, so read must return -1 rather than
        // wait for more.
        assertEquals(-1, (int) Ui.inTime(() -> SeekableResReader.read(new ByteArrayInputStream(new byte[10]), new byte[4], 20, 4)));
    }

    @Test
    public void randomPlaybackOfAnEightBitFileFillsTheDelayWithItsSilence() throws Exception {
        // Every excerpt byte is 0x40, so any other byte written must be filler from the delay.
        byte[] excerpt = new byte[8000];
        Arrays.fill(excerpt, (byte) 0x40);
        Set<Byte> written = ConcurrentHashMap.newKeySet();
        listen((track, data, format) -> {
            for (byte b : data) {
                written.add(b);
            }
        });
        // A non-zero delay makes the player write filler between excerpts.
        player.getDelayInMs().setValue(300);
        player.getFile().setValue(new WavRandomPlayerThread.WavResource(wav(8, excerpt, false)));
        player.getPlaying().setValue(true);
        Ui.waitFor(() -> written.contains((byte) 0x40));
        player.getPlaying().setValue(false);

        // 8-bit WAV PCM is unsigned, so its silence is 0x80 rather than 0; only excerpt and
        // silence bytes may appear.
        assertEquals(Set.of((byte) 0x40, (byte) 0x80), written);
    }

    @Test
    public void aRestartStaysPlayingWhenTheReplacedThreadEndsLate() throws Exception {
        AtomicReference<Thread> first = new AtomicReference<>();
        listen((track, data, format) -> {
            // Only the first writing thread is held 500 ms, so the restart's new thread starts
            // while the old one is still in a write.
            if (first.compareAndSet(null, Thread.currentThread())) {
                Ui.sleep(500);
            }
        });
        player.getDelayInMs().setValue(0);
        player.getFile().setValue(new WavRandomPlayerThread.WavResource(wav(16, new byte[8000], false)));
        player.getPlaying().setValue(true);
        Ui.waitFor(() -> first.get() != null);
        // The second true is the restart; the test then waits for the held first thread to end.
        player.getPlaying().setValue(true);
        Ui.waitFor(() -> !first.get().isAlive());

        // The replaced thread ending late must not clear playing for its successor.
        assertTrue(player.getPlaying().getValue());
    }

    @Test
    public void aFolderWithNoSoundsPlaysUntilStoppedWithoutFailing() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A failure on the player thread would otherwise go unseen; the handler collects it, and
        // the check after finally requires none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            player.getDelayInMs().setValue(10);
            // An empty folder leaves the player no sound to pick.
            player.getFile().setValue(new WavRandomPlayerThread.WavResource(folder.newFolder()));
            player.getPlaying().setValue(true);
            // Playing reads true right after the start even though nothing can be played.
            assertTrue(player.getPlaying().getValue());
            Ui.sleep(200);
            player.getPlaying().setValue(false);
            assertFalse(player.getPlaying().getValue());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), uncaught);
    }

    private void listen(ShadowAudioTrack.OnAudioDataWrittenListener listener) {
        listeners.add(listener);
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    /**
     * A mono 8000 Hz WAV file holding the data, with a LIST chunk before the data chunk if asked.
     */
    private File wav(int bits, byte[] data, boolean listChunk) throws IOException {
        // A 12-byte chunk: 8 bytes of id and size, then the 4-byte INFO body the size field
        // counts.
        byte[] list = listChunk ? new byte[]{'L', 'I', 'S', 'T', 4, 0, 0, 0, 'I', 'N', 'F', 'O'} : new byte[0];
        // 44 bytes cover the RIFF, 16-byte fmt and data headers, e.g. 16-bit data of 4 bytes with
        // the LIST chunk gives 44 + 12 + 4 = 60.
        ByteBuffer b = ByteBuffer.allocate(44 + list.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size excludes its own 8-byte id and size; format 1 is PCM, one channel, byte
        // rate 8000 × bits / 8 and block align bits / 8.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000 * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits).put(list)
                .put("data".getBytes()).putInt(data.length).put(data);
        File file = folder.newFile();
        Files.write(file.toPath(), b.array());
        return file;
    }
}
