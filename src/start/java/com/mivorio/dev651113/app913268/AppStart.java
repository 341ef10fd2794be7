/*
 * Runs a single Robolectric test from a plain main method. The test builds an AppHost, starts the
 * launcher activity found through the package manager, and lets the host settle its services and
 * tasks. It then writes the list rows to standard output and the window's pixels to a PNG file.
 */
package com.mivorio.dev651113.app913268;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: launches the screen that the manifest names
 * MAIN/LAUNCHER through its lifecycle, with its services, prints the screen's title and rows and
 * saves a picture of its window. Run it with the README's start command; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final String PICTURE = "target/app-start.png";

    public static void main(String[] args) {
        // The exit status is 1 after any failure, once that failure's stack trace has gone to
        // standard error.
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher starts without being named here.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Settling lets the services and AsyncTasks that the screen started finish, so the list
        // holds its rows before they are read.
        host.settle();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }

        View window = activity.getWindow().getDecorView();
        // The w360dp-h640dp-xhdpi qualifiers, at two pixels per dp, describe a 720 by 1280 pixel
        // screen for the window to lay out on.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream(PICTURE)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Picture of the window: " + PICTURE);
    }
}
