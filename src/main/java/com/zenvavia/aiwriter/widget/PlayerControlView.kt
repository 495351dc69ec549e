/*
 * Builds its three child views in code and drives them from one update pass: player events, the
 * play button and a 200 ms tick while playing all call update, which redraws the icon, bar and
 * time. User requests go through the dispatcher, and the play button, the end of a drag and
 * setShowTimeoutMs show the view and reschedule the hider that hides it after showTimeoutMs.
 */
package com.zenvavia.aiwriter.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import java.util.Locale

/**
 * Controls for an ExoPlayer: play/pause, a seek bar and the time. Every request goes through the
 * control dispatcher, so a screen can follow (or change) what the user asks for.
 */
class PlayerControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val playButton = ImageButton(context)
    private val seekBar = SeekBar(context)
    private val timeView = TextView(context)
    private var player: Player? = null
    private var dispatcher: ControlDispatcher = DefaultControlDispatcher()
    private var showTimeoutMs = 5000
    /**
     * update reposts this while playing, so the bar and time refresh every 200 ms.
     */
    private val updater = Runnable { update() }
    private val hider = Runnable { visibility = GONE }

    private val listener = object : Player.EventListener {
        override fun onPlaybackStateChanged(state: Int) = update()
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = update()
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(playButton)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(timeView)
        playButton.setOnClickListener {
            // Asks for the opposite of isPlaying, so an ended or idle player gets a request to
            // play.
            player?.let { dispatcher.dispatchSetPlayWhenReady(it, !isPlaying(it)) }
            showThenHide()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                val p = player ?: return
                // update also sets progress, which calls back here with fromUser false; only drags
                // seek, within the current window, in milliseconds.
                if (fromUser) dispatcher.dispatchSeekTo(p, p.currentWindowIndex, progress.toLong())
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                // No hiding while a finger is on the bar; letting go schedules it again.
                removeCallbacks(hider)
            }

            override fun onStopTrackingTouch(bar: SeekBar) = showThenHide()
        })
        update()
    }

    fun setPlayer(player: Player?) {
        // The old player's listener is removed first, so it no longer drives update.
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        update()
    }

    /** @param timeoutMs how long the controls stay after a touch; 0 or less keeps them shown */
    fun setShowTimeoutMs(timeoutMs: Int) {
        showTimeoutMs = timeoutMs
        showThenHide()
    }

    fun setControlDispatcher(dispatcher: ControlDispatcher?) {
        this.dispatcher = dispatcher ?: DefaultControlDispatcher()
    }

    private fun isPlaying(p: Player) = p.playWhenReady && p.playbackState != Player.STATE_ENDED && p.playbackState != Player.STATE_IDLE

    private fun showThenHide() {
        visibility = VISIBLE
        removeCallbacks(hider)
        if (showTimeoutMs > 0) postDelayed(hider, showTimeoutMs.toLong())
    }

    private fun update() {
        // Cleared first so several event-driven calls leave at most one pending tick.
        removeCallbacks(updater)
        val p = player
        playButton.setImageResource(if (p != null && isPlaying(p)) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // An unknown duration, zero or less, shows as 0 and leaves the bar with max 0.
        val duration = p?.duration?.takeIf { it > 0 } ?: 0L
        val position = p?.currentPosition ?: 0L
        seekBar.max = duration.toInt()
        seekBar.progress = position.toInt()
        timeView.text = String.format(Locale.US, "%s/%s", format(position), format(duration))
        if (p != null && isPlaying(p)) postDelayed(updater, 200)
    }

    /**
     * Minutes are not wrapped at 60: 125000 ms gives 02:05 and 3725000 ms gives 62:05.
     */
    private fun format(ms: Long) = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pending ticks and hides are dropped so neither runs on a detached view.
        removeCallbacks(updater)
        removeCallbacks(hider)
    }
}
