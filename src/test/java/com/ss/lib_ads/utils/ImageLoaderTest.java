/*
 * Checks that ImageLoader decodes a real PNG off the main thread and then resizes the target view
 * on it. The new height comes from the width inside the horizontal padding at a 1.78 ratio, plus
 * the vertical padding, and the view is set to FIT_XY scaling.
 */
package com.ss.lib_ads.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void loadedImageResizesViewTo178Ratio() throws Exception {
        // On screen: a resize off the main thread would throw.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        view.setPadding(8, 4, 8, 6);
        LinearLayout root = new LinearLayout(activity);
        root.addView(view, new LinearLayout.LayoutParams(372, 50));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        // The path is resolved against the working directory, so the test needs the module
        // directory as its working directory.
        String png = new File("src/main/res/drawable/dialog_freeget.png").getAbsolutePath();

        ImageLoader.loadImage(RuntimeEnvironment.getApplication(), png, view);
        // The view still has its laid-out height, so the resize has not happened inside loadImage.
        assertEquals(50, view.getHeight());
        // Up to 100 rounds of a 50 ms sleep give the background decode about five seconds. Each
        // round runs the main-looper tasks that the decode has posted.
        for (int i = 0; i < 100 && view.getHeight() == 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // (372 - 16) / 1.78 = 200, plus top and bottom padding
        assertEquals(210, view.getHeight());
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }
}
