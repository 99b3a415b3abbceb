/*
 * Launches the launcher screen under Robolectric with native graphics, runs the services it
 * started and lets the main looper run for a second. It then prints the title and the visible,
 * non-empty texts of the list and the player bar, and writes a PNG of the whole window. Nothing is
 * asserted, so the run fails only by an exception.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. The launcher screen opens, the services it asks for run,
 * and the screen's visible texts are printed and its picture saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // visible() attaches the window so the decor view is laid out; without it the width or
        // height below can be zero, and createBitmap throws for a zero size.
        Audio546678 activity = Robolectric.buildActivity(Audio546678.class, launcher).setup().visible().get();
        host.run();
        // Runs the main-looper work that comes due within one second on the paused clock, so
        // delayed posts land before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ActionBar actionBar = activity.getSupportActionBar();
        // The activity's own title is the fallback when the screen has no support action bar.
        System.out.println("Title: " + (actionBar != null ? actionBar.getTitle() : activity.getTitle()));
        View decor = activity.getWindow().getDecorView();
        printTexts(decor.findViewById(R.id.recycler), "Row: ");
        printTexts(decor.findViewById(R.id.music_controls), "Player bar: ");

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class is what makes this draw real pixels into the
        // bitmap.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /**
     * Walks depth first and stops at any view that is not VISIBLE, so nothing inside a hidden
     * group is printed. An empty TextView prints nothing, and each non-empty text gets its own
     * line with the same label.
     */
    private static void printTexts(View view, String label) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(label + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), label);
            }
        }
    }
}
