/*
 * Hosts the reverb panel: onCreate builds a TabBottom over the reverb given to setCurrentReverb,
 * and onPause writes the panel's settings to storage.
 */
package com.lorrarix.svscanner.reverb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorrarix.svscanner.R;

/**
 * Reverb settings screen; it edits the reverb given to setCurrentReverb before it starts.
 */
public class ReverbActivity extends AppCompatActivity {
    /**
     * Static, so it must be set before the activity is created; otherwise TabBottom gets null.
     */
    private static Reverb currentReverb;

    public static void setCurrentReverb(Reverb reverb) {
        currentReverb = reverb;
    }

    private TabBottom tabBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverb);
        tabBottom = new TabBottom(this, currentReverb);
    }

    @Override
    protected void onPause() {
        // Saving before super.onPause stores the settings every time the screen leaves the
        // foreground.
        tabBottom.saveState();
        super.onPause();
    }
}
