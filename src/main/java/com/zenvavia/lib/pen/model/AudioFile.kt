package com.zenvavia.lib.pen.model

import java.io.File

/**
 * A recording of a note: the time it started (milliseconds, the clock strokes are stamped with)
 * and its MP3 file.
 */
class AudioFile(val startTime: Long, val file: File)
