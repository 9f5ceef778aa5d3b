/*
 * Starts a CloudServer on a free port and points the app at it. It then builds AppStartupActivity
 * and each screen that screen starts in turn, with the intent that started it, until a screen
 * starts none. The last screen's visible texts are printed, and its window is laid out at 480 by
 * 800 pixels and drawn into a bitmap saved as a PNG. The native graphics mode makes that drawing
 * produce real pixels.
 */
package com.garrolor.cloud.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrolor.cloud.android.business.util.Config;
import com.garrolor.cloud.android.core.AppStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cloudstub.CloudServer;

/**
 * The README's start command (not one of the tests): starts the stand-in cloud server, then runs
 * the app as a device would, from GarroLorApplication and AppStartupActivity, follows the screens
 * it starts, prints the one it lands on and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(0);
        System.setProperty(Config.URL_PROPERTY, server.url());
        Class<? extends Activity> screen = AppStartupActivity.class;
        Intent intent = null;
        Activity activity = null;
        // The first screen gets a null intent; each later screen gets the intent its predecessor
        // started.
        while (screen != null) {
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            screen = next == null ? null : Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            intent = next;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + ", title: " + activity.getTitle());
        printTexts(root);
        // Measure and layout have to come before draw; both use the bitmap's 480 by 800 size, so
        // the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // Stops at any view that is not VISIBLE, so the children of an invisible or gone group are
        // not printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons are printed too, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
