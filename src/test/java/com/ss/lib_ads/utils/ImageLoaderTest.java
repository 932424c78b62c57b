package com.ss.lib_ads.utils;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Test
    public void loadedImageResizesViewTo178Ratio() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new LinearLayout.LayoutParams(372, 50));
        view.setPadding(8, 4, 8, 6);
        view.layout(0, 0, 372, 50);
        String png = new File("src/main/res/drawable/dialog_freeget.png").getAbsolutePath();

        ImageLoader.loadImage(RuntimeEnvironment.getApplication(), png, view);
        for (int i = 0; i < 100 && view.getLayoutParams().height == 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // (372 - 16) / 1.78 = 200, plus top and bottom padding
        assertEquals(210, view.getLayoutParams().height);
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }
}
