/*
 * Numeric file kinds stored as ints. fromValue maps 1 to 3 to their constants and any other value,
 * 0 included, to UNKNOWN.
 */
package com.zenvavia.aiwriter.constants

enum class FileType(val value: Int) {
    UNKNOWN(0),
    DOT_FILE(1),
    AUDIO_FILE(2),
    IMG_FILE(3)
    ;

    companion object {
        fun fromValue(value: Int): FileType {
            return when (value) {
                1 -> DOT_FILE
                2 -> AUDIO_FILE
                3 -> IMG_FILE
                else -> UNKNOWN
            }
        }
    }

}
