package com.zenvavia.lib.pen.cache

/**
 * A status of a note's cache, with the note it belongs to.
 */
data class CacheStatusEvent(val status: PenCacheStatus, val noteCache: NoteCacheModel)
