/*
 * Wires a popup menu to two observable booleans: the given player's playing state and the Reverb
 * singleton's enabled state. For each, it sets the menu item title from the current value and
 * registers an observer that re-titles the item on the UI thread when the value changes. Tapping
 * that item flips the value. Another item opens a file picker rooted at the recordings folder, and
 * a readable WAV pick becomes the player's file. The observer retainer is emptied at the start of
 * each bindPopupMenu, so only observers for the newest menu remain registered.
 */
package com.lorrarix.svscanner;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorrarix.svscanner.reverb.Reverb;
import com.evsalia.filepicker.FilePicker;
import com.evsalia.filepicker.FilePickerActivityStarter;
import com.evsalia.filepicker.utils.ExtensionsFileFilter;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayer;
import com.evsalia.moaudio.observableaudio.wav.WavRandomPlayerThread;
import com.evsalia.moaudio.observablevalues.AbstractGettableValueObserver;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.utils.WeaklyReferencedValueObserversRetainer;

import java.io.File;

public class PlaybackUi {
    private final Activity activity;
    private final WavRandomPlayer wavRandomPlayer;
    /**
     * Owns the observers registered on the playing and reverb values; bindPopupMenu empties it
     * before adding new ones, so observers tied to menus built earlier are dropped.
     */
    private final WeaklyReferencedValueObserversRetainer voRetainer = new WeaklyReferencedValueObserversRetainer();

    public PlaybackUi(final Activity activity, final WavRandomPlayer wavRandomPlayer) {
        this.activity = activity;
        this.wavRandomPlayer = wavRandomPlayer;
    }

    public void bindPopupMenu(final PopupMenu popupMenu) {
        final GettableSettableObservableValue<Boolean> state = wavRandomPlayer.getPlaying();

        final AbstractGettableValueObserver<Boolean> valueObserver = new AbstractGettableValueObserver<Boolean>() {
            @Override
            public void onGettableValueUpdated(GettableObservableValue<Boolean> changedObservableValue) {
                // The observable can update from a non-UI thread, so the title change is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateText(popupMenu, changedObservableValue.getValue());
                    }
                });

            }
        };

        // The title is set from the current value right away, before any change arrives.
        updateText(popupMenu, state.getValue());


        // This clears both the playback and the reverb observers. bindPopupMenuReverb only adds,
        // so it relies on this call running before it.
        voRetainer.removeRetainedValueObservers();
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state
        );


        try {
            findItem(popupMenu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Locking on the observable makes the read, negate and write one step against
                    // other taps locking the same object, so two quick taps give two flips rather
                    // than one.
                    synchronized (state) {
                        final boolean newState = !state.getValue();
                        state.setValue(newState);
                        return true;
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // Each item lookup is wrapped, so a missing item only prints a trace and the remaining
            // items still get bound.
            popupMenu.getMenu().findItem(R.id.action_select).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    startWavActivity(false);
                    return true;
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }

        bindPopupMenuReverb(popupMenu);
    }

    /**
     * true means playing, so the title offers the opposite action: STOP while playing, START while
     * stopped.
     */
    private void updateText(final PopupMenu popupMenu, final boolean value) {
        try {
            findItem(popupMenu).setTitle(value ? "STOP PLAYBACK" : "START PLAYBACK");
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Same pattern as the playback item but over Reverb.get().enabled; it adds its observer
     * without clearing the retainer, so it must run after bindPopupMenu's clear.
     */
    private void bindPopupMenuReverb(final PopupMenu popupMenu) {
        final GettableSettableObservableValue<Boolean> state = Reverb.get().enabled;

        final AbstractGettableValueObserver<Boolean> valueObserver = new AbstractGettableValueObserver<Boolean>() {
            @Override
            public void onGettableValueUpdated(GettableObservableValue<Boolean> changedObservableValue) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTextReverb(popupMenu, changedObservableValue.getValue());
                    }
                });

            }
        };

        updateTextReverb(popupMenu, state.getValue());

        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state
        );


        try {
            findItemReverb(popupMenu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    synchronized (state) {
                        final boolean newState = !state.getValue();
                        state.setValue(newState);
                        return true;
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void updateTextReverb(final PopupMenu popupMenu, final boolean value) {
        try {
            findItemReverb(popupMenu).setTitle(value ? "STOP REVERB" : "START REVERB");
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }


    private static MenuItem findItem(final PopupMenu popupMenu) {
        return popupMenu.getMenu().findItem(R.id.action_playback);
    }

    private static MenuItem findItemReverb(final PopupMenu popupMenu) {
        return popupMenu.getMenu().findItem(R.id.action_reverb);
    }

    /**
     * With forShare false, as bindPopupMenu passes, a readable pick becomes the player's file;
     * with true, a pick does nothing further.
     */
    private void startWavActivity(final boolean forShare) {
        // The getter calls mkdirs first, so the picker normally starts in an existing folder.
        final File dataDirectory = Utils.getDataDirectoryForRecordings();

        final FilePickerActivityStarter fpStarter = new FilePickerActivityStarter(activity);
        fpStarter.setPickFolder(false);
        fpStarter.setNewFolderAvailable(false);
        fpStarter.setStartingDir(dataDirectory);
        fpStarter.setFileFilter(WavFileFilter.class);
        fpStarter.setGlobalOnFilePickedListener(new FilePicker.OnFilePickedListener() {
            @Override
            public void onFilePicked(final File file) {
                // A null or unreadable file gets a toast and leaves the player's current file
                // unchanged.
                if (file == null || !file.canRead()) {
                    Toast.makeText(activity, "You cannot read this file.", Toast.LENGTH_SHORT).show();
                } else {
                    if (!forShare) {
                        wavRandomPlayer.getFile().setValue(new WavRandomPlayerThread.WavResource(file));
                        Utils.toast(activity, "Selected file for playback: " + file.getAbsolutePath());
                    }
                }
            }

            @Override
            public void onFileNotPicked() {
            }
        });
        fpStarter.startFilePickerActivity();
    }

    /**
     * Given to the picker as a class rather than an instance; it matches the wav and wave
     * extensions, with the true flag passed on to the library's filter.
     */
    public static class WavFileFilter extends ExtensionsFileFilter {
        public WavFileFilter() {
            super(new String[]{"wav", "wave"}, true);
        }
    }

}
