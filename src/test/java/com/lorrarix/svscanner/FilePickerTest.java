/*
 * Robolectric tests that drive the file picker and WAV playback through MainActivity's menu and
 * FilePickerActivity's list, buttons and dialogs. Robolectric does not launch started activities,
 * so the helpers take the next intent the caller started and build the picker from it, then read
 * its rows, tap them and find buttons by their text. The playback tests share the player from
 * Playback.get(), and they can hold its writing thread inside an audio write through holdPlayback.
 * stopPlayback frees that thread after each test. The wav helper writes silent files whose sizes
 * the byte counts in the assertions are derived from.
 */
package com.lorrarix.svscanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.filepicker.FileOption;
import com.evsalia.filepicker.FilePicker;
import com.evsalia.filepicker.FilePickerActivity;
import com.evsalia.filepicker.FilePickerActivityStarter;
import com.evsalia.filepicker.FilePickerHelper;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayer;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayerThread;
import com.evsalia.moaudio.utils.tools.KASAudioRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    /**
     * The tests set this player's file and read its playing and file values, which the menu titles
     * and toasts are checked against.
     */
    private final WavRandomPlayer player = Playback.get().getPlayer();
    /**
     * With a count of one, a single countDown frees every waiter, and any later await returns at
     * once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Runs on each shadow AudioTrack write and blocks the writing thread until release opens, so
     * playing stays true long enough to see the STOP title; an interrupt is swallowed and the
     * write goes on.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener holdPlayback = (track, data, format) -> {
        try {
            release.await();
        } catch (InterruptedException ignored) {
        }
    };

    @After
    public void stopPlayback() {
        // The listener is removed before the latch opens so no new write can block; opening the
        // latch then frees a thread already waiting, and only after that is playing cleared.
        ShadowAudioTrack.removeAudioDataListener(holdPlayback);
        release.countDown();
        player.getPlaying().setValue(false);
    }

    @Test
    public void menuSelectListsWavFilesAndPicksOneForPlayback() throws IOException {
        File dir = Utils.getDataDirectoryForRecordings();
        File wav = wav(new File(dir, "b.wav"), 100);
        wav(new File(dir, "A.WAVE"), 100);
        new File(dir, "c.txt").createNewFile();
        new File(dir, "zdir").mkdir();
        new File(dir, "adir").mkdir();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        FilePickerActivity picker = openPickerFromMenu(main);
        // The list shows ".." first, then folders, then files, each group in name order; c.txt is
        // left out by the WAV filter.
        assertEquals(List.of("..", "adir", "zdir", "A.WAVE", "b.wav"), names(picker));
        tap(picker, "b.wav");

        assertTrue(picker.isFinishing());
        assertEquals(wav, player.getFile().getValue().file);
        assertEquals("Selected file for playback: " + wav.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        picker = openPickerFromMenu(main);
        // The file is deleted after the list was built, so its row is still there but picking it
        // fails, and the player keeps the earlier file.
        new File(dir, "A.WAVE").delete();
        tap(picker, "A.WAVE");

        assertEquals("You cannot read this file.", ShadowToast.getTextOfLatestToast());
        assertEquals(wav, player.getFile().getValue().file);
    }

    @Test
    public void playbackPlaysThePickedFileAndItsTitleFollowsThePlayer() throws IOException {
        // With no file set, pressing playback ends at once, so the title goes back to START.
        player.getFile().setValue(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.clickMenu(main, R.id.action_playback);
        Ui.waitFor(() -> !player.getPlaying().getValue());
        assertEquals("START PLAYBACK", Ui.menuItem(main, R.id.action_playback).getTitle());

        ShadowAudioTrack.addAudioDataListener(holdPlayback);
        // 44100 mono samples make one second of sound, and the held write keeps it playing.
        player.getFile().setValue(new WavRandomPlayerThread.WavResource(wav(new File(Utils.getDataDirectoryForRecordings(), "long.wav"), 44100)));
        Ui.clickMenu(main, R.id.action_playback);
        Ui.waitFor(() -> player.getPlaying().getValue());
        assertEquals("STOP PLAYBACK", Ui.menuItem(main, R.id.action_playback).getTitle());

        Ui.clickMenu(main, R.id.action_playback);
        // The stop click comes first; opening the latch then lets the blocked write return so the
        // thread can see the stop and finish.
        release.countDown();
        Ui.waitFor(() -> !player.getPlaying().getValue());
        assertEquals("START PLAYBACK", Ui.menuItem(main, R.id.action_playback).getTitle());

        // 44100 samples of 2 bytes each give 88200 bytes written.
        assertEquals(44100 * 2, playThrough(main));

        // A file cut off inside its last stereo frame ends after its whole frames, and a chunk
        // after the sound is not played.
        File cut = new File(Utils.getDataDirectoryForRecordings(), "cut.wav");
        // The header declares 2 channels, 16 bits and 400 data bytes, but only 398 bytes follow; a
        // stereo 16-bit frame is 4 bytes, so 398 / 4 gives 99 whole frames, which is 396 bytes.
        Files.write(cut.toPath(), KASAudioRecorder.createWavHeader(2, (byte) 16, 44100, 400));
        Files.write(cut.toPath(), new byte[398], StandardOpenOption.APPEND);
        player.getFile().setValue(new WavRandomPlayerThread.WavResource(cut));
        assertEquals(396, playThrough(main));
        File tagged = wav(new File(Utils.getDataDirectoryForRecordings(), "tagged.wav"), 100);
        // Appends a LIST chunk of size 4 holding INFO after 100 mono samples; only the 200 sound
        // bytes may be written.
        Files.write(tagged.toPath(), "LIST\4\0\0\0INFO".getBytes(), StandardOpenOption.APPEND);
        player.getFile().setValue(new WavRandomPlayerThread.WavResource(tagged));
        assertEquals(200, playThrough(main));
    }

    /**
     * Starts playback from the menu and gives the bytes written once the title reads START again.
     */
    private static int playThrough(MainActivity main) {
        // Collects the length of each buffer handed to the shadow AudioTrack.
        List<Integer> written = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener count = (track, data, format) -> written.add(data.length);
        ShadowAudioTrack.addAudioDataListener(count);
        android.view.MenuItem item = Ui.clickMenu(main, R.id.action_playback);
        // The title also reads START before playback begins, so at least one recorded write is
        // needed to tell the end of playback from the moment before it starts.
        Ui.waitFor(() -> "START PLAYBACK".equals(item.getTitle().toString()) && !written.isEmpty());
        ShadowAudioTrack.removeAudioDataListener(count);
        return written.stream().mapToInt(Integer::intValue).sum();
    }

    @Test
    public void pickFolderMakesANewFolderAndHandsOverTheCurrentOne() {
        File start = new File(RuntimeEnvironment.getApplication().getFilesDir(), "start");
        new File(start, "old").mkdirs();
        List<File> picked = new ArrayList<>();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FilePickerHelper.openForPickFolder(caller, listener(picked), start);
        FilePickerActivity picker = startedPicker(caller);

        // A folder named old already exists, so creation is refused with a toast.
        newFolder(picker, "old");
        assertEquals("You cannot create folder: `old` here.", ShadowToast.getTextOfLatestToast());
        newFolder(picker, "made");
        TextView path = picker.findViewById(R.id.com_evsalia_filepicker_topLabel);
        assertEquals("Path: " + new File(start, "made").getAbsolutePath(), path.getText());
        // Creating made also moved the picker into it, so Back has a step to retrace.
        assertTrue(button(picker, "Back").isEnabled());
        picker.onBackPressed();
        assertEquals("Path: " + start.getAbsolutePath(), path.getText());
        tap(picker, "made");
        // Tapping made moves into it, and Ok then hands over the current folder.
        button(picker, "Ok").performClick();

        assertEquals(List.of(new File(start, "made")), picked);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void wavFilterPassesWavFilesOfAnyCaseAndFolders() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        PlaybackUi.WavFileFilter filter = new PlaybackUi.WavFileFilter();
        File txtFolder = new File(dir, "folder.txt");
        txtFolder.mkdir();

        // The extension decides, in any case, for .wav and .WAVE alike.
        assertTrue(filter.accept(wav(new File(dir, "a.wav"), 1)));
        assertTrue(filter.accept(wav(new File(dir, "b.WAVE"), 1)));
        // c.txt holds valid WAV data but is still rejected, and dwav has no dot.
        assertFalse(filter.accept(wav(new File(dir, "c.txt"), 1)));
        assertFalse(filter.accept(wav(new File(dir, "dwav"), 1)));
        // A folder passes even though its name ends in .txt.
        assertTrue(filter.accept(txtFolder));
    }

    @Test
    public void backRetracesTheTapsAndThenCloses() {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "root");
        new File(root, "a/b").mkdirs();
        List<File> picked = new ArrayList<>();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FilePickerHelper.openForPickFile(caller, listener(picked), root);
        FilePickerActivity picker = startedPicker(caller);
        Button back = button(picker, "Back");
        // At the start folder there is no step to go back to, so Back is disabled.
        assertFalse(back.isEnabled());

        tap(picker, "a");
        tap(picker, "b");
        // Going up through ".." counts as a step, so Back retraces it as well.
        tap(picker, "..");
        assertEquals(List.of("..", "b"), names(picker));
        back.performClick();
        assertEquals(List.of(".."), names(picker));
        // The system back key steps back the same way as the Back button while there are steps
        // left.
        picker.onBackPressed();
        assertEquals(List.of("..", "b"), names(picker));
        back.performClick();
        assertEquals(List.of("..", "a"), names(picker));
        assertFalse(back.isEnabled());
        // With no steps left, back closes the picker and reports onFileNotPicked, which the
        // listener records as null.
        picker.onBackPressed();

        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList((File) null), picked);
    }

    @Test
    public void withoutAListenerThePickIsTheResultAndItsFolderTheNextStart() throws IOException {
        File sub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sub");
        sub.mkdirs();
        File file = wav(new File(sub, "x.wav"), 1);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // No listener is set, so the pick comes back as an activity result for request code 7.
        new FilePickerActivityStarter(caller).setStartingDir(sub).startFilePickerActivityForResult(caller, 7);
        FilePickerActivity picker = startedPicker(caller);

        tap(picker, "x.wav");

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(file.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra(FilePickerActivity.RESULT_STRING_ABSOLUTEPATH_NAME));
        assertNull(FilePicker.getOnFilePickedListener());
        // No starting folder is given here, yet the list shows sub's contents, the folder of the
        // last pick.
        new FilePickerActivityStarter(caller).startFilePickerActivity();
        assertEquals(List.of("..", "x.wav"), names(startedPicker(caller)));
    }

    private static FilePickerActivity openPickerFromMenu(MainActivity main) {
        Ui.clickMenu(main, R.id.action_select);
        return startedPicker(main);
    }

    private static FilePickerActivity startedPicker(Activity from) {
        // Takes the intent off the caller's queue of started activities, so each call needs a new
        // start, and builds the picker with it so its extras reach the picker.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    private static List<String> names(FilePickerActivity picker) {
        ListView list = picker.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names come from the adapter's FileOption items, not from the row views.
            names.add(((FileOption) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void tap(FilePickerActivity picker, String name) {
        ListView list = picker.findViewById(R.id.com_evsalia_filepicker_listViewFiles);
        // The name must be listed, because indexOf returns -1 otherwise and getView fails.
        int i = names(picker).indexOf(name);
        // The row view, its position and its id, which here is also the position, are passed as a
        // real tap would pass them.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static Button button(FilePickerActivity picker, String text) {
        LinearLayout buttons = picker.findViewById(R.id.com_evsalia_filepicker_linearLayoutForButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Buttons are matched by their exact text.
            if (((Button) buttons.getChildAt(i)).getText().equals(text)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void newFolder(FilePickerActivity picker, String name) {
        button(picker, "New Folder").performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView()).setText(name);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs posted work, such as toasts and the list refresh, before the
        // test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static FilePicker.OnFilePickedListener listener(List<File> picked) {
        return new FilePicker.OnFilePickedListener() {
            @Override
            public void onFilePicked(File file) {
                // Records each outcome in order, so the tests can check both the picked file and a
                // null for no pick.
                picked.add(file);
            }

            @Override
            public void onFileNotPicked() {
                picked.add(null);
            }
        };
    }

    /**
     * A 44100 Hz mono 16-bit WAV of silence with the given number of samples.
     */
    private static File wav(File file, int samples) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A mono 16-bit sample is 2 bytes, so 100 samples give a data size of 200 bytes in the
            // header and in the body.
            out.write(KASAudioRecorder.createWavHeader(1, (byte) 16, 44100, samples * 2));
            out.write(new byte[samples * 2]);
        }
        return file;
    }
}
