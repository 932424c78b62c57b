/*
 * Starts a login through the MiCommplatform SDK and turns its numeric result codes into success or
 * failure callbacks. login checks the activity, then calls requestMiLogin with a LoginCallback
 * that calls login again on every failure and resets the shared static counter on success.
 * requestMiLogin maps the code passed to finishLoginProcess: code 0 sets the static loggedIn flag
 * and reports success with an empty session id, two in-progress codes report nothing, and every
 * other code reports failure.
 */
package app.login;

import app.log.AppHelper;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class XiaomiLogin {
	/**
	 * Passes the user's acceptance to the SDK singleton; the code here does not tie it to login().
	 */
	public static void agreeUserAgreement(Context context) {
		// 调用用户协议完成方法
		MiCommplatform.getInstance().onUserAgreed(context);
	}

	/**
	 * Count of consecutive failed login attempts, shared by all callers; login resets it to 0 on
	 * success.
	 */
	public static int counter = 0;
	/**
	 * Set to true only when requestMiLogin gets code 0; nothing in this class sets it back to
	 * false.
	 */
	public static boolean loggedIn = false;

	public static int getCounter() {
		return counter;
	}

	public static int setCounter(int cnt) {
		counter = cnt;
		return counter;
	}

	/**
	 * Post-increment returns the value before adding one, e.g. a counter of 2 returns 2 and is
	 * left at 3.
	 */
	public static int incrementCounter() {
		return counter++;
	}

	public static boolean setLoggedIn(boolean value) {
		loggedIn = value;
		return loggedIn;
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	// 登录失败时重新发起登录
	public static void login(final Activity activity,
			final SuccessCallback callback) {
		// With no live activity the chain stops here; apart from success, this is the only point
		// where the retry loop ends.
		if (activity == null || activity.isFinishing()) {
			AppHelper.logInfo("xiaomi 登录失败，activity不存在或已经finish");
			return;
		}
		requestMiLogin(activity, new LoginCallback() {
			@Override
			public void onFailure(int code, String errMsg) {
				// Each failure counts one more attempt and calls login again with the same
				// activity and callback, so retries go on until success or until the activity is
				// finishing.
				incrementCounter();
				AppHelper.logInfo("onLogout:" + getCounter());
				login(activity, callback);
			}

			@Override
			public void onSuccess(String sessionId) {
				AppHelper.logInfo("onLoginSuccess:" + sessionId);
				// A success clears the failure count; sessionId here is the empty string that
				// requestMiLogin passes.
				setCounter(0);
				if (callback != null) {
					callback.onSuccess(sessionId);
				}
			}
		});
	}

	public static void requestMiLogin(final Activity activity,
			final LoginCallback callback) {
		// The SDK reports the outcome through finishLoginProcess with an int code; miAccountInfo
		// is never read here.
		MiCommplatform.getInstance().miLogin(activity,
				new OnLoginProcessListener() {
					@Override
					public void finishLoginProcess(int code,
							MiAccountInfo miAccountInfo) {
						AppHelper.logInfo("xiaomi login code:" + code);

						final int MSG_REGISTER_SUCCESS = 0;
						final int MSG_AUTHENTICATION_SUCCESS = -18003;
						final int MSG_LOGIN_CANCEL = -102;
						final int MSG_PROGRESS_RUNNING = -18008;
						final int MSG_LOGIN_ACTION_EXECUTED = -18006;
						final int MSG_LOGIN_FAIL = -12;
						final int MSG_INVALID_USER_TOKEN = -18004;

						// A code not listed falls to default and is reported as a failure, so
						// login() retries it as well.
						switch (code) {
						case MSG_LOGIN_CANCEL:
						case MSG_LOGIN_FAIL:
							// The failure message is just the code, e.g. "code:-12".
							if (callback != null) {
								callback.onFailure(code, "code:" + code);
							}
							break;
						// This is the only case that sets loggedIn and reports success.
						case MSG_REGISTER_SUCCESS:
							setLoggedIn(true);
							if (callback != null) {
								callback.onSuccess("");
							}
							break;
						// These codes report neither success nor failure, so login() waits for the
						// login already running and does not retry.
						case MSG_PROGRESS_RUNNING:
						case MSG_LOGIN_ACTION_EXECUTED:
							break;
						case MSG_INVALID_USER_TOKEN:
						case MSG_AUTHENTICATION_SUCCESS:
							if (callback != null) {
								callback.onFailure(code, "code:" + code);
							}
							break;
						default:
							if (callback != null) {
								callback.onFailure(code, "code:" + code);
							}
							break;
						}

					}
				});
	}

	/**
	 * login() calls this once on success; failures never reach it.
	 */
	public interface SuccessCallback {
		void onSuccess(String sessionId);
	}

	/**
	 * requestMiLogin accepts a null callback and then drops the result.
	 */
	public interface LoginCallback {
		void onSuccess(String sessionId);

		void onFailure(int code, String errMsg);
	}
}
