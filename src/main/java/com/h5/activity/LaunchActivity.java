/*
 * Splash activity that shows an asset image, waits for a privacy check, logs the user in and
 * requests storage permissions before opening MainActivity. onCreate sets the pending permission
 * set, builds the splash view and calls PrivacyManager.checkPrivacy. A positive result may start
 * Umeng and then runs agreeAndLogin, whose login callback calls requestPermissions.
 * requestPermissions either asks the system (request code 100) or goes straight to
 * initAndGotoMain. onRequestPermissionsResult then continues, asks again, or offers the app
 * details settings page, and gotoSettingDetail makes onResume ask again after the user comes back.
 */
package com.h5.activity;

import app.login.XiaomiLogin;

import app.log.PrivacyManager;
import app.log.OaidHelper;
import app.log.PrivacySettings;
import app.log.AppHelper;
import app.log.PrefStore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.gquan.gdhcr.mi.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.InputStream;

import dialog.DialogBuilder;

public class LaunchActivity extends Activity {


    /**
     * The array that resetPermissionState assigns to pendingPermissions.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};                                                         // 存储权限
    public static final String[] storagePermissionsCopy = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    /**
     * Set when the settings dialog is confirmed or cancelled; onResume checks it and calls
     * requestPermissions again.
     */
    public boolean gotoSettingDetail = false;    // 是否进入应用详情

    public ImageView splashImage;
    public RelativeLayout rootView;
    /**
     * With the limit at 0, the check "permissionRequestCount <= refuseTimesLimit" passes only
     * while the count is still 0.
     */
    public int refuseTimesLimit = 0;//  重复弹窗次数
    /**
     * Guards gotoMain so MainActivity is started once; requestPermissions clears it again before
     * each request.
     */
    public boolean isMainStarted;                                                                                                                        // 是否启动MainActivity
    /**
     * Static, so every instance shares it. It must be set (resetPermissionState does this) before
     * requestPermissions reads its length, or a NullPointerException follows.
     */
    public static String[] pendingPermissions;                                                                                                          //待请求权限集
    /**
     * Same indexes as pendingPermissions; holds each grant code, or -2 when a denied permission
     * will show no rationale.
     */
    public int[] permissionResults;
    /**
     * Set to 0 in requestPermissions and raised by one at the end of each handled result.
     */
    public int permissionRequestCount;
    public String permissionRationale = "需要您提供以下权限：设备信息、存储信息、位置信息。";

    //登录成功后请求权限
    public void onLoginSuccess() {
        requestPermissions();
    }

    //重置权限请求状态
    public void resetPermissionState() {
        gotoSettingDetail = false;
        pendingPermissions = storagePermissions;
    }

