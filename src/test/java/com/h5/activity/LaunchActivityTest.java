/*
 * Tests LaunchActivity's start sequence: the privacy dialog, then sign-in, then a storage
 * permission round, and finally the start of MainActivity, after which the launcher finishes.
 * Preferences, login flags and UMConfigure.initialized are static, so each test resets them first,
 * and the login-code property is cleared afterwards. The activity's permission request shows up as
 * a started activity with the platform REQUEST_PERMISSIONS action. Answers therefore go back
 * through Robolectric's activity-result path, carrying names and grant codes. The tests vary the
 * user's choices: agree, decline, sign-in trouble, an ordinary denial and a permanent denial that
 * is sent to the app settings.
 */
package com.h5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.gquan.gdhcr.mi.R;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.log.PrefStore;
import app.log.PrivacySettings;
import app.login.XiaomiLogin;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Taken from the activity so the names in each answer match what it asked for; answer sends
     * two result codes, one per entry.
     */
    private static final String[] PERMS = LaunchActivity.storagePermissions;
    /**
     * The permission request reaches the test as a started intent with this action, and its result
     * must carry names and grant codes under the two extra keys below.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Before
    public void setUp() {
        // Without this reset, a privacy agreement saved by one test would skip the dialog in the
        // next, and a leftover login flag would skip sign-in.
        PrefStore.cache.clear();
        XiaomiLogin.setLoggedIn(false);
        XiaomiLogin.setCounter(0);
        UMConfigure.initialized = false;
    }

    @After
    public void tearDown() {
        // Sign-in reads this property, so leaving it set would change sign-in in every later test.
        System.clearProperty("stub.mi.login.code");
    }

    private static void assertStartedMain(LaunchActivity activity) {
        // Reads the next started intent, which must target MainActivity; the launcher must also be
        // finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // The system answers the storage request that the round has just made, as a user chose; the
    // start run answers through it too.
    public static void answer(LaunchActivity activity, int result) {
        // getNextStartedActivity removes the request from the queue, so a later call in the same
        // test sees only what the answer leads to.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(REQUEST_PERMISSIONS, request.getAction());
        Intent data = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, PERMS)
                .putExtra(REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        // The result carries the user's choice; grant state for checkSelfPermission comes from
        // grantPermissions, which the granting tests call first.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    // Agrees in the privacy dialog; sign-in leads to the permission round, which asks the system.
    private static LaunchActivity agree(ActivityController<LaunchActivity> controller) {
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts, which includes sign-in and the permission request.
        ShadowLooper.idleMainLooper();
        LaunchActivity activity = controller.get();
        // The round asks with request code 100, so this assertion shows that the round has
        // started.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        return activity;
    }

    @Test
    public void agreeSignsInAndOpensGameOnceStorageIsGranted() {
        LaunchActivity activity = agree(Robolectric.buildActivity(LaunchActivity.class).setup());
        assertNotNull(activity.splashImage);
        // FLAG_FULLSCREEN is tested as a bit in the window flags, because other flags may be set
        // alongside it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(PrivacySettings.isPrivacyAgreed());
        assertTrue(UMConfigure.initialized);
        assertTrue(XiaomiLogin.isLoggedIn());
        // Permissions are granted before answering so that the round's own check finds them held
        // and goes on to the game.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertStartedMain(activity);
    }

    @Test
    public void declineWaitsOnSplash() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining only closes the dialog: nothing is saved, no sign-in happens, no activity
        // starts and the launcher stays open.
        assertFalse(privacy.isShowing());
        assertFalse(PrivacySettings.isPrivacyAgreed());
        assertFalse(XiaomiLogin.isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInFailureIsRetriedThenOpensGame() {
        // Agreed at an earlier start: no dialog, sign-in begins in onCreate.
        PrefStore.getDefault().commitBoolean("isAgreePrivacy", true);
        // Storage is granted ahead of time, so only sign-in holds the game back here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        System.setProperty("stub.mi.login.code", "-12");
        // create() alone runs onCreate, which starts sign-in because the agreement is already
        // stored.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).create().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time until the counter reaches 2, with a cap of ten so the loop ends
        // even if the counter stops rising.
        for (int i = 0; i < 10 && XiaomiLogin.getCounter() < 2; i++) {
            looper.runOneTask();
        }
        assertEquals(2, XiaomiLogin.getCounter());
        assertNull(shadowOf(activity).getNextStartedActivity());
        System.clearProperty("stub.mi.login.code");
        // With the property cleared, idle() runs every pending task; the counter returns to 0 and
        // the game opens.
        looper.idle();
        assertEquals(0, XiaomiLogin.getCounter());
        assertStartedMain(activity);
    }

    @Test
    public void signInAlreadyRunningIsNotStartedAgain() {
        PrefStore.getDefault().commitBoolean("isAgreePrivacy", true);
        // With this code set, five tasks later the counter is still 0 and nothing has been
        // started.
        System.setProperty("stub.mi.login.code", "-18008");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).create().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5; i++) {
            looper.runOneTask();
        }
        assertEquals(0, XiaomiLogin.getCounter());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusalDialogAsksAgainOnlyAfterInterval() {
        LaunchActivity activity = agree(Robolectric.buildActivity(LaunchActivity.class).setup());
        ShadowActivity shadow = shadowOf(activity);
        for (String p : PERMS) {
            // A rationale for every permission marks this as an ordinary denial, not a "don't ask
            // again" one.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        // The first request object is kept so that a later identity check can tell whether the
        // system was asked again.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();

        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial answer brings up the refusal dialog instead of the game.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal lies longer ago than the interval: confirm asks the system again.
        PrefStore.getDefault().applyLong(PrivacySettings.KEY_PERMISSION_REFUSE_TIME,
                System.currentTimeMillis() - PrivacySettings.PERMISSION_REQUEST_INTERVAL - 1);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        // A different request object means that confirming made a new permission request.
        assertNotSame(first, second);

        // Refused again just now: confirm goes on to the game without asking.
        answer(activity, PackageManager.PERMISSION_DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // The same request object remains, so confirming asked nothing; because the refusal is
        // recent, it went straight to the game.
        assertSame(second, shadow.getLastRequestedPermission());
        assertStartedMain(activity);
    }

    @Test
    public void permanentRefusalOpensAppSettingsAndGoesOnWhenGranted() {
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = agree(controller);
        // No rationale: "don't ask again" was ticked, only the settings page can grant.
        answer(activity, PackageManager.PERMISSION_DENIED);
        // Without a rationale, confirming sends the user to the app-details settings page instead
        // of asking again.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data is "package:" followed by this app's package name.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Granted in the settings page; back in the app the round is run again.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // pause().resume() is how the return from the settings page reaches the activity.
        controller.pause().resume();
        assertStartedMain(activity);
    }
}
