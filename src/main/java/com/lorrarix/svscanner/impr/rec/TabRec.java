/*
 * Runs the recording and echo tab. The constructor locates the tab's root view, opens the
 * preferences, binds the controls to the recorder's observable values and a local
 * recording-enabled flag, and wires the start/stop button. restoreState copies stored settings
 * into those values and saveState copies them back. Because the bindings already exist, restoring
 * updates the controls through their observers. While the recorder reports recording, the delay
 * slider and both toggle buttons are disabled. A button press picks the output file, or none, and
 * flips the recorder's recording value.
 */
package com.lorrarix.svscanner.impr.rec;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrarix.svscanner.R;
import com.lorrarix.svscanner.Utils;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedButton;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.moaudio.observableaudio.RecorderWithRealTimePlayback;
import com.evsalia.moaudio.observablevalues.AbstractGettableValueObserver;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.SimpleObservableValue;
import com.evsalia.moaudio.observablevalues.utils.WeaklyReferencedValueObserversRetainer;
import com.evsalia.views.RotaryKnobView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TabRec
{
    /**
     * Every observer created here or handed to BindHelper goes into this one retainer.
     */
    private final @NonNull
    WeaklyReferencedValueObserversRetainer voRetainer = new WeaklyReferencedValueObserversRetainer();
    private final @NonNull View topView;
    private final @NonNull RecordingPreferencesManager prefs;
    private final @NonNull Activity activity;
    private final @NonNull RecorderWithRealTimePlayback recorder;
    /**
     * Starts false until restoreState loads the stored value, which defaults to true. It decides
     * whether a press of the record button assigns a file.
     */
    private final @NonNull SimpleObservableValue<Boolean> stateRecordingEnabled = new SimpleObservableValue<>(false);

    public TabRec(@NonNull Activity activity, @NonNull RecorderWithRealTimePlayback recorder)
    {
        this.activity = activity;
        this.recorder = recorder;
        topView = activity.findViewById(R.id.bbEchoRoot);
        prefs = new RecordingPreferencesManager(activity);
        // Must run after topView and prefs are assigned, because the bindings look up child views
        // of topView.
        bindStates();
        bindActivityButtons();
    }

    public void restoreState()
    {
        // Setting these values after construction reaches the controls through the
        // already-registered observers, so the UI reflects the restored settings.
        recorder.getMicrophoneVolume().setValue(prefs.getMicrophoneVolume());
        recorder.getPlaybackDelay().setValue(prefs.getEchoDelay());
        recorder.getRealtimePlayback().setValue(prefs.getEchoEnabled());
        stateRecordingEnabled.setValue(prefs.getRecordingEnabled());
    }

    public void saveState()
    {
        prefs.setMicrophoneVolume(recorder.getMicrophoneVolume().getValue());
        prefs.setEchoDelay(recorder.getPlaybackDelay().getValue());
        prefs.setEchoEnabled(recorder.getRealtimePlayback().getValue());
        prefs.setRecordingEnabled(stateRecordingEnabled.getValue());
    }


    private void bindStates()
    {
        final int MaxTimeMs = 10000;
        // Quadratic mapping gives finer control over short delays.
        BindHelper.SliderValueConverter<Integer> timeConverter = new BindHelper.SliderValueConverter<Integer>()
        {
            @Override
            public @NonNull Integer toStateValue(float fromSlider)
            {
                // Worked values: a progress of 0.5 gives 10000 * 0.25 = 2500 ms, and 1.0 gives
                // 10000 ms. The int cast truncates any fraction.
                return ((int) (MaxTimeMs * (fromSlider * fromSlider)));
            }

            @Override
            public float toProgress(@NonNull Integer propertyValue)
            {
                float p = propertyValue / (float) MaxTimeMs;
                // This inverts toStateValue, so 2500 ms gives 0.25 and then sqrt gives 0.5.
                // Negative delays are clamped to 0 before sqrt, which would otherwise return NaN.
                return p < 0 ? 0 : (float) Math.sqrt(p);
            }

            @Override
            public String getTextForStateValue(@NonNull Integer propertyValue)
            {
                // Locale.US keeps the number in ASCII digits whatever the device locale.
                return String.format(Locale.US, "ECHO DELAY: %d MS", propertyValue);
            }
        };

        BindHelper bu = new BindHelper(activity, voRetainer);

        bu.bindMicGainSlider((RotaryKnobView) topView.findViewById(R.id.tabLeft_knobMicGain), recorder.getMicrophoneVolume());
        bu.bindSliderPlusSetting((RelativeSlider) topView.findViewById(R.id.tabLeft_sliderDelay),
                (RelativeWrappedTextView) topView.findViewById(R.id.tabLeft_labelEcho), recorder.getPlaybackDelay(),
                timeConverter, null);
        // bindBooleanState first sets enabled to the recording value, and this listener then
        // overrides it with the inverse. The net effect is that the slider is enabled only while
        // not recording.
        bindBooleanState(topView.findViewById(R.id.tabLeft_sliderDelay), recorder.getRecording(), new OnViewEnabledListener()
        {
            @Override
            public void onViewEnabled(View view, boolean enabled)
            {
                view.setEnabled(!enabled);
            }
        });
        // The container is handed to TogglerHelper. Its on and off children are disabled below
        // during recording, so the flag cannot change mid-recording.
        ViewGroup switchRes = (ViewGroup) topView.findViewById(R.id.tabLeft_switchRec);
        bu.bindRecordingEnabledToggleSwitch(switchRes, stateRecordingEnabled);
        bindBooleanState(switchRes.findViewById(R.id.tl_switch_on), recorder.getRecording(), new OnViewEnabledListener()
        {
            @Override
            public void onViewEnabled(View view, boolean enabled)
            {
                view.setEnabled(!enabled);
            }
        });
        bindBooleanState(switchRes.findViewById(R.id.tl_switch_off), recorder.getRecording(), new OnViewEnabledListener()
        {
            @Override
            public void onViewEnabled(View view, boolean enabled)
            {
                view.setEnabled(!enabled);
            }
        });
    }

    /**
     * The button shows textTrue while the recorder's recording value is true and textFalse
     * otherwise, and it is kept in sync through an observer.
     */
    private void bindRecordButton(final @NonNull RelativeWrappedButton btn, final @NonNull String textTrue, final @NonNull String textFalse)
    {
        final GettableSettableObservableValue<Boolean> state = recorder.getRecording();
        btn.setTextWithAdjustedSize(state.getValue() ? textTrue : textFalse);
        AbstractGettableValueObserver<Boolean> valueObserver = new AbstractGettableValueObserver<Boolean>()
        {
            @Override
            public void onGettableValueUpdated(final @NonNull GettableObservableValue<Boolean> changedObservableValue)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        btn.setTextWithAdjustedSize(changedObservableValue.getValue() ? textTrue : textFalse);
                    }
                });
            }
        };
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state);

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Holding the recorder's monitor makes choosing the file and flipping the
                // recording value one step for any other code that also locks the recorder.
                synchronized (recorder)
                {
                    // This branch runs on every click, including the one that stops recording. The
                    // file is set before the recording value flips, so it is already in place when
                    // recording becomes true.
                    if (stateRecordingEnabled.getValue())
                    {
                        File f = generateRecordingFile();
                        Log.d("ev", "generated filename: " + f.getAbsolutePath());
                        recorder.getFile().setValue(f);
                    } else
                    {
                        recorder.getFile().setValue(null);
                    }
                    // Toggles recording, so a click starts recording when it is stopped and stops
                    // it when it is running.
                    state.setValue(!state.getValue());
                }
            }
        });
    }

    private @NonNull File generateRecordingFile()
    {
        File dir = Utils.getDataDirectoryForRecordings();
        String prefix = "r_";
        String suffix = ".wav";
        return generateRecordingFileForNow(dir, prefix, suffix);
    }

    /**
     * The name is prefix + timestamp to the second + suffix, so two calls within the same second
     * produce the same path. A null prefix or suffix would be concatenated as the text "null".
     */
    private static @NonNull File generateRecordingFileForNow(@NonNull File dir, @Nullable String prefix, @Nullable String suffix)
    {
        // Locale.US keeps the date digits ASCII regardless of the device locale.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        final String s = formatter.format(new Date());
        return new File(dir, prefix + s + suffix);
    }

    /**
     * Called right after setEnabled with the same flag, which lets a binding override or extend
     * the default enabled state.
     */
    private interface OnViewEnabledListener
    {
        void onViewEnabled(View view, boolean enabled);
    }

    /**
     * Applies the value immediately, then reapplies it on the UI thread on every update. In each
     * case setEnabled is followed by the listener.
     */
    private void bindBooleanState(final @NonNull View view, final @NonNull GettableObservableValue<Boolean> state, final @NonNull OnViewEnabledListener enabledListener)
    {
        boolean e = state.getValue();
        view.setEnabled(e);
        enabledListener.onViewEnabled(view, e);
        AbstractGettableValueObserver<Boolean> valueObserver = new AbstractGettableValueObserver<Boolean>()
        {
            @Override
            public void onGettableValueUpdated(final @NonNull GettableObservableValue<Boolean> changedObservableValue)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean e = changedObservableValue.getValue();
                        view.setEnabled(e);
                        enabledListener.onViewEnabled(view, e);
                    }
                });
            }
        };
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state);
    }


    private void bindActivityButtons()
    {
        // This button is looked up from the whole activity rather than from topView.
        bindRecordButton((RelativeWrappedButton) activity.findViewById(R.id.buttonStartRecordEcho), "STOP", "START");
    }
}
