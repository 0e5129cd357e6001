package com.velnenor.centralappsbrasil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.centralappsbrasil.model.CabManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers shared by the tests. */
public class TestSupport {

    /** CabManager is a singleton that outlives a test; each test starts with a new one. */
    public static void resetCabManager() {
        // The static field named mCabManager must exist in CabManager. A new instance replaces it,
        // so no lists, retries or listeners carry over from an earlier test.
        ReflectionHelpers.setStaticField(CabManager.class, "mCabManager",
                ReflectionHelpers.callConstructor(CabManager.class));
    }

    /**
     * Moves the clock on in small steps, running the main looper's due tasks after each, so a
     * runnable that posts itself again (the gallery's scroller) sees time pass.
     */
    public static void advance(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Steps of 5 ms, so advance(3600) takes 720 steps.
        for (long t = 0; t < ms; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            // At most 20 tasks per step, so a task that posts itself at once cannot loop forever.
            // A zero next time means the queue is empty.
            for (int i = 0; i < 20 && !looper.getNextScheduledTaskTime().isZero()
                    && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** Waits for work done on other threads (Volley, AsyncTask) to reach the main looper. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s, before failing.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            // Runs whatever other threads posted to the main looper during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that was met in the last round still passes.
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** A horizontal drag of dx pixels across the middle of the view; 0 is a tap. */
    public static void drag(View view, float dx) {
        drag(view, dx, MotionEvent.ACTION_UP);
    }

    /* The same drag, ended by the given action */
    public static void drag(View view, float dx, int endAction) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // All three events share one timestamp and one straight path from the centre.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, endAction, x + dx, y, 0));
    }

    /* Stands for the descriptor that CabManager cached from an earlier response */
    public static void writeCache(String descriptor) throws Exception {
        // The same file name CabManager uses, in the app's cache directory.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), CabManager.JSON_FILENAME);
        try (FileWriter out = new FileWriter(cache)) {
            out.write(descriptor);
        }
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
