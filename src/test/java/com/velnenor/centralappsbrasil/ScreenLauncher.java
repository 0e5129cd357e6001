/*
 * Runs on the JVM through Robolectric's test runner in native graphics mode, so drawing the window
 * yields real pixels. It prints the gallery items, the grid cells and the requested orientation,
 * then renders the decor view into a bitmap and saves it as a PNG.
 */
package com.velnenor.centralappsbrasil;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velnenor.centralappsbrasil.model.Advertisement;
import com.velnenor.centralappsbrasil.model.App;
import com.velnenor.centralappsbrasil.view.EndlessGallery;
import com.velnenor.centralappsbrasil.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would: MainActivity under Robolectric, which stands in for an Android
 * device. Prints what the screen shows and writes a screenshot of the window to target/screen.png.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper during startup, so the adapters are filled
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        EndlessGallery gallery = (EndlessGallery) activity.findViewById(R.id.feature_view_pager);
        System.out.println("Gallery:");
        // Reads the adapter rather than child views, so every gallery item is listed, including
        // those off screen; the cast assumes each item is an App or an Advertisement.
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            Object item = gallery.getAdapter().getItem(i);
            System.out.println("  " + (item instanceof App ? "app: " + ((App) item).getTitle()
                    : "advertisement: " + ((Advertisement) item).getName()));
        }

        GridView grid = (GridView) activity.findViewById(R.id.content_list_view);
        System.out.println("Grid:");
        // Only the cells the grid has laid out exist as children.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.app_title)).getText()
                    + " - " + ((TextView) cell.findViewById(R.id.app_company)).getText());
        }
        System.out.println("Orientation: " + (activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "any"));

        View window = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a zero width or height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target directory must already exist, and the stream is closed when the block ends.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
