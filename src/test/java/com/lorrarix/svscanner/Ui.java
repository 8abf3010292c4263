/*
 * Gives Robolectric tests user-like actions and ways to wait. Main-looper work runs here only when
 * a helper idles the looper by hand, so waitFor, clickMenu and openMenu all idle it before
 * anything is read. The menu helpers share one path: openMenu taps the menu button, idles, and
 * takes the list from the latest popup the application shadow recorded. Then position finds the
 * row whose MenuItem id matches. Each call opens a fresh popup, so a returned item shows the state
 * at that moment.
 */
package com.lorrarix.svscanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a user would: touches, the popup menu, and waiting for audio threads.
 */
public final class Ui {
    private Ui() {
    }

    /**
     * Runs the main looper, 16 ms at a time, until the condition holds or 10 s have passed.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns at once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Advances the looper clock by 16 ms, about one frame, running the messages that fall
            // due; the short real sleep after it lets background threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the work on a daemon thread and gives its result; fails when it takes over 5 s, where a
     * JUnit timeout would leave the sandbox waiting.
     */
    public static <T> T inTime(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException after 5 s and wraps anything the work throws in
        // ExecutionException; on timeout the thread keeps running, but as a daemon it cannot keep
        // the JVM alive.
        return task.get(5, TimeUnit.SECONDS);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Draws the view once, as the screen would; sliders learn their track from drawing.
     */
    public static void draw(View view) {
        // Sizes of at least 1 stop createBitmap from rejecting a view that has not been laid out
        // and has zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Taps the menu button and returns the item of the popup that shows.
     */
    public static MenuItem menuItem(Activity activity, int itemId) {
        ListView list = openMenu(activity);
        return (MenuItem) list.getAdapter().getItem(position(list, itemId));
    }

    /**
     * Taps the item in a freshly opened menu, the way a user picks it.
     */
    public static MenuItem clickMenu(Activity activity, int itemId) {
        ListView list = openMenu(activity);
        int i = position(list, itemId);
        // A new row view from getView stands in for the tapped row, with i passed as both position
        // and id; idling afterwards runs what the click posts.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return (MenuItem) list.getAdapter().getItem(i);
    }

    private static ListView openMenu(Activity activity) {
        activity.findViewById(R.id.button_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static int position(ListView list, int itemId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                return i;
            }
        }
        throw new AssertionError("no such menu item");
    }
}
