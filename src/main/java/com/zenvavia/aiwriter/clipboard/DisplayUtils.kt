/*
 * Converts density-independent pixels to pixels using the system display metrics, not an activity
 * context.
 */
package com.zenvavia.aiwriter.clipboard

import android.content.res.Resources
import android.util.TypedValue

object DisplayUtils {
    fun dpToPx(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().displayMetrics)
    }
}
