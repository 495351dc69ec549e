/*
 * Marks the app's Glide module so Glide's annotation processor generates its API.
 */
package com.zenvavia.aiwriter;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class AppGlideConfig extends AppGlideModule {
}
