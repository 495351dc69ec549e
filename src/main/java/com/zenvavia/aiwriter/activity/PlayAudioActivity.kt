/*
 * Plays a note's audio recordings while replaying the pen strokes written during them, so ink
 * appears in step with the sound. Strokes loaded from the current note wait in a queue in loaded
 * order, and playStrokes drains from its head every stroke timed at or before the record's start
 * time plus the playback position, sending each point to stroke_view. A UI coroutine started from
 * the player controls polls the position every 500 ms, while a seek runs a one-shot coroutine.
 * Both compare the new position with lastPosition; on moving backwards they refill the queue from
 * the full stroke list and clear the drawn pages. Choosing another record releases the player,
 * resets the queue and builds a new player.
 */
package com.zenvavia.aiwriter.activity

import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.widget.CustomPopup
import com.zenvavia.aiwriter.widget.PlayerControlView
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.constants.PaletteColor
import com.zenvavia.lib.pen.model.AudioFile
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.midera.tqlpencomm.Dot
import kotlinx.android.synthetic.main.activity_play_audio.*
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.isActive
import kotlinx.coroutines.experimental.launch

class PlayAudioActivity : BaseToolbarActivity() {

    /**
     * Rebuilt by preparePlayer for every chosen record and released by resetPlayback and
     * onDestroy.
     */
    private var player: SimpleExoPlayer? = null
    private var currentRecord: AudioFile? = null
    /**
     * Playback position in ms at the last sync tick or seek; a smaller new position counts as a
     * rewind and forces a refill and redraw.
     */
    private var lastPosition = 0L
    private var popup: CustomPopup? = null
    /**
     * Index into audioRecordList of the record being played, used to highlight its row in the list
     * popup.
     */
    private var selectedIndex = 0
    /**
     * Full stroke list of the note, kept so the queue can be refilled after a rewind or a record
     * switch.
     */
    private var strokes = ArrayList<PenStroke>()
    private var audioRecordList = arrayListOf<AudioFile>()
    /**
     * Strokes not yet drawn; the head is always the next one to check against the playback time.
     */
    private val pendingStrokes = ConcurrentLinkedQueue<PenStroke>()
    /**
     * Each start of a sync loop or seek cancels both jobs, so at most one of them draws at a time.
     */
    private var syncJob : Job? = null
    private var seekJob : Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_audio)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The activity needs the note key extra and closes at once when it is missing or empty.
        val noteId = intent.getStringExtra("arg_note_key")
        if (noteId.isNullOrEmpty()) {
            finish()
            return
        }

        // False means the note has no audio; a toast has already been shown.
        val result = loadAudioRecords()
        if (!result){
            finish()
            return
        }

        stroke_view.observeCache(noteId)
    }

    /**
     * Stops both coroutines along with the player so no drawing continues after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        player?.release()
        syncJob?.cancel()
        seekJob?.cancel()
        super.onDestroy()
    }

    /**
     * Opens the file in a separate MediaPlayer only to read its length in ms, then releases it;
     * prepare() is synchronous, so this runs on the calling thread once per popup row.
     */
    fun formatDuration(path: String) :String{
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setDataSource(path)
        mediaPlayer.prepare()
        val duration = mediaPlayer.duration
        mediaPlayer.release()
        return TimeUtils.formatTimeOfDay(duration.toLong(),"mm:ss")
    }

    /**
     * Same effect as queueStrokes, but synchronized on the activity: the queue is cleared and then
     * holds the full list in its loaded order.
     */
    @Synchronized
    private fun replaceStrokes(strokes: ArrayList<PenStroke>) {
        pendingStrokes.clear()
        strokes.forEach {
            pendingStrokes.offer(it)
        }
    }

    private fun queueStrokes(strokes: ArrayList<PenStroke>) {
        pendingStrokes.clear()
        for (stroke in strokes) {
            pendingStrokes.offer(stroke)
        }
    }

    /**
     * Needs PenCacheManager to have a current note. The first record becomes the current one, and
     * the stroke callback both stores the full list and fills the queue.
     */
    private fun loadAudioRecords(): Boolean {
        audioRecordList = PenCacheManager.getInstance().currentNote?.loadAudioFiles()!!
        if (audioRecordList.isNotEmpty()) {
            currentRecord = audioRecordList[0]
            currentRecord?.let {
                preparePlayer(it)
            }
            updateAudioListButton()
            PenCacheManager.getInstance().currentNote?.loadStrokes {
                strokes = it
                queueStrokes(it)
            }
            return true
        } else {
            ToastHelper.showMidToast(this, getString(R.string.toast_no_audios))
            return false
        }
    }

    /**
     * The player is only prepared here, not started; playback begins when the user presses play,
     * which goes through controlDispatcher and starts the sync loop.
     */
    private fun preparePlayer(record: AudioFile) {
        val bandwidthMeter = DefaultBandwidthMeter()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(applicationContext, trackSelectionFactory)
        player = SimpleExoPlayer.Builder(applicationContext).setTrackSelector(trackSelector).build()
        val userAgent = Util.getUserAgent(applicationContext, "AIWrite")
        val mediaDataSourceFactory = DefaultDataSourceFactory(applicationContext, userAgent, bandwidthMeter)
        val audioSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(record.file.path)))
        player?.prepare(audioSource)
        player?.addListener(playerListener)
        player_control_view.setPlayer(player)
        // A negative timeout keeps the controls on screen instead of auto-hiding them.
        player_control_view.setShowTimeoutMs(-1)
        player_control_view.setControlDispatcher(controlDispatcher)
    }

    /**
     * With no records nothing changes; with one, the button is shown without a click handler; with
     * more, a click dismisses any open popup and opens a fresh list below the toolbar.
     */
    private fun updateAudioListButton() {
        if (audioRecordList.size == 1) {
            btn_audio_list.visibility = View.VISIBLE
        } else if (audioRecordList.size < 1) {
            return
        } else {
            btn_audio_list.visibility = View.VISIBLE
            btn_audio_list.setOnClickListener {
                if (popup != null) {
                    popup!!.dismiss()
                }
                popup = CustomPopup.Builder(this)
                        .setContentView(buildAudioList())
                        .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .build()
                        .showAsDropDown(toolbar, true, 0)
            }
        }
    }

    /**
     * Builds one row per record, named by its 1-based number and showing the file's duration; the
     * row at selectedIndex gets the play icon and highlight colours.
     */
    private fun buildAudioList(): ScrollView {
        val root = ScrollView(this)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(Color.WHITE)
        root.addView(list)

        for (i in audioRecordList.indices) {
            val item = LayoutInflater.from(this).inflate(R.layout.audio_file_item_layout, list, false)
            val tvName = item.findViewById<TextView>(R.id.tv_audio_item)!!
            tvName.text = getString(R.string.audio_file_name, i + 1)
            val tvTime = item.findViewById<TextView>(R.id.tv_audio_time)!!
            tvTime.text = formatDuration(audioRecordList[i].file.absolutePath)
            val ivStatus = item.findViewById<ImageView>(R.id.iv_audio_stauts)!!
            val timeColor: Int
            if (i == selectedIndex ) {
                ivStatus.setImageResource(R.mipmap.icon_audio_play)
                tvName.setTextColor(ContextCompat.getColor(this, R.color.color_00b29a))
                timeColor = ContextCompat.getColor(this, R.color.color_00b29a)
            } else {
                ivStatus.setImageResource(R.mipmap.icon_audio_stop)
                tvName.setTextColor(ContextCompat.getColor(this, R.color.pen_status_label_color))
                timeColor = ContextCompat.getColor(this, R.color.color_505050)
            }
            tvTime.setTextColor(timeColor)
            // The row index is stored under the layout id as key, and itemClickListener reads it
            // back with the same key.
            item.setTag(R.layout.audio_file_item_layout, i)
            item.setOnClickListener(itemClickListener)
            list.addView(item)
        }

        return root
    }

    /**
     * Resets playback before switching, so the old player and jobs stop and the drawn pages clear;
     * picking index 2 sets the button to the name for record 3.
     */
    private val itemClickListener = View.OnClickListener { view ->
        if (popup != null) {
            popup!!.dismiss()
        }
        val index = view.getTag(R.layout.audio_file_item_layout) as Int
        if (index >= 0 && index < audioRecordList.size) {
            resetPlayback()
            selectedIndex = index
            currentRecord = audioRecordList[index]
            preparePlayer(audioRecordList[index])
            btn_audio_list.text = getString(R.string.audio_file_name, index + 1)
        }
    }

    /**
     * lastPosition goes back to 0 so the next sync counts forward from the record's start against
     * a full queue.
     */
    private fun resetPlayback() {
        player?.release()
        syncJob?.cancel()
        seekJob?.cancel()
        lastPosition = 0
        queueStrokes(strokes)
        stroke_view.clearPages(false)
    }

    /**
     * Runs on every play or pause dispatch and when the player is ready while set to play. While
     * paused the position stays the same, so the loop keeps polling but draws nothing new.
     */
    private fun startSyncJob() {
        seekJob?.cancel()
        syncJob?.cancel()
        syncJob = launch(UI){
            while (true) {
                val curPosition = player?.currentPosition ?: 0
                PenLogger.info(tag = "PlayAudioActivity", msg = "curPosition:$curPosition,lastPosition:$lastPosition")
                // 正向
                if (curPosition >= lastPosition) {
                    // Points are paced 15 ms apart here and the 500 ms delay comes only after
                    // drawing, so a long backlog postpones the next poll.
                    playStrokes(curPosition,true,this)
                } else {
                    // 回退
                    replaceStrokes(strokes)
                    stroke_view.clearPages(false)
                    playStrokes(curPosition,true,this)
                }

                // The loop only stops when cancelled: on playback end, the next start or seek, a
                // reset, or destroy.
                lastPosition = curPosition
                delay(500)
            }

        }
    }

    /**
     * A negative target is clamped to 0. The sync loop is cancelled, and the player listener
     * restarts it once the player is ready again while set to play.
     */
    private fun seekTo(positionMs: Long) {
        var positionMs = positionMs
        if (positionMs < 0) {
            positionMs = 0
        }
        syncJob?.cancel()
        seekJob?.cancel()
        val finalPositionMs = positionMs
        seekJob = launch(UI){
            if (finalPositionMs >= lastPosition) {
                // taskSync false adds every due point at once, so the page jumps straight to the
                // seek target.
                playStrokes(finalPositionMs,false,this)
            } else {
                // 回退
                replaceStrokes(strokes)
                stroke_view.clearPages(false)
                playStrokes(finalPositionMs,false,this)
            }
            lastPosition = finalPositionMs
        }
    }

    /**
     * The scope is checked between strokes and between points, so a cancel stops mid-stroke; that
     * stroke has already left the queue and its remaining points come back only after a refill.
     */
    private suspend fun playStrokes(curPosition: Long, taskSync: Boolean, job: CoroutineScope?) {
        val currentRecord = this.currentRecord ?: return
        // Strokes are drawn up to the record's start time plus the playback position; with start
        // time 2000 and position 3000, every queued stroke with time up to 5000 is drawn.
        val dotToTime = currentRecord.startTime + curPosition
        while (true) {
            if (job !=null && !job.isActive ) {
                break
            }
            val stroke = pendingStrokes.peek()
            if (stroke == null || stroke.time > dotToTime) {
                break
            }
            pendingStrokes.remove(stroke)
            // Strokes timed before the record's start are dropped from the queue without
            // drawing; they come back only when the queue is refilled.
            if (stroke.time < (this.currentRecord?.startTime ?: 0)) {
                continue
            }
            val count = stroke.list.size
            for (i in 0 until count) {
                if (job !=null && !job.isActive ) {
                    break
                }
                val pen = stroke.list[i]
                val unit = DotUnit()
                unit.pageId = stroke.page
                unit.bookId = stroke.bookId
                unit.actionType = stroke.action
                unit.timestamp = stroke.time
                unit.x = pen.x
                unit.y = pen.y
                unit.force = pen.f
                // A one-point stroke matches the first branch only, so its single point is a
                // PEN_DOWN with no PEN_UP.
                unit.type = when (i) {
                    0 -> Dot.DotType.PEN_DOWN
                    stroke.list.lastIndex -> Dot.DotType.PEN_UP
                    else -> Dot.DotType.PEN_MOVE
                }
                // 设置实线的颜色
                when (stroke.action) {
                    PenStroke.ACTION_STROKE -> {
                        stroke_view.setStrokeColor(PaletteColor.fromId(stroke.color))
                    }
                    PenStroke.ACTION_MARK -> stroke_view.setMarkColor(PaletteColor.fromId(stroke.color))
                }
                stroke_view.addDot(unit)
                if (taskSync){
                    delay(15L)
                }
            }
        }
    }

    /**
     * Routes the control view's play, pause and seek actions through this activity before the
     * default handling, so stroke replay follows them.
     */
    private val controlDispatcher = object : DefaultControlDispatcher() {
        override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
            PenLogger.error(tag = "PlayAudioActivity", msg = "dispatchSetPlayWhenReady $playWhenReady")
            startSyncJob()
            return super.dispatchSetPlayWhenReady(player, playWhenReady)
        }

        override fun dispatchSeekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean {
            PenLogger.error(tag = "PlayAudioActivity", msg = "dispatchSeekTo-> positionMs:$positionMs , currentPosition:${player.currentPosition}")
            // Called before the player seeks, so the target position is compared with lastPosition
            // directly.
            seekTo(positionMs)
            return super.dispatchSeekTo(player, windowIndex, positionMs)
        }
    }

    /**
     * The loop is cancelled when playback ends; buffering and idle states leave it running.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            PenLogger.error(tag = "PlayAudioActivity", msg = "onPlayerStateChanged->$playbackState")
           when(playbackState){
               Player.STATE_READY -> {
                   if (playWhenReady) {
                       startSyncJob()
                   }
               }
               Player.STATE_ENDED -> {
                   syncJob?.cancel()
               }
               else -> {

               }
           }
        }
    }
}
