/*
 * Bridges a pen SDK agent to the PenConnection base class. init registers this shared instance as
 * the agent's signal listener. Commands go straight to the agent, while the agent's callbacks
 * update connectState and penInfo and are forwarded to callback. Live and offline dots both pass
 * through handleDot, which converts coordinates, tracks the current page and book, and emits
 * DotUnit objects through sendDot. init must run before any other method, because penCommAgent is
 * lateinit.
 */
package com.zenvavia.lib.pen.connection

import android.app.Application
import android.util.Log
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.constants.PenConnectState
import com.zenvavia.lib.pen.model.DotUnit
import com.midera.tqlpencomm.Dot
import com.midera.tqlpencomm.PenCommAgent
import com.midera.tqlpencomm.PenStatus
import com.midera.tqlpencomm.listener.PenSignalListener
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class TqlPenConnection: PenConnection(), PenSignalListener {
    companion object {
        /**
         * Single shared instance, so the page-tracking fields below are shared by every live and
         * offline dot it receives.
         */
        val instance: TqlPenConnection = TqlPenConnection()
    }

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    private lateinit var penCommAgent: PenCommAgent

    fun init(application: Application) {
        penCommAgent = PenCommAgent.getInstance(application)
        penCommAgent.setPenSignalListener(this)
        penCommAgent.setXYDataFormat(1)
    }

    /**
     * pageId and bookId hold the page of the stroke in progress. They are reset on PEN_DOWN and on
     * page changes; lastX and lastY keep the last emitted converted point for the synthetic
     * PEN_UP.
     */
    private var pageId = 0
    private var bookId = 0
    private var lastX = 0f
    private var lastY = 0f



    override fun connect(): Boolean {
        // An address the agent already reports as connected returns false and leaves state
        // untouched. Otherwise the agent's result is returned and CONNECTING or CONNECT_FAILED is
        // published; CONNECTED comes later through onConnected.
        return if (penCommAgent.isConnected(penInfo?.macAddress)) {
            false
        } else {
            penCommAgent.connect(penInfo?.macAddress).apply {
                connectState = if (this) PenConnectState.CONNECTING else PenConnectState.CONNECT_FAILED
                notifyConnectState()
            }
        }
    }

    override fun disconnect() {
        penCommAgent.disconnect(penInfo?.macAddress)
    }

    override fun queryConnectState(): PenConnectState {
        // Cached value last set by connect, onConnected or onConnectFailed, not queried from the
        // agent.
        return connectState
    }

    override fun startOfflineTransfer() {
        penCommAgent.setOfflineTransfer(true)
    }

    override fun finishOfflineTransfer() {
        penCommAgent.finishOfflineUpload()
    }

    override fun readBattery() {
        penCommAgent.readPenBattery()
    }

    override fun onReceivePenBattery(level: Byte, flag: Boolean?) {
        PenLogger.info("onReceivePenBattery : $level-> $level")

        // The level is stored on penInfo first, then the stored value is reported.
        penInfo?.batteryLevel = level.toInt()

        callback?.onBatteryLevel(penInfo?.batteryLevel!!)
    }

    override fun onReceivePenStatus(status: PenStatus?) {
        PenLogger.info("onReceivePenAllStatus : $status-> $status")
        if (status != null) {
            penInfo?.batteryLevel = status.battery

            callback?.onBatteryLevel(penInfo?.batteryLevel!!)
        }
    }

    override fun onOfflineUploadRequestStatus(flag: Boolean) {
        PenLogger.error("onStartOfflineDownload -> $flag")
    }

    override fun onOfflineTransferEnd(flag: Boolean) {
        PenLogger.error("onFinishedOfflineDownload -> $flag")
        // Only a successful end reports 100 progress; a failed end is only logged.
        if (flag) {
            callback?.onOfflineProgress(100)
        }
    }

    override fun onOfflineDataProgress(progress: Int) {
        PenLogger.error("onReceiveOfflineProgress -> $progress")

        callback?.onOfflineProgress(progress)
    }

    override fun onReceiveOfflineDataCount(count: Int) {
        PenLogger.error("onOfflineDataList -> $count")

        callback?.onOfflineDataCount(count)
    }

    override fun onReceiveDot(dot: Dot?) {
        // Null dots are dropped; non-null ones take the live path with isOffline false.
        if (dot != null) {
            handleDot(dot)
        }
    }

    /**
     * The force is widened to Float, and isOffline alone decides between the offline and live
     * callbacks.
     */
    private fun sendDot(timestamp:Long,pageId:Int, bookId:Int,x:Int, y:Int, force:Int, type: Dot.DotType, isOffline: Boolean){
        val dotUnit = DotUnit()
        dotUnit.timestamp = timestamp
        dotUnit.pageId = pageId
        dotUnit.bookId = bookId
        dotUnit.x = x
        dotUnit.y = y
        dotUnit.force = force.toFloat()
        dotUnit.type = type
        if (isOffline) {
            callback?.onOfflineDot(dotUnit)
        } else {
            callback?.onDot(dotUnit)
        }
    }

    /**
     * Serialises live and offline dots, which read and write the same pageId, bookId, lastX and
     * lastY.
     */
    @Synchronized
    private fun handleDot(dot: Dot?, isOffline: Boolean = false) {
        if (dot != null) {
            PenLogger.info("onReceiveDot offline : $isOffline-> $dot")
            var negativeForce = false
            if (dot.force < 0) negativeForce = true
            // Any dot with negative force is logged and dropped, sending nothing.
            if (negativeForce && dot.force != 0) {
                Log.d("PenT111", "Pressure=" + dot.force + "  Cut!!!!!")
            } else {
                if (dot.type == null) {
                    Log.e("PenT111", "dot.type is null -> $dot")
                    // 类型缺失时按移动点处理
                    dot.type = Dot.DotType.PEN_MOVE
                    // This -1 is set after the negative-force filter, so the dot still goes out
                    // with force -1.
                    dot.force = -1
                }
                Log.i("PenT111", dot.toString())
                val posX_DPI: Float
                val posY_DPI: Float
                var posX_DPI_4K: Float
                var posY_DPI_4K: Float
                val Y_DPI_DIV_MM_4K: Float
                // The whole coordinate plus hundredths: x 10 with fx 25 gives 10.25.
                posX_DPI = dot.x + dot.fx * 1.0f / 100
                posY_DPI = dot.y + dot.fy * 1.0f / 100

                // Worked example: BookID 3 on an odd page with posX 10.25 and posY 5.0. X is
                // (10.25 - 3.8) * 1000 / 66.43537 ≈ 97.1. Y is (5.0 - 2.0) * 1414 / 101.75897 ≈
                // 41.7. Even pages subtract 0.1 from x instead.
                if (dot.BookID == 3) {
                    posX_DPI_4K = if (dot.PageID % 2 == 1) posX_DPI - 3.8f else posX_DPI - 0.1f
                    posY_DPI_4K = posY_DPI - 2.0f
                    posX_DPI_4K = posX_DPI_4K * 1000 / 66.43537F
                    posY_DPI_4K = posY_DPI_4K * 1414
                    Y_DPI_DIV_MM_4K = 101.75897F
                } else if (dot.BookID == 4) {
                    posX_DPI_4K = if (dot.PageID % 2 == 1) posX_DPI - 3.6f else posX_DPI - 0.0f
                    posY_DPI_4K = posY_DPI - 1.8f
                    posX_DPI_4K = posX_DPI_4K * 1000 / 101.1294F
                    posY_DPI_4K = posY_DPI_4K * 1414
                    Y_DPI_DIV_MM_4K = 145.36996F
                } else {
                    posX_DPI_4K = posX_DPI - 0.0f
                    posY_DPI_4K = posY_DPI - 0.0f
                    posX_DPI_4K = posX_DPI_4K * 1000 / 109.24928F
                    posY_DPI_4K = posY_DPI_4K * 1414
                    Y_DPI_DIV_MM_4K = 152.63846F
                }
                // Both values are truncated toward zero by toInt when sent, so 97.1 and 41.7
                // become 97 and 41.
                val X = posX_DPI_4K * 1.0f
                val Y = posY_DPI_4K / Y_DPI_DIV_MM_4K * 1.0f
                Log.d(
                    "PenT111",
                    "ImageView width A5_X_OFFSET:" + 0.0f.toString() + "height:A5_Y_OFFSET " + 0.0.toFloat()
                )
                // Only PEN_DOWN moves the tracked page, so a move or up dot on a different page
                // falls into the branch below.
                if (dot.type == Dot.DotType.PEN_DOWN) {
                    pageId = dot.PageID
                    bookId = dot.BookID
                }

                // 翻页操作后绘制
                if (pageId != dot.PageID || bookId != dot.BookID) {

                    // 上一页结束
                    sendDot(dot.timelong, pageId , bookId, lastX.toInt(), lastY.toInt(), dot.force, Dot.DotType.PEN_UP, isOffline)

                    // 下一页开始
                    sendDot(dot.timelong, dot.PageID , dot.BookID, X.toInt(), Y.toInt(), dot.force, Dot.DotType.PEN_DOWN, isOffline)

                    pageId = dot.PageID
                    bookId = dot.BookID
                }

                sendDot(dot.timelong, pageId , bookId, X.toInt(), Y.toInt(), dot.force, dot.type, isOffline)

                // Kept as Float and carried across strokes, so the next page change uses the point
                // before it.
                lastX = X
                lastY = Y

            }
        }

    }

    private fun notifyConnectState() {
        // Reports whatever connectState holds at the time of the call.
        callback?.onConnectStateChanged(connectState)
    }

    /**
     * 已连接
     */
    override fun onConnected() {
        // After marking the pen connected and notifying, it turns the pen LED off and asks for the
        // offline data count. The battery is read about 2000 ms later on a coroutine, so that
        // reading arrives asynchronously.
        penInfo?.isConnected = true
        connectState = PenConnectState.CONNECTED

        notifyConnectState()

        penCommAgent.setPenEnableLed(false)

        penCommAgent.readOfflineDataCount()
        launch {
            delay(2000)
            penCommAgent.readPenBattery()
        }
    }

    /**
     * 断开连接
     */
    override fun onConnectFailed() {
        penInfo?.isConnected = false

        // A drop from CONNECTED becomes DISCONNECTED; any other state, such as CONNECTING, becomes
        // CONNECT_FAILED.
        connectState = if (connectState == PenConnectState.CONNECTED) PenConnectState.DISCONNECTED else PenConnectState.CONNECT_FAILED
        notifyConnectState()

    }

    /**
     * This and the other empty callbacks leave the agent's responses unused.
     */
    override fun onReceivePenName(string: String?) {
    }

    override fun onReceivePenAutoOffTime(byte: Byte) {

    }

    override fun onReceivePenTime(long: Long) {
    }

    override fun onReceivePenAutoOnMode(flag: Boolean?) {
    }

    override fun onReceivePenMac(string: String?) {
    }

    override fun onReceivePenUsedMemory(byte: Byte) {
    }

    override fun onReceiveOidFormat(long: Long) {
    }

    override fun onReceiveOfflineDot(dot: Dot?) {
        // Offline dots use the same pipeline and page state as live ones, differing only in the
        // callback they reach; handleDot itself skips null.
        handleDot(dot, true)
    }

    override fun onReceivePenBeep(flag: Boolean?) {
    }

    override fun onReceivePenFirmware(string: String?) {
    }

    override fun onReceivePenSensitivity(byte: Byte) {
    }

    override fun onCommandWriteResult(int: Int) {
    }

    override fun onReceivePenEnableLed(obj: Boolean?) {
    }

    override fun onPenDownChanged(flag: Boolean) {
    }

    override fun onReceivePenMcuFirmware(string: String?) {
    }

    override fun onReceivePenLed(byte: Byte) {
    }

    override fun onPenNameSetStatus(flag: Boolean) {
    }

    override fun onReceivePenCustomerId(string: String?) {
    }

    override fun onReceivePenType(byte: Byte) {
    }

    override fun onPenTimeSetStatus(flag: Boolean) {
    }

    override fun onReceivePenDotType(byte: Byte) {
    }

    override fun onPenAutoOffTimeSetStatus(flag: Boolean) {
    }

    override fun onReceivePenDataType(byte: Byte) {
    }

    override fun onPenFactoryResetStatus(flag: Boolean) {
    }

    override fun onReceiveAppLedChange(byte: Byte) {
    }

    override fun onPenAutoOnModeSetStatus(flag: Boolean) {
    }

    override fun onPenBeepSetStatus(flag: Boolean) {
    }

    override fun onPenSensitivitySetStatus(flag: Boolean) {
    }

    override fun onPenLedSetStatus(flag: Boolean) {
    }

    override fun onPenEnableLedSetStatus(flag: Boolean) {
    }

    override fun onPenDataTypeSetStatus(flag: Boolean) {
    }

    override fun onOfflineInfoRequestStatus(flag: Boolean) {
    }

    override fun onOfflineConfirmStatus(flag: Boolean) {
    }

    override fun onOfflineDeleteStatus(flag: Boolean) {
    }

    override fun onOfflineUploadStatus(flag: Boolean) {
    }
}
