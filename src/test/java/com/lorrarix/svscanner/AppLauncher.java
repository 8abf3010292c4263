/*
 * Starts MainActivity and lets three seconds of main-looper time pass so the delayed intro steps
 * finish. It then walks the window's view tree from the decor view and prints one line per shown
 * view, indented two spaces per level. Each line gives the view's resource entry name, its class,
 * and its text or content description.
 */
package com.lorrarix.svscanner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, which hosts it here: creates, starts and resumes
 * MainActivity, lets the logo's intro fade run out, and prints what the screen shows. Run it with
 * `mvn -q test -Dtest=AppLauncher`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Without this wait the controls are still invisible from the intro, and print would skip
        // them together with all their children.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // isShown is false for any view under an invisible parent, so a hidden view ends the walk
        // for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A view without a positive id prints "-", so getResourceEntryName is only called for ids
        // it can resolve.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
