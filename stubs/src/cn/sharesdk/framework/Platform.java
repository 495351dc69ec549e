/*
 * STAND-IN for MobTech's ShareSDK (cn.sharesdk), the sign-in and share service, which cannot be
 * had here. A platform signs in a stand-in account of its own (the same on this device each time)
 * and hands its profile to the listener on a thread of its own, as the service does.
 */
package cn.sharesdk.framework;

import com.mob.MobSDK;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    public static class PlatformDb {
        private final String userId;

        PlatformDb(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    private PlatformActionListener listener;
    private PlatformDb db;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** @param disable true signs in through the service's page rather than the platform's app */
    public void SSOSetting(boolean disable) {
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Signs in and reads the profile of the given user, or of this device's account for null. */
    public void showUser(String account) {
        String id = getName() + "-" + (account != null ? account : String.valueOf(MobSDK.getContext().getPackageName().hashCode()));
        db = new PlatformDb(id);
        HashMap<String, Object> res = new HashMap<>();
        res.put("openid", id);
        res.put("unionid", "union-" + id);
        res.put("nickname", getName() + " user");
        res.put("headimgurl", MobSDK.getAvatarUrl());
        new Thread(() -> {
            if (listener != null) {
                listener.onComplete(this, ACTION_USER_INFOR, res);
            }
        }, getName()).start();
    }
}
