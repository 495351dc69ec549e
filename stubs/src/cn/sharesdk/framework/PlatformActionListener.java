/*
 * STAND-IN for MobTech's ShareSDK (cn.sharesdk), the sign-in and share service, which cannot be
 * had here: told how a platform action ended.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable error);

    void onCancel(Platform platform, int action);
}
