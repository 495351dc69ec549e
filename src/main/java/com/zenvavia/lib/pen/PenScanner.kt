/*
 * Runs BLE discovery for pens through one shared singleton that wraps the PenCommAgent SDK. init
 * must be called first to store the Application and the SDK. startScan then registers a
 * Bluetooth-state receiver, checks for support, starts scanning and can schedule a timeout on the
 * main-thread handler. Each device the SDK reports becomes a PenInfo that is handed to the current
 * ScanCallback. stopScan removes the receiver, the callback and any pending timeout, and the
 * receiver restarts scanning whenever the adapter reports ON, which finishes a scan that first had
 * to switch Bluetooth on.
 */
package com.zenvavia.lib.pen

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.zenvavia.lib.pen.constants.PenType
import com.zenvavia.lib.pen.model.PenInfo
import com.midera.tqlpencomm.LeScanner
import com.midera.tqlpencomm.PenCommAgent
import com.midera.tqlpencomm.PenError

class PenScanner {
    companion object {
        private val tag = PenScanner::class.java.simpleName

        //单例
        private val instance = PenScanner()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     *  扫描回调
     */
    private val scanListener = object : LeScanner.ScanCallback {
        // Each device that passes isTargetDevice becomes a PenInfo with a name built from its
        // address and PenType.UNKNOWN. callback is read at delivery time, so results that arrive
        // after stopScan are dropped.
        override fun onDeviceFound(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            if (device != null) {
                if (device.isTargetDevice()) {
                    PenLogger.info(tag, "pen found -> $device")
                    val p = PenInfo(formatDeviceName(device.address), device.address, PenType.UNKNOWN)
                    callback?.onPenFound(p)
                }
            }
        }

        override fun onScanFailed(error: PenError?) {
        }
    }

    /**
     * 蓝牙广播
     */
    private val stateReceiver = object : BroadcastReceiver() {
        // Only STATE_ON acts: it restarts scanning and returns before the shared log call. OFF and
        // the transitional states are only logged, and any other value returns without a log.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF
                )
                PenLogger.debug(
                    tag, when (state) {
                        BluetoothAdapter.STATE_OFF -> "Bluetooth state -> OFF"
                        BluetoothAdapter.STATE_TURNING_ON -> "Bluetooth state -> TURNING_ON"
                        BluetoothAdapter.STATE_ON -> {
                            PenLogger.debug(tag, "Bluetooth state -> ON")
                            startScanInternal()
                            return
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> "Bluetooth state -> TURNING_OFF"
                        else -> return
                    }
                )
            }
        }
    }

    /**
     * A main-looper handler whose only queued work is the scan timeout, so clearing all of its
     * callbacks cancels that timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var application: Application? = null
    private var callback: ScanCallback? = null
    private var penSdk: PenCommAgent? = null

    interface ScanCallback {
        fun onPenFound(p: PenInfo)
        fun onScanTimeout()
    }

    /**
     * Returns the cached adapter if there is one; otherwise it looks the adapter up from the
     * context without caching it. With neither, it returns null and the internal scan calls do
     * nothing.
     */
    private fun getBluetoothAdapter(context: Context?): BluetoothAdapter? {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter
        }
        if (context != null) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                val bluetoothManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                bluetoothManager.adapter
            } else {
                BluetoothAdapter.getDefaultAdapter()
            }
        }
        return null
    }

    /**
     * Keeps the last five characters of the address and drops the colons, e.g. "AA:BB:CC:DD:EE:FF"
     * -> "EE:FF" -> "AIWrite-EEFF".
     */
    private fun formatDeviceName(address: String): String {
        var s = address
        if (s.length > 5) {
            s = s.substring(s.length - 5, s.length)
        }
        return "AIWrite-" + s.replace(":", "")
    }

    fun BluetoothDevice.isTargetDevice(): Boolean {

        return true
    }

    private fun startScanInternal() {
        val adapter = getBluetoothAdapter(application)
        if (adapter != null) {
            // Turning the adapter on is asynchronous, so scanning is left to the receiver's
            // STATE_ON branch instead of starting here.
            if (!adapter.isEnabled) {
                PenLogger.error(tag, "bluetooth is closed.starting...")
                adapter.enable()
                return
            }
            penSdk?.startScan(0, scanListener)
        }
    }

    private fun stopScanInternal() {
        val adapter = getBluetoothAdapter(application)
        if (adapter != null && adapter.isEnabled) penSdk?.stopScan()
    }

    fun stopScan() {
        PenLogger.error(tag, "stop scan")
        // A null callback means no scan is active, which makes repeated calls do nothing.
        if (callback == null) return
        stopScanInternal()
        try {
            // Unregistering throws if the receiver is not registered, so the exception is
            // swallowed.
            application?.unregisterReceiver(stateReceiver)
        } catch (ignored: Exception) {
        }
        callback = null
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * 初始化
     */
    fun init(application: Application) {
        this.application = application
        penSdk = PenCommAgent.getInstance(application)
    }

    fun startScan(scanPenCallBack: ScanCallback, timeout: Int = 0): Boolean {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        application?.registerReceiver(stateReceiver, intentFilter)
        PenLogger.error(tag, "start scan")
        handler.removeCallbacksAndMessages(null)
        this.callback = scanPenCallBack
        // A null SDK, because init was not called, yields -1, which returns false without a toast.
        var result = penSdk?.checkBluetooth() ?: -1
        if (result != -1) {
            var errorMessage: String? = null

            when (result) {
                // 30001 and 30002 show the unsupported-Bluetooth and unsupported-BLE messages; any
                // other code starts the scan.
                30001 -> errorMessage = "该设备不支持蓝牙"
                30002 -> errorMessage = "该设备不支持BLE"
                else -> {
                    startScanInternal()
                    if (timeout > 0) {
                        // timeout is in seconds: 10 becomes a 10000 ms delay, after which the
                        // caller is notified and the scan is stopped.
                        handler.postDelayed({
                            PenLogger.error(tag,"scan timeout.")
                            scanPenCallBack.onScanTimeout()
                            stopScan()
                        }, timeout * 1000L)
                    }
                    return true
                }
            }
            Toast.makeText(application, errorMessage, Toast.LENGTH_SHORT).show()
        }
        return false
    }
}
