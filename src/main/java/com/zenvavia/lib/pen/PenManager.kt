/*
 * Keeps one shared pen connection and turns its events into app-wide notifications. connect
 * configures the TQL connection with a PenInfo and routes its callbacks to the inner
 * PenEventListener. That listener posts connection state and battery on RxBus and runs the
 * registered callbacks on the UI thread. Once connected, it saves the MAC address and starts a
 * battery-reading heartbeat. On disconnect, it drops the connection, stops the heartbeat and scans
 * for the saved address to reconnect. init has to run first, because it supplies the application
 * that the lateinit applicationRef, the preferences and the scanner use.
 */
package com.zenvavia.lib.pen

import android.app.Application
import com.zenvavia.lib.pen.callback.PenCallback
import com.zenvavia.lib.pen.callback.PenListener
import com.zenvavia.lib.pen.cache.PenDotCacheHelper
import com.zenvavia.lib.pen.cache.PrefsHelper
import com.zenvavia.lib.pen.connection.PenConnection
import com.zenvavia.lib.pen.connection.TqlPenConnection
import com.zenvavia.lib.pen.constants.PenConnectState
import com.zenvavia.lib.pen.constants.PenType
import com.zenvavia.lib.pen.model.BatteryLevelWrapper
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenInfo
import com.hwangjr.rxbus.RxBus
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PenManager {
    companion object {
        val TAG = PenManager::class.java.simpleName
        val INSTANCE: PenManager = PenManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }

    var batteryLevelCallback: ((batteryLevel: Int) -> Unit)? = null
    var penListener: PenListener? = null
    private var penEventCallback: ((state: PenConnectState) -> Unit)? = null

    private lateinit var applicationRef: WeakReference<Application>
    private var pen: PenConnection? = null
    private var dotCallback: ((dot: DotUnit) -> Boolean)? = null

    private val penEventListener = PenEventListener()
    private val executor = Executors.newScheduledThreadPool(2)
    private val dotQueue = LinkedBlockingQueue<DotUnit>()
    private var heartbeatFuture: ScheduledFuture<*>? = null


    val penInfo: PenInfo?
        get() = pen?.penInfo

    /**
     * Answers DISCONNECTED without asking the pen when there is no connection, no PenInfo, or the
     * connection's own state is already DISCONNECTED; only otherwise does it query the live state.
     */
    val connectState: PenConnectState
        get() {
            val p = pen
            return when {
                (p == null) -> PenConnectState.DISCONNECTED
                (p.penInfo == null) -> PenConnectState.DISCONNECTED
                (p.connectState == PenConnectState.DISCONNECTED) -> PenConnectState.DISCONNECTED
                else -> p.queryConnectState()
            }
        }

    val lastConnectedAddress: String?
        get() = PrefsHelper.getString("key_last_connected_pen_address")

    fun init(application: Application) {
        applicationRef = WeakReference(application)
        TqlPenConnection.instance.init(application)

        PrefsHelper.init(application)
        //PenScanner initialize
        PenScanner.getInstance().init(application)
    }

    /**
     * The first ping comes 10,000 ms after scheduling, then one every delay ms; with the 5 s wait
     * after CONNECTED, the first battery read comes about 15 s after connecting, then every 60 s.
     */
    private fun startHeartbeat(delay:Long){
        heartbeatFuture = executor.scheduleAtFixedRate(::pingPen, 10_000, delay, TimeUnit.MILLISECONDS)
    }
    private fun pingPen(){
        pen?.readBattery()
    }
    private fun cancelHeartbeat(){
        // Passing true interrupts a ping that is already running.
        heartbeatFuture?.cancel(true)
    }

    /**
     * 入队一个点位数据
     * */
    fun enqueueDot(dot: DotUnit) {
        // With its default capacity the queue is effectively unbounded, so dots pile up until
        // drainCachedDots takes them.
        dotQueue.offer(dot)
    }

    /**
     * save last connected pen mac address
     * */
    fun saveLastConnectedAddress(address: String) {
        PrefsHelper.putString("key_last_connected_pen_address", address)
    }

    /**
     * connect pen with the given info
     * */
    fun connect(name: String?, mac: String): Boolean {
        // The type is fixed, so the else branch below is never taken and every connection is a TQL
        // one.
        val type = PenType.TQL_T111
        val info = PenInfo(name, mac, type)
        return when (type) {
            PenType.TQL_T111 -> {
                pen = TqlPenConnection.instance
                if (pen == null) return false
                val p = pen!!
                p.penInfo = info
                p.callback = penEventListener
                // connect starts the connection unless the pen is already connected, and returns
                // whether a connection was started.
                p.connect()
            }
            else -> false
        }
    }

    fun setDotCallback(penCallback: (dot: DotUnit) -> Boolean) {
        this.dotCallback = penCallback
    }

    /**
     * Hears each change of the pen's connection, on the main thread.
     */
    fun setPenEventCallback(callback: ((state: PenConnectState) -> Unit)?) {
        penEventCallback = callback
    }

    fun isConnected(): Boolean = connectState == PenConnectState.CONNECTED

    fun hasCachedDots(): Boolean = dotQueue.isNotEmpty()

    fun removeDotCallback(penCallback: (dot: DotUnit) -> Boolean) {
        // Clears the callback only when the same function object is passed; a different lambda
        // with the same body leaves it set.
        if (this.dotCallback == penCallback)
            this.dotCallback = null
    }

    fun drainCachedDots(cachedDotCallback: (dot: DotUnit) -> Unit) {
        while (true) {
            // poll returns null once the queue is empty, and break then ends the loop; dots
            // enqueued during the drain are delivered too.
            cachedDotCallback(dotQueue.poll() ?: break)
        }
    }

    fun release() {
        pen?.disconnect()
    }

    /**
     * reconnect last connected pen
     * */
    fun reconnectLastPen() {
        // Avoids a second scan while a connection exists or is being made; connectState may query
        // the pen once for each comparison.
        if ((connectState == PenConnectState.CONNECTED) || (connectState == PenConnectState.CONNECTING))
            return
        lastConnectedAddress?.let {
            // Scans only when a non-empty address was saved; scanCallback connects when a matching
            // pen is found.
            if (it.isNotEmpty()) PenScanner.getInstance().startScan(scanCallback)
        }
    }

    private val scanCallback = object : PenScanner.ScanCallback {

        override fun onPenFound(pen: PenInfo) {
            if (pen.macAddress == lastConnectedAddress) {
                INSTANCE.connect(pen.name, pen.macAddress)
            }
        }

        // A timeout ends the attempt without retrying.
        override fun onScanTimeout() {
        }
    }

    fun stopBleService() {
        PenScanner.getInstance().stopScan()
    }

    /**
     * check pen is under low battery
     *
     * @return true is low battery
     * */
    fun isBatteryLow(): Boolean {
        val batteryLevel = penInfo?.batteryLevel ?: 0
        // A level of 0 (also used when penInfo is null) counts as unknown, not low: 20 gives true,
        // 21 gives false.
        return if (batteryLevel == 0) false else batteryLevel <= 20
    }

    fun startDataSync() {
        pen?.startOfflineTransfer()
    }

    fun stopDataSync() {
        pen?.finishOfflineTransfer()
    }

    inner class PenEventListener : PenCallback {
        override fun onBatteryLevel(batteryLevel: Int) {
            PenLogger.error(TAG,"batteryLevel -> $batteryLevel")
            // 能量变化
            RxBus.get().post("battery_achieved", BatteryLevelWrapper(batteryLevel))

            // 回调，在主UI线程中执行
            launch(UI) {
                batteryLevelCallback?.invoke(batteryLevel)
            }
        }

        override fun onConnectStateChanged(state: PenConnectState) {
            PenLogger.error(state.toString())
            RxBus.get().post("connect_state", state)
            launch(UI) {
                penEventCallback?.invoke(state)
            }
            // Read before the failure branches set pen to null, so the log can still name the pen.
            val pName = pen?.penInfo?.macAddress

            val errText = when (state) {
                PenConnectState.CONNECTING -> "connecting to $pName"
                // Returns before the log below; the heartbeat starts on a background coroutine 5 s
                // later, and only when the address is known.
                PenConnectState.CONNECTED -> {
                    if (pName != null) {
                        stopBleService()
                        saveLastConnectedAddress(pName)
                        launch {
                            delay(5000)
                            startHeartbeat(60000L)
                        }
                    }
                    return
                }
                PenConnectState.CONNECT_FAILED -> {
                    // Clearing pen makes connectState report DISCONNECTED from now on.
                    pen = null
                    "connect failed."
                }
                PenConnectState.DISCONNECTED -> {
                    // Besides clearing pen and the heartbeat, this starts the scan that reconnects
                    // to the saved address.
                    pen = null
                    PenLogger.error("$pName disconnected.")
                    cancelHeartbeat()
                    reconnectLastPen()
                    return
                }
                else -> return
            }
            PenLogger.error(errText)
        }

        override fun onDot(dot: DotUnit) {
            when {
                // A negative force marks the dot as unusable, so the UI gets a toast and no
                // callback is called.
                dot.force < 0 -> launch(UI) {
                    applicationRef.get()?.run {
                        showToast("type is null")
                    }
                }
                else -> launch(UI) {
                    // The dot is cached only when a callback is set and returns true; with no
                    // callback the result is null and nothing is cached.
                    if (true == dotCallback?.invoke(dot)) PenDotCacheHelper.onDot(dot)
                }
            }
        }

        // 从pen获取到离线点的数量
        override fun onOfflineDataCount(count: Int) {
            PenLogger.info(TAG,"onOfflineDataCount -> $count")
            launch(UI) {
                penListener?.onOfflineDataCount(count)
            }
        }

        // 接收离线数据
        override fun onOfflineDot(dot: DotUnit) {
            // Offline dots are always cached, before the listener hears of them.
            PenDotCacheHelper.onDot(dot)
            PenLogger.info(TAG,"onOfflineDataReceive -> $dot")
            launch(UI) {
                penListener?.onOfflineDataReceive(dot)
            }
        }

        // 离线数据拉取进度
        override fun onOfflineProgress(progress: Int) {
            PenLogger.info(TAG,"onOfflineDataReceiveProgress -> $progress")
            // Progress is forwarded as received, on the UI thread.
            launch(UI) {
                penListener?.onOfflineDataReceiveProgress(progress)
            }
        }
    }

}
