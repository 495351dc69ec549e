/*
 * Runs a four-step pen pairing screen: step 1 shows an introduction, step 2 shows the scan list,
 * step 3 shows a successful connection and step 4 shows a failure. The next button opens step 2.
 * Picking a pen in the scan fragment calls PenManager.connect and shows a loading dialog. A
 * "connect_state" RxBus event then moves the screen to step 3 or 4 and closes the dialog. In step
 * 3 a dot callback waits for the first pen dot, then opens EditNoteActivity. onDestroy unregisters
 * from the bus, asks PenManager to reconnect the last pen and removes the callback.
 */
package com.zenvavia.aiwriter.pen.activity

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.activity.EditNoteActivity
import com.zenvavia.aiwriter.pen.scan.ScanPenFragment
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.widget.CommDialog
import com.zenvavia.aiwriter.widget.LoadingDialog
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.PenScanner
import com.zenvavia.lib.pen.constants.PenConnectState
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenInfo
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission

/**
 * 连接笔
 *
 */
class ConnectPenActivity : BaseToolbarActivity(), View.OnClickListener,
    ScanPenFragment.PenSelectListener {


    /**
     * Current wizard step, from 1 to 4. Only applyStep writes it, and onBackPressed reads it to
     * choose the step to go back to.
     */
    private var step: Int = 1
    /**
     * One scan fragment instance is created with the activity and reused each time step 2 is
     * shown.
     */
    private val scanFragment = ScanPenFragment.newInstance()
    private var fromSource = 0

    /**
     * Adds the fragment to the back stack under its tag, so a later popBackStack takes it off
     * again; steps 1 and 4 rely on this to remove the scan list.
     */
    private fun addFragment(id: Int, fragment: Fragment, tag: String) {
        val ft = supportFragmentManager.beginTransaction()
        ft.add(id, fragment, tag)
        ft.addToBackStack(tag)
        ft.commit()
    }

    /**
     * Asks for the storage group. In the rationale dialog, refusing finishes the activity and
     * accepting resumes the request through executor.execute.
     */
    private fun checkStoragePermission() {
        AndPermission.with(this).runtime().permission(Permission.Group.STORAGE)
                .rationale { _, data, executor ->
                    PenLogger.error("rationale")
                    CommDialog.Builder().setMessage(getString(R.string.need_storage_authority)).setLeftButton(getString(R.string.need_authority_refuse), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        finish()
                    }).setRightButton(getString(R.string.need_authority_ok), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        executor.execute()
                    }).build().show(supportFragmentManager)
                }
                .onDenied { data ->
                    PenLogger.error("onDenied")
                    // If the user has denied permanently, a dialog offers the system settings
                    // page; otherwise the request is simply asked again.
                    if (AndPermission.hasAlwaysDeniedPermission(this, data)) {
                        CommDialog.Builder().setMessage(getString(R.string.need_storage_authority_real)).setLeftButton(getString(R.string.need_authority_refuse), DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            finish()
                        }).setRightButton(getString(R.string.need_authority_ok2), DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            // When the user comes back from settings, the activity finishes if
                            // storage is still not granted.
                            AndPermission.with(this).runtime().setting().onComeback {
                                if (!AndPermission.hasPermissions(this, Permission.Group.STORAGE))
                                    finish()
                            }.start()
                        }).build().show(supportFragmentManager)
                    } else {
                        // A plain denial calls this method again, so the prompt repeats until
                        // access is granted or permanently denied.
                        checkStoragePermission()
                    }
                }.start()
    }

    /**
     * Pops the top back-stack entry before adding the fragment. Going back from step 3 to step 2
     * therefore replaces the scan fragment instead of stacking a second copy.
     */
    fun showFragment(id: Int, fragment: Fragment, tag: String) {
        supportFragmentManager.popBackStack()
        addFragment(id, fragment, tag)
    }

    // 连接笔列表被点击
    override fun onPenSelected(pen: PenInfo) {
        // A pen with an empty MAC address is ignored: no connection is started and no dialog is
        // shown.
        if (pen.macAddress.isEmpty()) {
            return
        }
        PenManager.getInstance().connect(pen.name, pen.macAddress)
        Log.i("onClick", "clicked :${pen.macAddress}")
        // The loading dialog stays open until onConnectStateChanged dismisses it.
        LoadingDialog.show(this, 0, null)
    }


    /**
     * Back from step 1 finishes the activity. Step 2 goes to 1. Step 3 releases the PenManager,
     * then goes to 2. Step 4 goes straight to 2 so the user can scan again. Any other value is
     * ignored.
     */
    override fun onBackPressed() {
        when (step) {
            1 -> {
                finish()
                return
            }
            2 -> step -= 1
            3 -> {
                PenManager.getInstance().release()
                step -= 1
            }
            4 -> step -= 2
            else -> return
        }
        // fromNext is false here, so returning to step 2 goes through showFragment.
        applyStep(step, false)
    }

    /**
     * Stores the step first, then sets view visibility, hint texts and the progress bar (33, 66,
     * then 100 for both outcomes). Each branch sets every view its screen depends on.
     */
    private fun applyStep(step: Int, fromNext: Boolean) {
        this.step = step
        when (step) {
            1 -> {
                findViewById<LinearLayout>(R.id.ll_connect)!!.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_connect)!!.visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_connect_status)!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connect_pen_introduce_layout)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.connect_failed_layout)!!.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_pen_connect)!!.visibility = View.GONE

                findViewById<TextView>(R.id.tv_hint)!!.text = getText(R.string.label_connect_pen_hint_1)
                findViewById<TextView>(R.id.tv_hint)!!.setTextColor(ContextCompat.getColor(this, R.color.connect_pen_hint))
                findViewById<TextView>(R.id.tv_sub_hint)!!.text = getText(R.string.label_connect_pen_sub_hint_1)
                findViewById<RelativeLayout>(R.id.ll_blue)!!.visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress_bar)!!.progress = 33

                // Removes the scan fragment when the wizard returns to the introduction.
                supportFragmentManager.popBackStack()
            }
            2 -> {
                findViewById<LinearLayout>(R.id.ll_connect)!!.visibility = View.GONE
                findViewById<ImageView>(R.id.iv_connect)!!.visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_connect_status)!!.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.fragment_container)!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connect_pen_introduce_layout)!!.visibility = View.GONE
                findViewById<View>(R.id.connect_failed_layout)!!.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_pen_connect)!!.visibility = View.GONE

                // A forward move (the next button) adds the fragment. A move back pops the current
                // entry first.
                if (fromNext)
                    addFragment(R.id.fragment_container, scanFragment, "scan")
                else
                    showFragment(R.id.fragment_container, scanFragment, "scan")
                findViewById<TextView>(R.id.tv_hint)!!.text = getText(R.string.label_connect_pen_hint_2)
                findViewById<TextView>(R.id.tv_hint)!!.setTextColor(ContextCompat.getColor(this, R.color.connect_pen_hint))
                findViewById<TextView>(R.id.tv_sub_hint)!!.text = getText(R.string.label_connect_pen_sub_hint_2)
                findViewById<RelativeLayout>(R.id.ll_blue)!!.visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress_bar)!!.progress = 66
            }
            3 -> {
                findViewById<View>(R.id.connect_failed_layout)!!.visibility = View.GONE
                findViewById<FrameLayout>(R.id.fragment_container)!!.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.ll_pen_connect)!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_connect)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_connect)!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_connect_status)!!.visibility = View.GONE
                // The !! assumes PenManager already holds penInfo when CONNECTED arrives; if it is
                // null, this line throws.
                findViewById<TextView>(R.id.tv_pen_name)!!.text = PenManager.getInstance().penInfo!!.name
                findViewById<TextView>(R.id.tv_mac_address)!!.text = PenManager.getInstance().penInfo!!.macAddress

                findViewById<TextView>(R.id.tv_hint)!!.text = getText(R.string.label_connect_pen_hint_3)
                findViewById<TextView>(R.id.tv_connect)!!.text = getText(R.string.label_connect_pen_hint_3_icon)
                findViewById<ImageView>(R.id.iv_connect)!!.setBackgroundResource(R.drawable.connection_success)
                findViewById<TextView>(R.id.tv_hint)!!.setTextColor(ContextCompat.getColor(this, R.color.connect_pen_success_hint))
                findViewById<TextView>(R.id.tv_sub_hint)!!.text = getText(R.string.label_connect_pen_sub_hint_3)
                findViewById<RelativeLayout>(R.id.ll_blue)!!.visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress_bar)!!.progress = 100
                // The guard stops the same callback from being registered twice when step 3 is
                // applied again.
                if (!listening) {
                    PenManager.getInstance().setDotCallback(dotUnitCallback)
                    listening = true
                }
            }
            4 -> {
                // Pops the scan fragment off the back stack before showing the failure views and
                // the reconnect layout.
                supportFragmentManager.popBackStack()
                findViewById<ImageView>(R.id.iv_connect)!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_connect_status)!!.visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_connect)!!.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_hint)!!.text = getText(R.string.label_connect_pen_hint_4)
                findViewById<TextView>(R.id.tv_connect)!!.text = getText(R.string.label_connect_pen_hint_4_icon)
                findViewById<ImageView>(R.id.iv_connect)!!.setBackgroundResource(R.drawable.connection_fails)
                findViewById<TextView>(R.id.tv_hint)!!.setTextColor(ContextCompat.getColor(this, R.color.connect_pen_failed_hint))
                findViewById<TextView>(R.id.tv_sub_hint)!!.text = getText(R.string.label_connect_pen_sub_hint_4)
                findViewById<RelativeLayout>(R.id.ll_blue)!!.visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress_bar)!!.progress = 100
                findViewById<View>(R.id.connect_failed_layout)!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connect_pen_introduce_layout)!!.visibility = View.GONE
            }
        }
    }

    /**
     * Shows a toast when the device has no Bluetooth adapter. Does nothing if Bluetooth is already
     * on. Otherwise turns the adapter on directly with enable().
     */
    fun enableBluetooth() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            ToastHelper.showMidToast(application, getString(R.string.not_support_bluetooth))
        } else {
            if (adapter.isEnabled)
                return
            adapter.enable()
        }
    }

    /**
     * True only while dotUnitCallback is registered with PenManager, so removal in onDestroy
     * happens only after a registration.
     */
    private var listening = false
    /**
     * The first dot is handed back to PenManager's queue before the editor opens. The activity
     * then finishes, and true is returned to PenManager.
     */
    private val dotUnitCallback = { dot: DotUnit ->
        PenManager.getInstance().enqueueDot(dot)
        startActivity(Intent(this, EditNoteActivity::class.java))
        finish()
        true
    }

    /**
     * btn_next starts step 2 as a forward move. btn_pen_connect posts "close_pen_status" on the
     * bus before finishing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.zenvavia.aiwriter.R.id.btn_next -> {
                applyStep(2, true)
            }
            R.id.btn_pen_connect -> {
                RxBus.get().post("close_pen_status")
                finish()
            }
        }
    }

    /**
     * RxBus calls this on the main thread for events tagged "connect_state". CONNECTED stops
     * scanning and shows step 3, and CONNECT_FAILED shows step 4. Any other state leaves the step
     * unchanged.
     */
    @Suppress("unused")
    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("connect_state")])
    fun onConnectStateChanged(connectState: PenConnectState) {
        PenLogger.debug("connectState=$connectState")
        when (connectState) {
            PenConnectState.CONNECTED -> {
                PenScanner.getInstance().stopScan()
                val step: Int = 3
                applyStep(step, true)
            }
            PenConnectState.CONNECT_FAILED -> {
                val step: Int = 4
                applyStep(step, true)
            }
        }
        // Runs for every state, so the dialog opened in onPenSelected closes whatever the result.
        LoadingDialog.dismiss()
    }

    /**
     * The step field starts at 1 and applyStep is not called here, so the layout's own initial
     * visibility is the step-1 screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_pen)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        val actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
        }
        // Registers before any connection can start, so "connect_state" events reach
        // onConnectStateChanged.
        RxBus.get().register(this)
        // The toolbar's navigation button uses the same step logic as the system back button.
        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
            onBackPressed()
        }
        fromSource = intent.getIntExtra("param_from", 0)
        // Reconnect from the failure screen goes back to step 1. The scan fragment was already
        // popped by step 4, and step 1 pops the back stack again.
        findViewById<TextView>(R.id.btn_reconnect)!!.setOnClickListener {
            applyStep(1, false)
        }
        checkStoragePermission()
        // The BLE service is stopped while this screen is open; onDestroy later calls
        // reconnectLastPen.
        PenManager.getInstance().stopBleService()
        enableBluetooth()
        findViewById<Button>(com.zenvavia.aiwriter.R.id.btn_next)!!.setOnClickListener(this)
        findViewById<Button>(R.id.btn_pen_connect)!!.setOnClickListener(this)
    }

    /**
     * Unregisters from the bus, asks PenManager to reconnect the last pen, then removes the dot
     * callback only if step 3 registered it.
     */
    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
        PenManager.getInstance().reconnectLastPen()
        if (listening) {
            PenManager.getInstance().removeDotCallback(dotUnitCallback)
            listening = false
        }
    }

}
