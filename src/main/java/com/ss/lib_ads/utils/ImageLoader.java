/*
 * Fetches an image with Glide and, once it is ready, stretches the given ImageView to fill it and
 * sets the view's height from a 1.78:1 ratio. submit() starts a fetch that is not bound to the
 * view, so all view work happens in the listener callbacks. Both callbacks log the URL and return
 * false, which leaves Glide's own result handling unchanged.
 */
package com.ss.lib_ads.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageLoader {
    public static void loadImage(Context context, String imageUrl, ImageView imageView) {
        Glide.with(context)
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        AdLog.log("GroupImageLayout onLoadFailed url=" + imageUrl);
                        // Returning false lets the failure reach the request's target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        AdLog.log("GroupImageLayout onResourceReady url=" + imageUrl);
                        // A null view skips the resize, but the load itself still completes.
                        if (imageView == null) {
                            return false;
                        }
                        // Glide calls this on its own thread; the resize is posted to the view's UI thread.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                // FIT_XY stretches the drawable to the view's bounds, so the
                                // height set below decides the shown aspect.
                                if (imageView.getScaleType() != ImageView.ScaleType.FIT_XY) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                AdLog.log("GroupImageLayout getWidth="+imageView.getWidth()+",getHeight="+imageView.getHeight());
                                AdLog.log("GroupImageLayout params.width="+params.width+",params.height="+params.height);
                                // 按 1.78 的宽高比计算内容高度
                                final int contentHeight = (int) ((imageView.getWidth()-imageView.getPaddingLeft()-imageView.getPaddingRight()) / 1.78f);
                                params.height = contentHeight + imageView.getPaddingTop() + imageView.getPaddingBottom();
                                AdLog.log("GroupImageLayout1 params.width="+params.width+",params.height="+params.height);
                                imageView.setLayoutParams(params);
                            }
                        });
                        return false;
                    }
                })
                .submit();
    }
}
