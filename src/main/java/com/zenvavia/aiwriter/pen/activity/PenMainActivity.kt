/*
 * Hosts a drawing screen that feeds live pen dots from PenManager into stroke_view, with buttons
 * for connecting, caching, switching between stroke and eraser, replay and a sample dialog.
 * onCreate initializes the pen cache, attaches the handlers, then registers dotListener; onDestroy
 * removes that same listener. The caching and editMode fields hold the toggle state that each tap
 * flips, and each button label is updated at the same time to name the action the next tap will
 * take.
 */
package com.zenvavia.aiwriter.pen.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.room.PenDaoUtils
import com.zenvavia.aiwriter.widget.CommDialog
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.ui.view.StrokeView
import kotlinx.android.synthetic.main.activity_pen_main.*

class PenMainActivity : BaseToolbarActivity() {
    // Kept as a field so the same function object passed to setDotCallback can later be passed to
    // removeDotCallback; each incoming dot is added to stroke_view and the callback reports true.
    private val dotListener: (DotUnit) -> Boolean = {
        findViewById<StrokeView>(R.id.stroke_view)!!.addDot(it)
        true
    }
    // True while a cache load is active; decides whether the cache button starts or stops it.
    var caching = false
    // Current StrokeView mode, pushed into the view on every draw-type tap.
    var editMode: StrokeView.EditMode = StrokeView.EditMode.STROKE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pen_main)

        PenCacheManager.getInstance().init(this, "10001")

        //连接Pen
        btn_connect.setOnClickListener {
            // Called before either branch, so every tap first releases whatever PenManager
            // currently holds.
            PenManager.getInstance().release()

            val lastConnectedAddress = PenManager.getInstance().lastConnectedAddress
            // With no remembered address the user must pick a pen; otherwise the stored address is
            // reused together with the name PenDaoUtils returns for it.
            if (lastConnectedAddress.isNullOrEmpty()) {
                startActivity(Intent(this@PenMainActivity, ConnectPenActivity::class.java))
            } else {
                //根据上次连接，自动连接NPEN
                PenManager.getInstance()
                    .connect(
                        PenDaoUtils.getPenName(this@PenMainActivity,"",lastConnectedAddress!!),
                        lastConnectedAddress)
            }
        }

        //重置Pen
        btn_connect.setOnLongClickListener {
            startActivity(Intent(this@PenMainActivity, ConnectPenActivity::class.java))
            // Returning true consumes the long press so the short-click reconnect does not also
            // run.
            true
        }

        btn_cache.setOnClickListener {
            if (caching) {
                //结束缓存
                findViewById<StrokeView>(R.id.stroke_view)!!.stopCache()
                findViewById<Button>(R.id.btn_cache)!!.text = "start cache"
                caching = false

            } else {
                //加载缓存
                findViewById<StrokeView>(R.id.stroke_view)!!.loadCacheWithCallback("0616")
                // The label now names the stop action, matching caching = true below.
                findViewById<Button>(R.id.btn_cache)!!.text = "end cache"
                caching = true
            }

        }

        btn_draw_type.setOnClickListener {
            if (editMode == StrokeView.EditMode.STROKE) {
                editMode = StrokeView.EditMode.ERASER
                // The label shows the mode a further tap would switch to, not the current one.
                findViewById<Button>(R.id.btn_draw_type)!!.text = "stroke"
            } else {
                editMode = StrokeView.EditMode.STROKE
                findViewById<Button>(R.id.btn_draw_type)!!.text = "eraser"
            }
            findViewById<StrokeView>(R.id.stroke_view)!!.setEditMode(editMode)
        }

        btn_replay.setOnClickListener {
            startActivity(Intent(this@PenMainActivity, ReplayActivity::class.java))
        }

        sb_eraser_width.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is scaled by 60/100, so progress 50 sets a radius of 30F and progress
                // 100 sets 60F.
                findViewById<StrokeView>(R.id.stroke_view)!!.setEraserRadius(
                    progress * 60F / 100)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        // Registered last in onCreate; from here until onDestroy every dot PenManager delivers
        // reaches stroke_view through dotListener.
        PenManager.getInstance().setDotCallback(dotListener)

        // Both dialog buttons only dismiss it.
        btn_test.setOnClickListener({
            var builder = CommDialog.Builder()
            builder.setMessage(getString(R.string.dialog_content))
                .setLeftButton(
                    getString(R.string.btn_left_text_cancel),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .setRightButton(
                    getString(R.string.btn_right_text_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            var dialog = builder.build()
            dialog.show(supportFragmentManager)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same dotListener instance, so the registration made in onCreate is the one
        // removed.
        PenManager.getInstance().removeDotCallback(dotListener)
    }
}
