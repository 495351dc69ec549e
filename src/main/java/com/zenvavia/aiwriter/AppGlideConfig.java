package com.zenvavia.aiwriter;

import com.bumptech.glide.c.a;

/**
 * Final and empty; all behavior comes from the superclass.
 */
public final class AppGlideConfig extends a {
}
