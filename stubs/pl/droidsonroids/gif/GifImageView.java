package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the GIF view library's GifImageView (the published one needs its native GIF decoder):
 * a plain ImageView that shows its image as a still picture.
 */
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }
}
