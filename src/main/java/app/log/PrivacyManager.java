package app.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gquan.gdhcr.mi.R;

/**
 * 隐私协议弹窗：未同意时弹出，同意 (true, true)，拒绝 (false, false)；已同意时直接 (true, false)
 */
public class PrivacyManager {

    public interface PrivacyCallback {
        void onResult(boolean readyToRequestPermission, boolean shouldInitUmeng);
    }

    public static void checkPrivacy(Activity activity, final PrivacyCallback callback) {
        // When already agreed, the callback runs before checkPrivacy returns, not on a click.
        if (PrivacySettings.isPrivacyAgreed()) {
            callback.onResult(true, false);
            return;
        }
        // Not cancelable, so only one of the two buttons ends the dialog. Agreeing does not store
        // KEY_AGREE_PRIVACY here, so the dialog shows again until that key is stored.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true, true);
                    }
                })
                .setNegativeButton(R.string.privacy_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false, false);
                    }
                })
                .show();
    }
}
