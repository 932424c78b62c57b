/*
 * Verifies how ScreenScaler computes its scale factor and applies it to a view tree. From the
 * worked cases, initScale takes the smaller of the two ratios between screen pixels and a 720x1280
 * design size, turned to 1280x720 in landscape, so the screen dimension that would otherwise
 * overflow decides. scaleView multiplies padding, pixel text size, fixed layout sizes and margins
 * by the static scale, and leaves MATCH_PARENT as it is.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenScalerTest {

    @Test
    @Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
    public void scaleFitsPortraitAndLandscape() {
        // 1080x2400 portrait: the width would overflow, so 1080/720
        assertEquals(1.5f, ScreenScaler.initScale(RuntimeEnvironment.getApplication()), 0.001f);
        // 1024x768 landscape: the width would overflow, so 1024/1280
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land-mdpi");
        // setQualifiers changes the display in place, so each initScale call reads the new
        // metrics; 1024/1280 = 0.8 is below 768/720.
        assertEquals(0.8f, ScreenScaler.initScale(RuntimeEnvironment.getApplication()), 0.001f);
        // 2400x1080 landscape: the height would overflow, so 1080/720
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-xxhdpi");
        // Here 1080/720 = 1.5 is below 2400/1280 = 1.875, so the height ratio wins.
        assertEquals(1.5f, ScreenScaler.initScale(RuntimeEnvironment.getApplication()), 0.001f);
    }

    @Test
    public void scaleViewTreeScalesChildren() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        root.setPadding(10, 10, 10, 10);
        TextView child = new TextView(context);
        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(4, 0, 0, 0);
        root.addView(child, params);

        // scale is set directly, so this check does not depend on the display metrics.
        ScreenScaler.scale = 1.5f;
        ScreenScaler.scaleView(root);
        // Each value is multiplied by 1.5: padding 10 becomes 15, text 20 px becomes 30, width 100
        // becomes 150 and margin 4 becomes 6, while 0 stays 0 and MATCH_PARENT keeps its flag
        // value.
        assertEquals(15, root.getPaddingLeft());
        assertEquals(30f, child.getTextSize(), 0.01f);
        assertEquals(150, params.width);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(6, params.leftMargin);
        assertEquals(0, params.topMargin);
    }
}
