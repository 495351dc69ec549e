package com.zenvavia.lib.pen.bitmap

/**
 * The clock that stamps strokes and cache entries, in milliseconds.
 */
object TimeProvider {
    fun now(): Long = System.currentTimeMillis()
}
