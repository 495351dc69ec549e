package com.zenvavia.aiwriter;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    /**
     * The cast holds only when Glide.with returns an AppRequestManager here.
     */
    public static AppRequestManager getRequestManager(android.support.v4.app.i activit) {
        return (AppRequestManager)Glide.with(activit);
    }
}
