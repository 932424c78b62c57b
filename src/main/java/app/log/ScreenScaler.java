/*
 * Computes a global scale factor that maps layouts designed for a 1280x720 reference screen onto
 * the current display, then applies it to view trees. initScale must run first, because scaleView
 * and scaleDimen read the static scale it sets. Scaling walks a hierarchy recursively, multiplying
 * text size, padding, positive layout sizes and positive margins, and rounding each result with
 * toPixel.
 */
package app.log;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;

public final class ScreenScaler {
    /**
     * 当前屏幕缩放比例
     */
    public static float scale;

    /**
     * Chooses which screen axis limits the fit: when the screen is less elongated than the 16:9
     * reference for its orientation, height decides, otherwise width decides.
     */
    public static float initScale(Context context) {
        // Any orientation other than portrait, including undefined, takes the landscape branches
        // below.
        int orientation = context.getResources().getConfiguration().orientation;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Reference height over width: about 1.78 in portrait and 0.5625 in landscape.
        float baseRatio = orientation == Configuration.ORIENTATION_PORTRAIT ? 16f / 9 : 9f / 16;
        int currentHeight, currentWidth;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentHeight = metrics.heightPixels;
            currentWidth = metrics.widthPixels;
        } else {
            // currentRatio is height over width in both orientations, like baseRatio.
            currentHeight = metrics.heightPixels;
            currentWidth = metrics.widthPixels;
        }
        float currentRatio = currentHeight / (float) currentWidth;
        float scaleW, scaleH;
        final int baseW = 1280, baseH = 720;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait matches width to the 720 short edge and height to the 1280 long edge;
            // landscape does the reverse.
            scaleW = metrics.widthPixels / (float) baseH;
            scaleH = metrics.heightPixels / (float) baseW;
        } else {
            scaleH = metrics.heightPixels / (float) baseH;
            scaleW = metrics.widthPixels / (float) baseW;
        }
        // Example portrait 1080x2400: currentRatio 2.22 >= 1.78, so scale = 1080/720 = 1.5.
        if (currentRatio < baseRatio) {
            // Height is the tighter fit; e.g. landscape 2400x1080 gives 0.45 < 0.5625, so scale =
            // 1080/720 = 1.5.
            scale = scaleH;
        } else {
            scale = scaleW;
        }
        AppHelper.logInfo("initScreenScale orientation:" + orientation + ",SCALE:" + scale);
        return scale;
    }

    /**
     * Uses the stored scale, which is 0 until initScale runs, so calling this first shrinks every
     * scaled dimension to zero.
     */
    public static void scaleView(View view) {
        scaleViewTree(view, scale);
    }

    /**
     * 递归缩放控件及其所有子控件
     */
    public static void scaleViewTree(View view, float scale) {
        // Also covers null entries in the child array read below.
        if (view == null) return;
        applyScale(view, scale);
        if (view instanceof ViewGroup) {
            View[] children = null;
            try {
                // Reads the hidden mChildren array by reflection; if the field is absent or
                // inaccessible the exception is printed and the children stay unscaled.
                Field field = ViewGroup.class.getDeclaredField("mChildren");
                field.setAccessible(true);
                children = (View[]) field.get(view);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (children != null) {
                for (View child : children) {
                    scaleViewTree(child, scale);
                }
            }
        }
    }

    /**
     * 根据父容器类型，将控件的宽高灯属性转换为对应比率的值。
     */
    public static void scaleLayoutParams(ViewGroup.LayoutParams params, float scale) {
        if (params == null) return;
        // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and zero pass
        // through unchanged.
        if (params.width > 0) {
            params.width = toPixel(params.width * scale);
        }
        if (params.height > 0) {
            params.height = toPixel(params.height * scale);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            // Margins follow the same rule: negative and zero margins keep their values.
            if (marginParams.leftMargin > 0) {
                marginParams.leftMargin = toPixel(marginParams.leftMargin * scale);
            }
            if (marginParams.rightMargin > 0) {
                marginParams.rightMargin = toPixel(marginParams.rightMargin * scale);
            }
            if (marginParams.topMargin > 0) {
                marginParams.topMargin = toPixel(marginParams.topMargin * scale);
            }
            if (marginParams.bottomMargin > 0) {
                marginParams.bottomMargin = toPixel(marginParams.bottomMargin * scale);
            }
        }
    }

    /**
     * 根据比率，将textsize转换为缩放后的比率
     */
    public static void scaleTextSize(TextView tv, float scale) {
        // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX; the default sp
        // unit would apply font scaling a second time.
        float size = tv.getTextSize();
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
    }

    /**
     * 应用缩放
     */
    public static void applyScale(View view, float scale) {
        // Scales relative to the current values, so applying it twice compounds: 1.5 twice gives
        // 2.25.
        if (view instanceof TextView) {
            scaleTextSize((TextView) view, scale);
        }
        // Padding is scaled unconditionally; zero stays zero.
        int paddingLeft = toPixel(view.getPaddingLeft() * scale);
        int paddingTop = toPixel(view.getPaddingTop() * scale);
        int paddingRight = toPixel(view.getPaddingRight() * scale);
        int paddingBottom = toPixel(view.getPaddingBottom() * scale);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        scaleLayoutParams(view.getLayoutParams(), scale);
    }

    /**
     * 缩放尺寸值
     */
    public static int scaleDimen(int dimen) {
        // Example: with scale 1.5, a 15 px design value becomes toPixel(22.5) = 23.
        return toPixel(dimen * scale);
    }

    public static int toPixel(float value) {
        // Rounds half up for positive values, e.g. 2.5 becomes 3; negative values round toward
        // zero after adding 0.5, e.g. -2.3 becomes -1.
        return (int) (value + 0.5f);
    }
}
