/*
 * Replays a note's saved pen strokes dot by dot on a StrokeView, driven by a seek bar, a
 * play/pause button and a speed toggle. onCreate opens the note through PenCacheManager, loads its
 * strokes and counts their dots, giving a nominal length of 30 ms per dot. Seek-bar percents
 * become dot counts, and playStrokes launches one UI coroutine that walks the dots, skips those up
 * to the start count and draws the rest, pausing speedMs between dots while animating. The
 * listener and the coroutine share mPlayedCount, mCurrentProgress and isInPlaying. Dragging
 * cancels the job, and releasing redraws up to the new position at once.
 */
package com.zenvavia.aiwriter.pen.activity

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.SeekBar
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.activity.EditNoteActivity
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.user.common.PermissionHelper
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.video.VideoShare
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.constants.PaletteColor
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.zenvavia.lib.pen.ui.view.StrokeView
import com.midera.tqlpencomm.Dot
import com.yanzhenjie.permission.Action
import kotlinx.android.synthetic.main.activity_replay.*
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.isActive
import kotlinx.coroutines.experimental.launch

class ReplayActivity : BaseToolbarActivity() {

    /**
     * Fires on user drags and when updateProgress moves the bar; reaching 100 clears isInPlaying
     * so the button shows the start icon again.
     */
    private val progressListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            mCurrentProgress = progress
            showProgressText(progress)
            if (progress >= 100) {
                isInPlaying = false
            }
            updatePlayButton()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Stops the coroutine while the thumb moves; the logged result is false when no job
            // exists.
            val cancelResult = playJob?.cancel()
            PenLogger.error(TAG, "cancel result -> " + (cancelResult ?: false))
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            val progress = seekBar?.progress ?: mCurrentProgress
            // Example with 200 dots: release at 25 gives count 50; if 120 dots were played, start
            // ≥ end, so playStrokes clears the pages and redraws dots 1 to 49 instantly.
            val startCount = progressToCount(progress)
            playStrokes(strokes, mPlayedCount, startCount, false)
        }
    }

    /**
     * Always 30 ms per dot, the 1x speed, whatever speedMs is.
     */
    private var totalTime = 0L

    /**
     * Shown as the end label and split on ":" by shareStrokes.
     */
    private var mTotalCountStr: String? = null

    /**
     * Divisor of countToProgress and base of progressToCount.
     */
    private var mTotalCount: Int = 0

    private var mCurrentProgress = 0

    /**
     * Also decides whether playStrokes stops at its end count or carries on animating.
     */
    private var isInPlaying = false

    private var playJob: Job? = null

    /**
     * Pause between dots; the speed button cycles it through 30, 15 and 8.
     */
    private var speedMs: Long = 30

    private var timeFormat = "mm:ss"

    private var strokes = arrayListOf<PenStroke>()

    /**
     * Example: strokes of 3 and 5 dots give 8 dots and 240 ms; HH:mm:ss only past 3,600,000 ms,
     * over 120,000 dots.
     */
    private fun calcTotal(dots: ArrayList<PenStroke>) {
        mTotalCount = 0
        dots.forEach {
            it.list.forEach { it ->
                mTotalCount++
            }
        }

        PenLogger.error(TAG, "totalCount ->" + mTotalCount)

        totalTime = mTotalCount * 30L
        timeFormat = if (totalTime > 3600000) "HH:mm:ss" else "mm:ss"

        PenLogger.error(TAG, "totalTime ->" + totalTime)
        mTotalCountStr = TimeUtils.formatTimeOfDay(totalTime, timeFormat)
        PenLogger.error(TAG, "totalCountStr ->" + mTotalCountStr)
    }

    /**
     * 1-based position of the next dot in walking order, reset to 1 by every playStrokes run.
     */
    private var mPlayedCount = 1

    private fun startPlayback(strokes: ArrayList<PenStroke>, progress: Int){
        isInPlaying = true
        playJob?.cancel()
        launch {
            delay(100)
        }

        // Plays from the current seek-bar percent to the end, pausing between dots.
        playRange(strokes, progress, 100, true)
    }

    @Synchronized
    private fun playRange(strokes: ArrayList<PenStroke>, start: Int, end: Int, delay: Boolean) {
        // Percents become dot counts: with 200 dots, 40 maps to 80.
        playStrokes(strokes, progressToCount(start), progressToCount(end), delay)
    }

    @Synchronized
    private fun playStrokes(strokes: ArrayList<PenStroke>, start: Int, end: Int, delay: Boolean) {
        var realDelay = delay
        var startCount = start
        var endCount = end
        // Also hit when replaying after the end, e.g. start 200 and end 200; clearing the pages
        // first keeps dots from being drawn twice.
        if (startCount >= endCount) {
            startCount = 0

            stroke_view.recyclePages()
        }

        val time = System.currentTimeMillis()
        // On the main thread, like the views it draws on and the counters the seek bar reads.
        playJob = launch(UI) {
            // Each run walks every dot from the first; dots already on screen are skipped by
            // count, not by index.
            mPlayedCount = 1
            for (stroke in strokes) {
                // Lets cancel() from a drag, pause, share or onDestroy stop between dots.
                if (!isActive) {
                    return@launch
                }

                (stroke.list.indices)
                        .forEach {
                            if (!isActive) {
                                return@launch
                            }

                            // When paused the run ends here; while playing it switches to delayed
                            // drawing, so a seek released during playback jumps ahead instantly
                            // and then continues at normal speed.
                            if (mPlayedCount >= endCount) {
                                if (isInPlaying.not()) {
                                    return@launch
                                } else {
                                    realDelay = true
                                }
                            }

                            if (mPlayedCount <= startCount) {
                                ++mPlayedCount
                                return@forEach
                            }

                            val dot = stroke.list[it]
                            val du = DotUnit()
                            du.pageId = stroke.page
                            du.bookId = stroke.bookId
                            du.actionType = stroke.action
                            du.timestamp = stroke.time
                            du.x = dot.x
                            du.y = dot.y
                            du.force = dot.f
                            // The first dot is pen-down and the last pen-up; a single-dot stroke
                            // matches index 0 first and gets PEN_DOWN only.
                            du.type = when (it) {
                                0 -> Dot.DotType.PEN_DOWN
                                stroke.list.lastIndex -> Dot.DotType.PEN_UP
                                else -> Dot.DotType.PEN_MOVE
                            }

                            // A pen stroke uses the stroke colour and a mark the mark colour. Other
                            // actions keep whatever colour the view last had.
                            if (stroke.action == PenStroke.ACTION_STROKE) {
                                stroke_view.setStrokeColor(PaletteColor.fromId(stroke.color))
                            } else if (stroke.action == PenStroke.ACTION_MARK) {
                                stroke_view.setMarkColor(PaletteColor.fromId(stroke.color))
                            }
                            stroke_view.addDot(du)
                            // The bar moves only in delayed mode; its listener then updates the
                            // time label and button.
                            updateProgress(mPlayedCount, realDelay)

                            if (realDelay) {
                                // speedMs is read for every dot, so a speed change takes effect
                                // mid-playback.
                                kotlinx.coroutines.experimental.delay(speedMs)
                            }
                            ++mPlayedCount
                        }
            }
            Log.e("costTime", (System.currentTimeMillis() - time).toString())
        }
    }


    private fun shareStrokes(strokes: ArrayList<PenStroke>) {
        val strTime = mTotalCountStr!!
        // Only the first two fields are read: "00:07" gives 0 and 7, while HH:mm:ss "01:00:05"
        // gives hours and minutes.
        val time= strTime.split(":".toRegex()).dropLastWhile {it.isEmpty()}.toTypedArray();
        val timeOuter:Int=time[0].toInt();
        val timeInner:Int=time[1].toInt();
        // recordings shorter than ten seconds are shared without a timestamp
        val showTimeStamp:Boolean=!(timeOuter==0&&timeInner<10)

        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        // The share dialog gets the strokes, the timestamp flag and the screen width in pixels.
        val actionGranted = Action<List<String>> {
            VideoShare.showShareDialog(this, strokes,showTimeStamp,width)
        }
        val actionDenied = Action<List<String>> {
            ToastHelper.showCustomToast(this, getString(R.string.no_authority_share))
            Log.d(EditNoteActivity.TAG, "onAction denied")
        }
        // As written, a true result opens the dialog at once; otherwise actionGranted opens it
        // once permission arrives.
        if (PermissionHelper.requestStoragePermission(this, actionGranted, actionDenied)) {
            VideoShare.showShareDialog(this, strokes,showTimeStamp,width)
        }
    }

    private fun progressToCount(value: Int): Int {
        // Truncates: 150 dots at 33 gives 49.5, so 49.
        return (mTotalCount * value / 100.0f).toInt()
    }

    private fun countToProgress(value: Int): Int {
        PenLogger.info(TAG, value.toString() + " ->" + mTotalCount)
        // Example: dot 80 of 200 gives 40.
        return (value.toFloat() / mTotalCount *100).toInt()
    }

    private fun updateProgress(value: Int, isMoving: Boolean) {
        val progress = countToProgress(value)
        mCurrentProgress = progress
        if (isMoving) {
            progress_bar.progress = progress
        }
    }

    private fun showProgressText(progress: Int) {
        // Elapsed time is the percent of totalTime: 50 of 240,000 ms is 120,000 ms, "02:00" in
        // mm:ss.
        val playTimeValue = TimeUtils.formatTimeOfDay((progress / 100.0f * totalTime).toLong(), timeFormat)
        PenLogger.info(TAG, "progress ->" + progress)
        tv_progress_play.text = playTimeValue
        tv_progress_end.text = mTotalCountStr
    }

    private fun updatePlayButton() {
        btn_start_play.setImageResource(if (isInPlaying) R.mipmap.ic_replay_pause else R.mipmap.ic_replay_start)
    }


    companion object {
        private const val TAG = "Replay"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.toolbar_share -> {
                // Strokes arrive asynchronously; until then a loading toast is shown instead of
                // sharing.
                if (strokes.size > 0) {
                    if (isInPlaying) {
                        // Stops playback before the share dialog, so drawing does not continue
                        // behind it.
                        playJob?.cancel()
                        isInPlaying = false
                    }
                    updatePlayButton()
                    shareStrokes(strokes)
                } else {
                    ToastHelper.showMidToast(this, getString(R.string.data_loading))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Clearing the flag as well as cancelling keeps a finishing coroutine from switching into
        // delayed drawing.
        isInPlaying = false
        playJob?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)


        val noteKey = intent.getStringExtra("arg_note_key")
        // Without a note key there is nothing to replay.
        if (noteKey.isNullOrEmpty()) {
            finish()
            return
        }

        toolbar.setNavigationOnClickListener { finish() }

        PenCacheManager.getInstance().openNote(noteKey, null)

        // Runs when loading finishes; an empty note closes with a toast, otherwise totals are
        // computed and the label starts at zero.
        PenCacheManager.getInstance().currentNote?.loadStrokes {
            strokes = it

            if(strokes.isEmpty()) {
                ToastHelper.showMidToast(this, getString(R.string.toast_replay_empty_stroke))
                finish()
                return@loadStrokes
            }

            calcTotal(strokes)
            showProgressText(0)
        }

        progress_bar.setOnSeekBarChangeListener(progressListener)

        tv_speed.setOnClickListener {
            // 30, 15 and 8 ms are labelled 1X, 2X and 4X; any other value ignores the click.
            val speedText =
                    when (speedMs) {
                        30L -> {
                            speedMs = 15
                            R.string.replay_speed_2X_text
                        }
                        15L -> {
                            speedMs = 8
                            R.string.replay_speed_4X_text
                        }
                        8L -> {
                            speedMs = 30
                            R.string.replay_speed_1X_text
                        }
                        else -> return@setOnClickListener
                    }

            tv_speed.setText(speedText)
        }

        btn_start_play.setOnClickListener {
            // Pause cancels the job but keeps mCurrentProgress, so the next press resumes from the
            // same percent.
            if (isInPlaying) {
                playJob?.cancel()
                isInPlaying = false
            } else {
                startPlayback(strokes, mCurrentProgress)
            }
            updatePlayButton()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_replay_share, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
