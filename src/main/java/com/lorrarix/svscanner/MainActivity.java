/*
 * Hosts the main screen. On creation it keeps the screen on and routes the volume keys to the
 * music stream. It then wires the touch ripple area to the shared audio engine and builds the
 * popup menu handler around the shared playback player. Any of the three listed permissions not
 * yet granted are asked for in a single request. onResume and onPause bracket a VolumeHandler that
 * polls the engine's level meter into the VolumeView, and they restore or save the recording tab's
 * state. The logo fade runs once per process, tracked by a static flag, and until it ends the
 * ripple area, meter and menu button stay hidden.
 */
package com.lorrarix.svscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lorrarix.svscanner.impr.rec.TabRec;
import com.lorrarix.svscanner.reverb.Reverb;
import com.lorrarix.svscanner.reverb.ReverbActivity;
import com.lorrarix.svscanner.reverb.TabBottom;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it survives activity recreation within the same process. It is set on the first
     * onResume, so later resumes, including after rotation, skip the fade and show the logo dimmed
     * to 0.1 alpha.
     */
    private static boolean showedAnimation = false;

    private TabRec tabRec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_TURN_SCREEN_ON lights the screen when this window shows, and FLAG_KEEP_SCREEN_ON
        // stops it dimming while the window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A failure in audio setup is only printed, so the layout below still loads.
        try {
            final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setMode(AudioManager.MODE_NORMAL);

            // Hardware volume keys adjust the music stream while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (final Throwable t) {
            t.printStackTrace();
        }

        // The layout must be set first, because Rippler, the menu button listener and onResume
        // look up views by id.
        setContentView(R.layout.activity_main);

        // Rippler keeps nothing itself; the touch listener it installs captures the views and
        // observable it needs, so the local reference can go out of scope.
        final Rippler rippler = new Rippler();
        rippler.onCreate(this);


        // The player comes from the process-wide Playback singleton, so the menu's playback toggle
        // acts on the same player across activity instances.
        playbackUi = new PlaybackUi(this, Playback.get().getPlayer());

        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup();
            }
        });


        // The missing permissions are asked in one request, since an activity runs one request
        // at a time.
        final List<String> missing = new ArrayList<>();
        // Permissions not yet granted are collected in the order of the permissions array.
        for (int i = 0; i < permissions.length; i++) {
            final int hasPermission = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                missing.add(permissions[i]);
            }
        }
        if (!missing.isEmpty()) {
            // Only reached with a non-empty array; RECORD_REQUEST_CODE tags the request.
            makeRequest(missing.toArray(new String[0]));
        }


        // WhisperAudio.get with a non-null context creates the singleton on its first call, so a
        // recorder is available to hand to TabRec.
        tabRec = new TabRec(this, WhisperAudio.get(this).recorder);
    }

    private void makeRequest(String[] perms) {
        ActivityCompat.requestPermissions(this, perms, RECORD_REQUEST_CODE);
    }


    /**
     * Hands the URL to whatever app handles ACTION_VIEW, normally a browser.
     */
    private void openInBrowser(final String URL) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        startActivity(i);
    }

    private PlaybackUi playbackUi;

    /**
     * A new PopupMenu is built on each tap, and bindPopupMenu re-registers its observers each
     * time, so only the latest menu's titles follow the player and reverb state.
     */
    private void showPopup() {
        final PopupMenu popup = new PopupMenu(this, findViewById(R.id.button_menu));
        popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());

        playbackUi.bindPopupMenu(popup);

        popup.getMenu().findItem(R.id.action_reverb_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The Reverb singleton is handed over through a static setter before the activity
                // starts, rather than through the Intent.
                ReverbActivity.setCurrentReverb(Reverb.get());
                startActivity(new Intent(MainActivity.this, ReverbActivity.class));
                return true;
            }
        });

        popup.getMenu().findItem(R.id.action_privacy_policy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The page address carries this app's package name as a query value.
                openInBrowser("http://privacy.example/policy/?android_app_id=" + getPackageName());
                return true;
            }
        });

        popup.show();
    }

    /**
     * Tags the permission request made by makeRequest.
     */
    private static final int RECORD_REQUEST_CODE = 101;
    /**
     * Asked in this order.
     */
    private final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS};

    /**
     * Null while paused: onResume replaces it and onPause clears it, so one polling loop runs per
     * resumed activity.
     */
    private VolumeHandler handler;

    @Override
    protected void onResume() {
        super.onResume();

        // Clears a handler left from an earlier onResume; without this, a second 16 ms loop could
        // keep posting alongside the new one.
        if (handler != null) {
            handler.clear();
            handler = null;
        }

        handler = new VolumeHandler((VolumeView) findViewById(R.id.volume_view));

        tabRec.restoreState();
        // Reverb settings are refreshed and reapplied to the bottom tab on every resume, so
        // changes made in ReverbActivity show up on return.
        Reverb.get().refresh();
        TabBottom.reloadSettings(this, Reverb.get());

        // Dropping any previous animation removes its fill-after state, so the setAlpha calls
        // below take effect.
        findViewById(R.id.logo).clearAnimation();
        if (showedAnimation) {
            findViewById(R.id.logo).setAlpha(0.1f);
            setControlsVisible(true);
        } else {
            findViewById(R.id.logo).setAlpha(1.0f);
            showedAnimation = true;

            setControlsVisible(false);
            performAnimation();
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            handler.clear();
            handler = null;
        }

        // Pairs with restoreState in onResume.
        tabRec.saveState();
        super.onPause();
    }

    /**
     * Fill before and after keep the fade's first and last frames applied outside its run. The
     * logo therefore does not flash before the fade starts or jump back after it ends, and the
     * listener reveals the controls only when the fade finishes.
     */
    void performAnimation() {
        final ImageView myImageView = (ImageView) findViewById(R.id.logo);

        final Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_animation);

        myFadeInAnimation.setFillEnabled(true);
        myFadeInAnimation.setFillBefore(true);
        myFadeInAnimation.setFillAfter(true);

        myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setControlsVisible(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        myImageView.startAnimation(myFadeInAnimation);
    }

    /**
     * INVISIBLE rather than GONE keeps the views' space in the layout, so nothing shifts when they
     * reappear.
     */
    private void setControlsVisible(final boolean visible) {
        final int vis = visible ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.ripple_container).setVisibility(vis);
        findViewById(R.id.volume_view).setVisibility(vis);
        findViewById(R.id.button_menu).setVisibility(vis);
    }


}
