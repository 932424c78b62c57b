package app.log;

/**
 * 隐私协议与权限申请状态，保存在 PrefStore.getDefault() 中
 */
public class PrivacySettings {
    public static final String KEY_AGREE_PRIVACY = "isAgreePrivacy";
    public static final String KEY_PERMISSION_COMPLETED = "isPermissionCompleted";
    public static final String KEY_PERMISSION_REFUSE_TIME = "permissionRefuseTime";
    // 拒绝权限后，再次申请前要等待的时间：48 小时
    public static final long PERMISSION_REQUEST_INTERVAL = 48L * 60 * 60 * 1000;

    public static boolean isPrivacyAgreed() {
        return PrefStore.getDefault().getBoolean(KEY_AGREE_PRIVACY, false);
    }

    public static boolean isPermissionCompleted() {
        return PrefStore.getDefault().getBoolean(KEY_PERMISSION_COMPLETED, false);
    }

    public static void setPermissionCompleted(boolean completed) {
        // commit writes synchronously, while the refuse time uses apply, which writes in the
        // background.
        PrefStore.getDefault().commitBoolean(KEY_PERMISSION_COMPLETED, completed);
    }

    // 从未拒绝过时为 -1
    public static long getPermissionRefuseTime() {
        return PrefStore.getDefault().getLong(KEY_PERMISSION_REFUSE_TIME, -1);
    }

    public static void recordPermissionRefuseTime() {
        PrefStore.getDefault().applyLong(KEY_PERMISSION_REFUSE_TIME, System.currentTimeMillis());
    }

    public static boolean canRequestPermission() {
        long refuseTime = getPermissionRefuseTime();
        // If the clock is set back before refuseTime, the difference is negative and this stays
        // false until the interval has passed.
        return refuseTime == -1 || System.currentTimeMillis() - refuseTime >= PERMISSION_REQUEST_INTERVAL;
    }
}
