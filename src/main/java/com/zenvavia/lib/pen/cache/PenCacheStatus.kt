package com.zenvavia.lib.pen.cache

/**
 * What happened to a note's cache, as NoteCacheModel reports it on its status LiveData.
 */
enum class PenCacheStatus {
    CREATED,
    LOADED,
    FIRST_STROKE,
    NEW_STROKE,
    CACHE_SAVED,
    REMOVE_LAST,
    CLEARALL,
    FINISHED
}
