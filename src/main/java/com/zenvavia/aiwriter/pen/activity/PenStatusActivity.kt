/*
 * Shows whether a pen is connected and, if so, its name, MAC address and battery level, with
 * routes to ConnectPenActivity for connecting or switching pens. The panels are rebuilt from
 * PenManager's penInfo on every onResume. RxBus events delivered between registration in onCreate
 * and unregistration in onDestroy update the battery reading or close the screen. The param_from
 * extra received here is passed unchanged to ConnectPenActivity.
 */
package com.zenvavia.aiwriter.pen.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.model.BatteryLevelWrapper
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import kotlinx.android.synthetic.main.activity_pen_status.*

class PenStatusActivity : BaseToolbarActivity() {
    // Value of the launching intent's param_from extra, 0 if absent; forwarded to
    // ConnectPenActivity.
    private var paramFrom = 0

    @SuppressLint("SetTextI18n")
    private fun showBatteryLevel(batteryLevel: Int) {
        // A level of 0 shows the spinner and hides the text while keeping its space; any other
        // value, e.g. 85, is shown as "85%".
        if(batteryLevel == 0){
            progress_bar.visibility = View.VISIBLE
            tv_battery_level.visibility= View.INVISIBLE
        }else{
            progress_bar.visibility = View.GONE
            tv_battery_level.visibility= View.VISIBLE
            tv_battery_level.text = batteryLevel.toString() + "%"
        }

    }

    @SuppressLint("SetTextI18n")
    private fun refreshPenStatus() {
        val penInfo = PenManager.getInstance().penInfo
        // With no penInfo only the not-connected panel is visible, and tapping it opens the
        // connect screen.
        if (penInfo == null) {
            ll_pen_notconnect.visibility = View.VISIBLE
            ll_pen_isconnect.visibility = View.GONE
            rl_connect_pen.setOnClickListener{
                val intent = Intent(this, ConnectPenActivity::class.java)
                intent.putExtra("param_from", paramFrom)
                startActivity(intent)
                // Both routes to ConnectPenActivity finish this activity after starting it.
                finish()
            }
        } else {
            ll_pen_notconnect.visibility = View.GONE
            ll_pen_isconnect.visibility = View.VISIBLE

            tv_pen_status.text = getString(R.string.label_pen_status_connected)
            pen_status_layout.visibility = View.VISIBLE
            btn_change_pen.visibility = View.VISIBLE
            tv_name.text = penInfo.name
            tv_mac_address.text = penInfo.macAddress
            showBatteryLevel(penInfo.batteryLevel)

            btn_change_pen.setOnClickListener {
                // The current pen is released before the connect screen opens.
                PenManager.getInstance().release()
                val intent = Intent(this, ConnectPenActivity::class.java)
                intent.putExtra("param_from", paramFrom)
                startActivity(intent)
                finish()
            }
        }

    }
    // Receives String events on the default tag; only "close_pen_status" closes the screen, and
    // other strings are ignored.
    @Subscribe
    fun closePage(event:String) {
        if("close_pen_status" == event){
            finish()
        }
    }

    // Delivered on the main thread, so the views can be changed directly when a battery reading
    // arrives after the last refresh.
    @Subscribe(tags = [Tag("battery_achieved")], thread = EventThread.MAIN_THREAD)
    fun onBatteryAchieved(batteryLevelWrapper: BatteryLevelWrapper) {
        showBatteryLevel(batteryLevelWrapper.batteryLevel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pen_status)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        paramFrom = intent.getIntExtra("param_from", 0)
        RxBus.get().register(this)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no events reach these subscribers once teardown
        // begins.
        RxBus.get().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on each resume so the panels match PenManager's state every time the screen
        // comes to the front.
        refreshPenStatus()
    }
}
