package com.zenvavia.aiwriter;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    /**
     * The cast holds because Glide's generated module makes every request manager a GlideRequests.
     */
    public static GlideRequests getRequestManager(android.support.v4.app.FragmentActivity activity) {
        return (GlideRequests)Glide.with(activity);
    }
}
