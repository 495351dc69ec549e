/*
 * Shows the pen's connection state as a toolbar icon and opens the pen status screen when tapped.
 * onCreateActionView builds the icon, wires the click and paints the current state read from the
 * PenManager singleton. After that, the two RxBus subscribers repaint it on the main thread when
 * connect_state or battery_achieved events arrive. The icon must exist before any event is
 * handled, because the lateinit field is set only in onCreateActionView.
 */
package com.zenvavia.aiwriter.menu

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.support.v4.view.ActionProvider
import android.view.View
import android.widget.ImageView
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.clipboard.DisplayUtils
import com.zenvavia.aiwriter.pen.activity.PenStatusActivity
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.constants.PenConnectState
import com.zenvavia.lib.pen.model.BatteryLevelWrapper
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread

class MenuConnectActionProvider(context: Context) : ActionProvider(context) {
    /**
     * Assigned only in onCreateActionView. Any state update before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iconView: ImageView

    /**
     * Connected shows a battery-dependent icon, connecting starts an animation, and every other
     * state shows the disconnected icon.
     */
    private fun setConnectState(connectState: PenConnectState) {
        when (connectState) {
            PenConnectState.CONNECTED -> {
                setPenStateIfLowBattery()
            }

            PenConnectState.CONNECTING -> {
                startConnectingAnimation()
            }

            else -> {
                iconView.setImageResource(R.mipmap.ic_pen_disconnected)
            }
        }
    }

    /**
     * Reads the low-battery flag from PenManager each time instead of taking it from an event.
     */
    private fun setPenStateIfLowBattery() {
        val penManager = PenManager.getInstance()
        if (penManager.isBatteryLow()) {
            iconView.setImageResource(R.mipmap.ic_pen_connected_low_battery)
        } else {
            iconView.setImageResource(R.mipmap.ic_pen_connected)
        }
    }

    private fun startConnectingAnimation() {
        iconView.setImageResource(R.drawable.connecting_pen_animation)
        // The cast assumes the resource loads as an Animatable drawable, such as an animation
        // list. Any other drawable throws ClassCastException.
        val drawable = iconView.drawable
        (drawable as Animatable).start()
    }

    @Subscribe(
        tags = [Tag("battery_achieved")],
        thread =  EventThread.MAIN_THREAD
    )
    /**
     * The event payload is unused; the icon is recomputed from PenManager's own battery flag.
     */
    fun onBatteryAchieved(batteryLevelWrapper: BatteryLevelWrapper) {
        setPenStateIfLowBattery()
    }

    @Subscribe(
        tags = [Tag("connect_state")],
        thread =  EventThread.MAIN_THREAD
    )
    fun onConnectStateChanged(connectState: PenConnectState) {
        setConnectState(connectState)
    }

    override fun onCreateActionView(): View? {
        iconView = ImageView(context)
        iconView.setImageResource(R.mipmap.ic_pen_disconnected)
        // Sets 16 dp of padding on every side, for example 32 px at density 2.0.
        val padding = DisplayUtils.dpToPx(16f).toInt()
        iconView.setPadding(padding, padding, padding, padding)
        iconView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Taps are ignored while a connection attempt is in progress.
                if (PenConnectState.CONNECTING != PenManager.getInstance().connectState) {
                    // Assumes the provider's context is a ContextThemeWrapper wrapping the host
                    // activity; any other context throws ClassCastException here.
                    var activityName = (context as android.view.ContextThemeWrapper)
                        .baseContext.javaClass.name
                    // 1 when opened from the note editor, otherwise 0
                    var paramFrom = 0
                    if (activityName == com.zenvavia.aiwriter.activity.NoteListActivity::class.java.name) {
                    } else if (activityName == com.zenvavia.aiwriter.activity.EditNoteActivity::class.java.name) {
                        paramFrom = 1
                    }
                    val intent = Intent(context, PenStatusActivity::class.java)
                    intent.putExtra("param_from", paramFrom)
                    context.startActivity(intent)
                }
            }
        })
        // Paints the state at creation time, since the bus events only report later changes.
        setConnectState(PenManager.getInstance().connectState)
        return iconView
    }
}