    //初始化友盟
    public final void initUmeng() {
        AppHelper.logInfo("activity channel=" + AppHelper.getChannel(this) + " umeng=" + AppHelper.getUmengAppKey());
        // Uses the app key and channel from AppHelper, the same values logged just above.
        UMConfigure.init(this, AppHelper.getUmengAppKey(),
                AppHelper.getChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
    }

    //主要跳转跳转
    public final void gotoMain() {
        // A second call only logs. finish removes the splash so Back does not return to it.
        if (!isMainStarted) {
            isMainStarted = true;
            AppHelper.logInfo("LaunchActivity gotoMain");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            AppHelper.logInfo("LaunchActivity mIsInitMain=" + isMainStarted);
        }
    }

    //    记录已同意隐私协议，未登录时先登录
    public final void agreeAndLogin() {
        // The agreement flag is written before login starts, so it stays set even if login never
        // succeeds.
        PrefStore.getDefault().commitBoolean("isAgreePrivacy", true);
        // An existing session skips login and goes straight to the permission request.
        if (!XiaomiLogin.isLoggedIn()) {
            XiaomiLogin.agreeUserAgreement(this);
            XiaomiLogin.login(this, new XiaomiLogin.SuccessCallback() {
                @Override
                public void onSuccess(String sessionId) {
                    onLoginSuccess();
                }
            });
        } else {
            onLoginSuccess();
        }
    }

    //初始化启动页面
    public final void initSplashView() {
        setContentView(R.layout.launcher_activity_splash);
        rootView = findViewById(R.id.rootView);
        try {
            // Any failure to open the asset is caught below and the splash stays empty;
            // decodeStream returns null for data it cannot decode, which skips adding the view.
            String fileName = "launcherRes" + File.separator + "launcher-land.jpg";
            InputStream inputStream = getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (bitmap != null) {
                splashImage = new ImageView(getApplicationContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                splashImage.setImageBitmap(bitmap);
                // FIT_XY stretches the image to fill the root view and ignores its aspect ratio.
                splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
                rootView.addView(splashImage, params);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化跳转
    public final void initAndGotoMain() {
        // OAID init runs only while PrivacySettings reports this step as not yet done, and the
        // flag is set before the init.
        if (!PrivacySettings.isPermissionCompleted()) {
            PrivacySettings.setPermissionCompleted(true);
            OaidHelper.init(this.getApplicationContext());
        }
        gotoMain();
    }

    //请求权限
    public final void requestPermissions() {
        // Cleared so that gotoMain can run after this request and the result handler is not
        // skipped.
        isMainStarted = false;
        permissionResults = new int[pendingPermissions.length];
        permissionRequestCount = 0;
        if (this.hasMissingPermission()) {
            // When permissions are missing but PrivacySettings.canRequestPermission returns false,
            // the app goes on to MainActivity without asking.
            if (PrivacySettings.canRequestPermission()) {
                AppHelper.logInfo("获取权限");
                // Request code 100 is the only code that onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, pendingPermissions, 100);
            } else {
                AppHelper.logInfo("弹窗间隔不到");
                this.initAndGotoMain();
            }
        } else {
            AppHelper.logInfo("已经拥有权限");
            this.initAndGotoMain();
        }
    }

    //检查权限是否缺失
    public boolean hasMissingPermission() {
        // Returns true at the first permission that is not granted; an empty set returns false.
        for (String permission : pendingPermissions) {
            int permissionStatus = AppHelper.checkPermission(this.getApplicationContext(), permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // splash window.
        this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);               // 隐藏状态栏
        super.onCreate(savedInstanceState);
        // Must run before anything can reach requestPermissions, because that method reads
        // pendingPermissions.length.
        resetPermissionState();
        this.initSplashView();
        PrivacyManager.checkPrivacy(this, new PrivacyManager.PrivacyCallback() {
            @Override
            public void onResult(boolean readyToRequestPermission, boolean shouldInitUmeng) {
                // A false result leaves the activity on the splash with nothing more started here.
                if (readyToRequestPermission) {
                    if (shouldInitUmeng)
                        initUmeng();
                    agreeAndLogin();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean allGranted = false;
            // An empty grantResults means the request was interrupted; allGranted stays false and it
            // is handled as a refusal.
            if (grantResults.length > 0) {
                // Results are matched by name, so each lands at its pendingPermissions index.
                // Example: permissions [WRITE, READ] with grants [0, -1] give permissionResults
                // [0, -1].
                for (int i = 0; i < permissions.length; i++) {
                    for (int j = 0; j < pendingPermissions.length; j++) {
                        if (TextUtils.equals(permissions[i], pendingPermissions[j]))
                            permissionResults[j] = grantResults[i];
                    }
                }
                allGranted = true;
                // Treats index i of grantResults and of pendingPermissions as the same permission.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        // A denial with no rationale to show is the "don't ask again" state;
                        // marking it -2 keeps it from counting as PERMISSION_DENIED (-1) below.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermissions[i])) {                // 和“不再询问”相反
                            permissionResults[i] = -2;
                        }
                    }
                }
            }
            // If MainActivity was already started, the result is ignored.
            if (!isMainStarted) {
                if (allGranted)
                    initAndGotoMain();
                else {
                    // The previous refusal time is read before the current one is recorded, so the
                    // check below sees the older value. A value of -1 with a count above
                    // refuseTimesLimit skips the dialogs. Example: on a first refusal with last =
                    // -1, the count is 0 and 0 <= 0, so a dialog is shown.
                    final long lastRefuseTime = PrivacySettings.getPermissionRefuseTime();
                    PrivacySettings.recordPermissionRefuseTime();
                    AppHelper.logInfo("权限结果  lastRefuseTime=" + lastRefuseTime + ",update=" + PrivacySettings.getPermissionRefuseTime());
                    if (lastRefuseTime != -1 || permissionRequestCount <= refuseTimesLimit) {
                        // Any entry still at -1 can be asked for again in the app. If none is,
                        // every denial is permanent and only the settings page can grant it.
                        boolean hasRetryableDenial = false;
                        for (int i = 0; i < permissionResults.length; i++) {
                            if (permissionResults[i] == PackageManager.PERMISSION_DENIED) {
                                hasRetryableDenial = true;
                                break;
                            }
                        }
                        if (hasRetryableDenial) {
                            DialogBuilder dialog = new DialogBuilder(this);
                            dialog.setMessage(permissionRationale)                                                        //显示消息
                                    .setIcon(R.drawable.img_shouquanshezhi)                                              //显示图标
                                    .setTitle("授权设置")                                                                   //显示标题
                                    .setCancelable(true)                                                                 //按返回键可以退出
                                    .setListener(new DialogBuilder.DialogListener() {                                     //设置监听
                                        @Override
                                        public void onConfirm() {
                                            dialog.dismiss();
                                            // Confirm asks the system again; cancel only dismisses
                                            // the dialog and leaves the splash showing.
                                            requestPermissions();
                                        }

                                        @Override
                                        public void onCancel() {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            DialogBuilder dialog = new DialogBuilder(this);
                            dialog.setMessage(permissionRationale)                                                        //显示消息
                                    .setIcon(R.drawable.img_shouquanshezhi)                                              //显示图标
                                    .setTitle("授权设置")                                                                   //显示标题
                                    .setCancelable(true)                                                                 //按返回键可以退出
                                    .setListener(new DialogBuilder.DialogListener() {                                     //设置监听
                                        @Override
                                        public void onConfirm() {
                                            dialog.dismiss();
                                            // Set before leaving so that onResume, on return from
                                            // Settings, runs requestPermissions again.
                                            gotoSettingDetail = true;
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);                          //跳转到应用详情页授权
                                            // The package URI opens this app's own details page.
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onCancel() {
                                            dialog.dismiss();
                                            // Cancel also sets the flag, so the next onResume asks
                                            // again.
                                            gotoSettingDetail = true;
                                        }
                                    }).
                                    show();
                        }
                    } else {
                        initAndGotoMain();
                    }
                }
                // Counted on every handled result, including ones that went on to MainActivity.
                permissionRequestCount++;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When MainActivity is already started, the splash finishes, but the lines below still
        // run.
        if (isMainStarted) {
            this.finish();
        }
        // The flag is not cleared here, so every later resume repeats the request until onCreate
        // resets it.
        if (gotoSettingDetail) {
            requestPermissions();
        }
        AppHelper.logInfo("isCanRequestPermission refuseTimes=" + " onResume mGotoSettingDetail=" + gotoSettingDetail + "");
        // Resumes the Umeng session that onPause paused.
        MobclickAgent.onResume(this);
    }


}
