/*
 * Connects UI controls to observable values in both directions. Each bind method first pushes the
 * value's current state into the control. It then registers an observer that reapplies later
 * values on the UI thread through runOnUiThread. Finally it installs a listener that writes
 * user-made changes back into the value while holding a lock on that value. Every observer is
 * passed to the shared retainer together with the value it watches, and no local reference to it
 * survives the call. Slider bindings convert through a SliderValueConverter, the knob uses a fixed
 * angle mapping, and the toggle delegates to TogglerHelper.
 */
package com.lorrarix.svscanner.impr.rec;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrarix.svscanner.impr.rec.ui.TogglerHelper;
import com.galratec.relativeui.views.RelativeSlider;
import com.galratec.relativeui.views.wrapped.RelativeWrappedTextView;
import com.evsalia.moaudio.observablevalues.AbstractGettableValueObserver;
import com.evsalia.moaudio.observablevalues.GettableObservableValue;
import com.evsalia.moaudio.observablevalues.GettableSettableObservableValue;
import com.evsalia.moaudio.observablevalues.utils.WeaklyReferencedValueObserversRetainer;
import com.evsalia.views.RotaryKnobView;

public class BindHelper
{
    /**
     * Used only for runOnUiThread, so observer callbacks that arrive on any thread end up touching
     * views on the UI thread.
     */
    private final @NonNull Activity activity;
    /**
     * Supplied by the caller, so observers registered here share the caller's retainer; TabRec
     * passes its own.
     */
    private final @NonNull WeaklyReferencedValueObserversRetainer voRetainer;

    public BindHelper(@NonNull Activity activity, @NonNull WeaklyReferencedValueObserversRetainer voRetainer)
    {
        this.activity = activity;
        this.voRetainer = voRetainer;
    }

    /**
     * The order matters: the control is initialised from the current value before the observer and
     * listener exist. Only changes reported with byUser true are written back. Programmatic
     * setProgress calls from the observer, if reported with byUser false, therefore cannot feed
     * back into state.
     */
    public <T> void bindSlider(final @NonNull RelativeSlider slider,
                               final @Nullable RelativeWrappedTextView textView,
                               final @NonNull GettableSettableObservableValue<T> state,
                               final @NonNull SliderValueConverter<T> converter)
    {
        slider.setProgress(converter.toProgress(state.getValue()));
        if(textView != null)
        {
            textView.setTextWithAdjustedSize(converter.getTextForStateValue(state.getValue()));
        }
        AbstractGettableValueObserver<T> valueObserver = new AbstractGettableValueObserver<T>()
        {
            @Override
            public void onGettableValueUpdated(final @NonNull GettableObservableValue<T> changedObservableValue)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        slider.setProgress(converter.toProgress(changedObservableValue.getValue()));
                        if(textView != null)
                        {
                            textView.setTextWithAdjustedSize(converter.getTextForStateValue(changedObservableValue.getValue()));
                        }
                    }
                });
            }
        };
        // Registering the observer after the initial setProgress means the control shows the
        // current value even if the value never changes again.
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state);

        slider.setOnSliderProgressChangedListener(new RelativeSlider.OnSliderProgressChangedListener()
        {
            @Override
            public void onProgressChanged(float value, boolean byUser)
            {
                if(byUser)
                {
                    // Locks on the observable itself, so two writers that both synchronize on this
                    // value cannot interleave their setValue calls.
                    synchronized (state)
                    {
                        state.setValue(converter.toStateValue(value));
                    }
                }
            }
        });
    }

    /**
     * Performs exactly the same three steps as bindSlider: initial sync, UI-thread observer, and
     * user-only write-back. TabRec uses this variant for the echo delay slider.
     */
    public <T> void bindSliderPlusSetting(final @NonNull RelativeSlider slider,
                                          final @Nullable RelativeWrappedTextView textView,
                                          final @NonNull GettableSettableObservableValue<T> state,
                                          final @NonNull SliderValueConverter<T> converter,
                                          final Object key)
    {
        slider.setProgress(converter.toProgress(state.getValue()));
        if(textView != null)
        {
            textView.setTextWithAdjustedSize(converter.getTextForStateValue(state.getValue()));
        }
        AbstractGettableValueObserver<T> valueObserver = new AbstractGettableValueObserver<T>()
        {
            @Override
            public void onGettableValueUpdated(final @NonNull GettableObservableValue<T> changedObservableValue)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        slider.setProgress(converter.toProgress(changedObservableValue.getValue()));
                        if(textView != null)
                        {
                            textView.setTextWithAdjustedSize(converter.getTextForStateValue(changedObservableValue.getValue()));
                        }
                    }
                });
            }
        };
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state);

        slider.setOnSliderProgressChangedListener(new RelativeSlider.OnSliderProgressChangedListener()
        {
            @Override
            public void onProgressChanged(float value, boolean byUser)
            {
                if(byUser)
                {
                    synchronized (state)
                    {
                        state.setValue(converter.toStateValue(value));
                    }
                }
            }
        });
    }

    // The knob spans 45..315 degrees, mapped to a gain of 0..1.
    public void bindMicGainSlider(final @NonNull RotaryKnobView rkv,
                                  final @NonNull GettableSettableObservableValue<Float> state)
    {
        // The initial angle follows the same linear mapping as the observer. For example, a gain
        // of 0.5 gives 0.5 * 270 + 45 = 180 degrees, and a gain of 0 gives 45.
        rkv.setRange(45, 315, state.getValue() * 270 + 45);
        AbstractGettableValueObserver<Float> valueObserver = new AbstractGettableValueObserver<Float>()
        {
            @Override
            public void onGettableValueUpdated(final @NonNull GettableObservableValue<Float> changedObservableValue)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        rkv.setAngle(changedObservableValue.getValue() * 270 + 45);
                    }
                });
            }
        };
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state);
        rkv.setKnobListener(new RotaryKnobView.RotaryKnobListener()
        {
            @Override
            public void onKnobChanged(float degrees, boolean userChange)
            {
                if(userChange)
                {
                    synchronized (state)
                    {
                        // This is the inverse of the angle mapping. For example, 180 degrees gives
                        // (180 - 45) / 270 = 0.5, and 315 gives 1.0.
                        state.setValue((degrees - 45) / 270f);
                    }
                }
            }
        });
    }

    public void bindRecordingEnabledToggleSwitch(final @NonNull ViewGroup container,
                                                 final @NonNull GettableSettableObservableValue<Boolean> state)
    {
        // The helper starts from the current value, and its listener writes back only toggles
        // flagged as made by the user. th must exist before the observer because the observer's
        // runnable calls th.setValue.
        final TogglerHelper th = new TogglerHelper(container, state.getValue(), new TogglerHelper.OnToggledListener()
        {
            @Override
            public void onToggled(boolean value, boolean byUser)
            {
                if(byUser)
                {
                    synchronized (state)
                    {
                        state.setValue(value);
                    }
                }
            }
        });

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
                        th.setValue(changedObservableValue.getValue());
                    }
                });
            }
        };
        voRetainer.addRetainedWeaklyReferencedValueObserverToObservable(valueObserver, state);
    }

    /**
     * bindSlider uses toProgress and getTextForStateValue to display a value and toStateValue to
     * turn user input into one. The two conversions should invert each other so that a value
     * written from the slider lands back at the same thumb position when the observer redraws it.
     */
    public interface SliderValueConverter<T>
    {
        @NonNull T toStateValue(float fromSlider);
        float toProgress(@NonNull T propertyValue);
        CharSequence getTextForStateValue(@NonNull T propertyValue);
    }
}
