package com.zenvavia.aiwriter

/**
 * The app's optional features, set up when the note list opens. This version has no feature
 * switches, so there is nothing to set up yet.
 */
object Feature {
    @JvmStatic
    fun init() {
    }
}
