/*
 * Base AppCompat activity that makes every subclass full screen with hidden system bars and
 * ignores the back button. onCreate sets up ImmersionBar with a white status bar and dark icons,
 * then applies immersive flags. It finishes at once when the launch intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT.
 */
package com.h5.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

public class BaseActivity extends AppCompatActivity {
    public ImmersionBar immersionBar;
    public Context hostContext;

    /**
     * Left empty, so back does nothing in any subclass that does not override it.
     */
    @Override
    public void onBackPressed() {
    }

    public final void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE // 沉浸模式
                | View.SYSTEM_UI_FLAG_FULLSCREEN          // 隐藏状态栏
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE       // 类似SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN，但允许内容随系统栏动态调整大小
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 当隐藏导航栏时，允许内容布局覆盖导航栏的位置
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);  // 当隐藏状态栏时，允许内容布局覆盖状态栏的位置
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hostContext = this;

        // 初始化 ImmersionBar
        immersionBar = ImmersionBar.with(this);
        immersionBar
                .fitsSystemWindows(true)
                .statusBarColor(android.R.color.white)
                .statusBarDarkFont(true)
                .init();

        hideSystemUi();

        Intent intent = getIntent();
        // Nonzero when the launch only brought an existing instance forward; this copy then
        // finishes and returns before any window setup.
        int broughtToFront = intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT; // 判断历史栈中是否存在该页面
        if (broughtToFront != 0) {
            finish();
            return;
        }

        // supportRequestWindowFeature has to run before setContentView, which subclasses call
        // after super.onCreate returns.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
