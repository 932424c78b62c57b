/*
 * Runs the whole start-up path from end to end and writes screenshots instead of asserting. The
 * launcher activity is built from the package's launch intent, its privacy dialog is accepted, the
 * requested permissions are granted and the grant is answered, and the activity it then starts is
 * built as the game screen. Native graphics mode makes draw() render real pixels, and the
 * landscape qualifier fixes the orientation of the captured screens. Progress goes to standard
 * output.
 */
package com.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.h5.activity.LaunchActivity;
import com.h5.activity.LaunchActivityTest;
import com.h5.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: `mvn -B test -Dtest=StartApp`. Robolectric, the host here, creates the application from
 * the manifest and launches the launcher activity; a user agrees to the privacy dialog, sign-in
 * leads to the storage-permission request, and once the user grants it, to the game screen. Screens
 * are written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // The dialog has its own window, apart from the activity's decor view, so it is drawn over
        // the activity as an overlay.
        Dialog privacy = ShadowDialog.getLatestDialog();
        screen(launch.getWindow().getDecorView(), privacy.getWindow().getDecorView(), "launch.png");

        ((AlertDialog) privacy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One second of simulated time lets the positive-button handling run through to the
        // permission request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The system's permission screen: the user grants what the launch screen asks for.
        String[] asked = shadowOf(launch).getLastRequestedPermission().requestedPermissions;
        System.out.println("The launch screen asks for " + String.join(", ", asked) + "; the user grants them");
        // Granting only changes what permission checks return; the activity learns of the grant
        // through the answer delivered next.
        shadowOf(launch.getApplication()).grantPermissions(asked);
        LaunchActivityTest.answer(launch, PackageManager.PERMISSION_GRANTED);
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("After sign-in the launch screen starts " + next.getComponent().getClassName());

        // The game activity is built from the recorded intent, so it receives the same extras as a
        // real start would.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twelve seconds of simulated time lets delayed loading work run before the URL is read
        // and the screen captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The game's web view is cast to the Android WebView, whose shadow records the last URL
        // passed to loadUrl.
        System.out.println("Game URL: " + shadowOf((android.webkit.WebView) game.webView.getView()).getLastLoadedUrl());
        screen(game.getWindow().getDecorView(), null, "game.png");
    }

    private static void screen(View base, View overlay, String name) throws Exception {
        // The bitmap takes the base view's laid-out size, so the view must already have been
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        if (overlay != null) {
            // The overlay is centred: each offset is half the size difference, e.g. an 800 px base
            // and a 600 px dialog give 100 px.
            canvas.translate((base.getWidth() - overlay.getWidth()) / 2f, (base.getHeight() - overlay.getHeight()) / 2f);
            overlay.draw(canvas);
        }
        File file = new File("target/screens", name);
        // The output directory is created relative to the working directory when it does not exist
        // yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + file.getAbsolutePath());
    }
}
