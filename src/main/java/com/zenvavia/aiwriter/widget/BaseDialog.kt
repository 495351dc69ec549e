package com.zenvavia.aiwriter.widget

import android.support.v4.app.DialogFragment
import android.view.View

/**
 * Base of the app's dialog fragments: views are looked up in the fragment's view, and a subclass
 * that caches them drops its cache when the view goes.
 */
abstract class BaseDialog : DialogFragment() {

    abstract fun clearViewCache()

    open fun findViewById(id: Int): View? = view?.findViewById(id)
}
