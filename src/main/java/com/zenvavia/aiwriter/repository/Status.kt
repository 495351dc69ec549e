package com.zenvavia.aiwriter.repository

/**
 * Where a server request stands.
 */
enum class Status {
    RUNNING,
    SUCCESS,
    FAILED
}
