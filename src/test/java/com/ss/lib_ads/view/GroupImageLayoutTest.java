/*
 * Tests GroupImageLayout's display modes: a list of exactly three image paths fills three image
 * views, other lists report an error, a single image keeps the three views in place, and a video
 * view replaces every image. A listener counts the error and video callbacks into one-element
 * arrays that the anonymous class can update.
 */
package com.ss.lib_ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupImageLayoutTest {
    /**
     * Shared by every layout built in one test, so the counts add up across those layouts.
     */
    private final int[] errors = new int[1];
    private final int[] videos = new int[1];

    private GroupImageLayout layout(Activity activity) {
        GroupImageLayout layout = new GroupImageLayout(activity);
        layout.setDisplayListener(new GroupImageLayout.DisplayListener() {
            @Override
            public void onError() {
                errors[0]++;
            }

            @Override
            public void onVideoAdded() {
                videos[0]++;
            }
        });
        return layout;
    }

    @Test
    public void showsThreeImagesElseError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GroupImageLayout three = layout(activity);
        activity.setContentView(three);
        String png = new File("src/main/res/drawable/dialog_freeget.png").getAbsolutePath();
        three.setData(Arrays.asList(png, png, png));
        // Images load asynchronously. Polling stops once the third view has a drawable, or after
        // 100 rounds of 50 ms.
        for (int i = 0; i < 100 && three.thirdImage.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(three.firstImage.getDrawable());
        assertNotNull(three.secondImage.getDrawable());
        assertNotNull(three.thirdImage.getDrawable());

        layout(activity).setData(Arrays.asList(png, png));
        layout(activity).setData(null);
        // There are two errors, one from the two-path list and one from null, so the three-path
        // layout reported none.
        assertEquals(2, errors[0]);
    }

    @Test
    public void reboundLayoutKeepsThreeImageViews() {
        GroupImageLayout layout = layout(Robolectric.buildActivity(Activity.class).setup().get());
        layout.setData(Arrays.asList("a", "b", "c"));
        layout.showSingleImage("d", 8, 8);
        // Still three children: showing a single image after the group keeps the three image
        // views.
        assertEquals(3, layout.getChildCount());
    }

    @Test
    public void videoViewReplacesImages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GroupImageLayout layout = layout(activity);
        layout.setData(Arrays.asList("a", "b", "c"));
        View video = new View(activity);
        layout.setVideoView(video);
        // The video view becomes the only child.
        assertEquals(1, layout.getChildCount());
        assertSame(video, layout.getChildAt(0));
        assertEquals(1, videos[0]);
        layout.setVideoView(null);
        // A null video view is reported as an error instead of being added.
        assertEquals(1, errors[0]);
    }
}
