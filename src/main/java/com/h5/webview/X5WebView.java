package com.h5.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The game view of activity_game: the X5 WebView with JavaScript on, so the game and its bridges
 * run. Without an X5 core it falls back to the system WebView.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        // Delegates with null attrs so both constructors turn JavaScript on.
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
