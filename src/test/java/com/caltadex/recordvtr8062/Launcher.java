/*
 * Runs the app's start-up in Robolectric as one test. It starts the local VendorServer, builds the
 * launcher activity and follows each explicit activity start it requests, for up to five screens.
 * It then saves a screenshot and prints every visible text. The previous screen stays paused and
 * stopped beneath the resumed one, and the server is stopped at the end.
 */
package com.caltadex.recordvtr8062;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): {@code mvn -B test -Dtest=Launcher}. Not part of the normal
 * test run (surefire's name patterns don't match it). Starts the server stand-in, launches the
 * manifest's launcher intent with MyApplication as a phone's host does, starts what the app asks
 * for on top, leaves the app resumed, writes target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        VendorServer server = VendorServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> below = null;
        ActivityController<? extends Activity> top = null;
        // The five-screen cap ends a chain of activities that keep starting one another.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            // The old top is paused before the next one is set up and is stopped only afterwards,
            // the order Android uses when one activity opens another.
            if (top != null) {
                top.pause();
                below = top;
            }
            top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
            if (below != null) {
                below.stop();
            }
            // Idling the main looper runs the work the new activity posted, so any start it
            // requests is recorded before the loop below reads it.
            shadowOf(Looper.getMainLooper()).idle();
            intent = null;
            // Only the first request that names a component becomes the next screen. Implicit
            // requests and any later explicit ones are just printed.
            for (Intent asked; (asked = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (asked.getComponent() != null && intent == null) {
                    intent = asked;
                } else {
                    System.out.println("(" + top.get().getLocalClassName() + " also asked the phone for " + asked.getAction() + ")");
                }
            }
        }

        // The class's native graphics mode lets this screenshot render real pixels.
        Bitmap screen = InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (below != null) {
            print(below.get().getLocalClassName() + " (below)", below.get().getWindow().getDecorView());
        }
        print(top.get().getLocalClassName() + " (resumed, on top)", top.get().getWindow().getDecorView());
        // Only dialogs that are still showing are printed, because the list can also hold dialogs
        // shown earlier.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                print("dialog", dialog.getWindow().getDecorView());
            }
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }

    private static void print(String title, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + title + ":" + texts);
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE is skipped together with all its
     * children, and each non-empty TextView text goes on its own indented line.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
