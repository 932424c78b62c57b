package com.h5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.gquan.gdhcr.mi.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.log.PrefStore;
import app.log.PrivacySettings;
import app.login.XiaomiLogin;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private static final String[] PERMS = LaunchActivity.storagePermissions;
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Before
    public void setUp() {
        PrefStore.cache.clear();
        XiaomiLogin.setLoggedIn(false);
        XiaomiLogin.setCounter(0);
        UMConfigure.initialized = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.mi.login.code");
    }

    private static void assertStartedMain(LaunchActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeSignsInAndOpensGame() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNotNull(activity.splashImage);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PrivacySettings.isPrivacyAgreed());
        assertTrue(UMConfigure.initialized);
        assertTrue(XiaomiLogin.isLoggedIn());
        assertStartedMain(activity);
    }

    @Test
    public void declineWaitsOnSplash() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(privacy.isShowing());
        assertFalse(PrivacySettings.isPrivacyAgreed());
        assertFalse(XiaomiLogin.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInFailureIsRetriedThenOpensGame() {
        // Agreed at an earlier start: no dialog, sign-in begins in onCreate.
        PrefStore.getDefault().putBoolean2("isAgreePrivacy", true);
        System.setProperty("stub.mi.login.code", "-12");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).create().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10 && XiaomiLogin.getCounter() < 2; i++) {
            looper.runOneTask();
        }
        assertEquals(2, XiaomiLogin.getCounter());
        assertNull(shadowOf(activity).getNextStartedActivity());
        System.clearProperty("stub.mi.login.code");
        looper.idle();
        assertEquals(0, XiaomiLogin.getCounter());
        assertStartedMain(activity);
    }

    @Test
    public void refusalDialogAsksAgainOnlyAfterInterval() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        for (String p : PERMS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        activity.requestPermissions();
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(100, first.requestCode);

        activity.onRequestPermissionsResult(100, PERMS, DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal lies longer ago than the interval: confirm asks the system again.
        PrefStore.getDefault().putLong2(PrivacySettings.KEY_PERMISSION_REFUSE_TIME,
                System.currentTimeMillis() - PrivacySettings.PERMISSION_REQUEST_INTERVAL - 1);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        assertNotSame(first, second);

        // Refused again just now: confirm goes on to the game without asking.
        activity.onRequestPermissionsResult(100, PERMS, DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertSame(second, shadow.getLastRequestedPermission());
        assertStartedMain(activity);
    }

    @Test
    public void permanentRefusalOpensAppSettingsAndGoesOnWhenGranted() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        activity.requestPermissions();
        // No rationale: "don't ask again" was ticked, only the settings page can grant.
        activity.onRequestPermissionsResult(100, PERMS, DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Granted in the settings page; back in the app the round is run again.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        controller.pause().resume();
        assertStartedMain(activity);
    }
}
