/*
 * Manages one shared MP3 recorder. startRecording creates a new recorder for the given file,
 * attaches the callback and starts it. stopRecording stops that same recorder and returns the file
 * it was writing. Each start replaces the stored recorder and file, so stop and recorderState
 * always refer to the most recent start.
 */
package com.zenvavia.aiwriter.clipboard

import android.content.Context
import com.czt.mp3recorder.Mp3Recorder
import com.czt.mp3recorder.Mp3RecorderUtil
import java.io.File
import java.io.IOException

object AudioRecorderHelper {
    private var recorder: Mp3Recorder? = null
    private var outputFile: File? = null

    /**
     * Overwrites both shared fields without touching the previous recorder, so later calls only
     * see the newest one.
     */
    private fun createRecorder(file: File): Mp3Recorder? {
        outputFile = file
        recorder = Mp3Recorder()
        if (recorder != null) {
            val pathRecorder = recorder!!.setOutputFile(file.path)
            if (pathRecorder != null) {
                pathRecorder.setMaxDuration(7200)
            }
        }
        return recorder
    }

    fun startRecording(outputFile: File, callback: Mp3Recorder.Callback): Mp3Recorder? {
        createRecorder(outputFile)
        try {
            recorder?.setCallback(callback)
            recorder?.start()
            return recorder
        } catch (exception: IOException) {
            exception.printStackTrace()
            // The failed recorder stays in the field, so recorderState and stopRecording still act
            // on it.
            return null
        }
    }

    fun stopRecording(): File? {
        try {
            recorder?.stop(Mp3Recorder.ACTION_STOP_ONLY)
            // Returns null if startRecording has never been called, because outputFile is then
            // still unset.
            return outputFile
        } catch (exception: IOException) {
            exception.printStackTrace()
            return null
        }
    }

    fun initRecorderLib(context: Context, enabled: Boolean) {
        Mp3RecorderUtil.init(context, enabled)
    }

    /**
     * Reports -1 until a recorder has been created at least once.
     */
    val recorderState: Int
        get() = if (recorder != null) recorder!!.state else -1
}
