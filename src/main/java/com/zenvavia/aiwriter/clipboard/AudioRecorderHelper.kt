package com.zenvavia.aiwriter.clipboard

import android.content.Context
import com.czt.mp3recorder.e
import com.czt.mp3recorder.f
import java.io.File
import java.io.IOException

/**
 * Holds one shared instance; each start replaces the previous instance and the remembered output
 * file.
 */
object AudioRecorderHelper {
    private var recorder: e? = null
    private var outputFile: File? = null

    private fun createRecorder(file: File): e? {
        outputFile = file
        recorder = e()
        if (recorder != null) {
            val pathRecorder = recorder!!.a(file.path)
            if (pathRecorder != null) {
                pathRecorder.a(7200)
            }
        }
        return recorder
    }

    /**
     * Returns null only when one of these calls throws IOException.
     */
    fun startRecording(outputFile: File, callback: e.a): e? {
        createRecorder(outputFile)
        try {
            recorder?.a(callback)
            recorder?.a()
            return recorder
        } catch (exception: IOException) {
            exception.printStackTrace()
            return null
        }
    }

    /**
     * Returns the file given to the last start, or null on IOException or if nothing was started.
     */
    fun stopRecording(): File? {
        try {
            recorder?.b(3)
            return outputFile
        } catch (exception: IOException) {
            exception.printStackTrace()
            return null
        }
    }

    fun initRecorderLib(context: Context, enabled: Boolean) {
        f.a(context, enabled)
    }

    /**
     * -1 until a recording has been started.
     */
    val recorderState: Int
        get() = if (recorder != null) recorder!!.e() else -1
}
