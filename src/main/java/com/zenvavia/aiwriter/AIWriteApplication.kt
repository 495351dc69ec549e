/*
 * Application entry point: onCreate sets the app locale, publishes the singleton, and initializes
 * logging, preferences, recording, downloads and the pen scanner and manager. It then requests the
 * recognition key and storage paths and starts statistics. A count of started activities drives
 * the pen link: the first started activity reconnects the last pen, and the last stopped one stops
 * the BLE service. Pen connection-state events arrive over RxBus on the main thread and become
 * toasts and a refreshed pen name.
 */
package com.zenvavia.aiwriter

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import com.zenvavia.aiwriter.api.RetrofitFactory
import com.zenvavia.aiwriter.api.subscribeWithCallbacks
import com.zenvavia.aiwriter.clipboard.AudioRecorderHelper
import com.zenvavia.aiwriter.oss.FileDownloadHelper
import com.zenvavia.aiwriter.pen.connection.PenConnectionHelper
import com.zenvavia.aiwriter.room.PenDaoUtils
import com.zenvavia.aiwriter.user.note.RecognizeApiGetHelper
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.PenScanner
import com.zenvavia.lib.pen.constants.PenConnectState
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.mob.MobSDK
import com.tencent.stat.StatConfig
import com.tencent.stat.StatReportStrategy
import java.util.Locale

class AIWriteApplication : MultiDexApplication() {

    /**
     * Starts true because onCreate runs before any activity has started; afterwards it flips only
     * when foregroundCount moves between 0 and 1.
     */
    var isForeground = true
    /**
     * Activities started but not yet stopped. Example: A starts (1, reconnect), B starts (2), A
     * stops (1, nothing happens), B stops (0, BLE service stopped).
     */
    private var foregroundCount = 0

    companion object {
        private var instance: AIWriteApplication? = null

        /**
         * Throws NullPointerException if called before onCreate has assigned instance.
         */
        @JvmStatic
        fun getInstance() = instance!!

        fun isDebug() = BuildConfig.DEBUG
    }

    private val lifecycleTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {

        }

        // Only the step from zero to one counts as entering the foreground, so switching between
        // activities does not reconnect again.
        override fun onActivityStarted(activity: Activity) {
            foregroundCount++
            if (foregroundCount == 1) {
                AppLog.logError("running foreground.")
                isForeground = true
                startPenConnection()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            foregroundCount--
            if (foregroundCount == 0) {
                AppLog.logError("running background.")
                isForeground = false
                stopPenConnection()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }
    }

    /**
     * Reports are batched and sent every 10 minutes, and Java and native crash capture are
     * switched on. Java crashes are also passed to AppLog, which prints them only when debug
     * logging is enabled.
     */
    private fun initStatistics(context: Context) {
        StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD)
        StatConfig.setSendPeriodMinutes(10)
        com.tencent.stat.StatCrashReporter.getStatCrashReporter(applicationContext).setJavaCrashHandlerStatus(true)
        com.tencent.stat.StatCrashReporter.getStatCrashReporter(applicationContext).setJniNativeCrashStatus(true)
        com.tencent.stat.StatCrashReporter.getStatCrashReporter(applicationContext).addCrashCallback(object : com.tencent.stat.StatCrashCallback {
            override fun onJavaCrash(thread: Thread, throwable: Throwable) {
                AppLog.logInfo("MtaSDK", "Java crash happened, thread: " + thread + ",Throwable:"
                        + throwable.toString());
            }
        })
    }

    /**
     * Sends the current session's uid and token. Only statusCode 0 writes the bucket and the
     * record, dot and image prefixes. On any other code or an error nothing is stored, so the
     * AppPrefs getters keep their earlier values or defaults.
     */
    private fun fetchOssCredentials() {
        val paramsMap = HashMap<String, String>()
        paramsMap["uId"] = UserSession.getUid()
        paramsMap["accessToken"] = UserSession.getAccessToken()
        RetrofitFactory.getApiService()
                .getOssAuthCredentials(paramsMap)
                .subscribeWithCallbacks({
                    t ->
                    AppLog.logInfo("OssAuthCredentials", "statusCode: " + t.statusCode)
                    if (0 == t.statusCode) {
                        val ossPath = t.ossPath
                        AppPrefs.setOssBucket(ossPath.bucketName)
                        AppPrefs.setOssAudioFilePrefix(ossPath.recordPath)
                        AppPrefs.setOssDotFilePrefix(ossPath.dotPath)
                        AppPrefs.setOssImgFilePrefix(ossPath.imagePath)
                    }
                }, {
                    e ->
                    e.printStackTrace()
                })
    }

    private fun startPenConnection() {
        PenManager.getInstance().reconnectLastPen()
    }

    private fun stopPenConnection() {
        PenManager.getInstance().stopBleService()
    }

    /**
     * Uses the code saved under lauType, or the device language if none is saved, with an empty
     * country, e.g. "en" becomes Locale("en", ""). It runs first in onCreate so resources loaded
     * afterwards use that locale.
     */
    fun applyLanguage() {
        val preferencesLanguage = getSharedPreferences("app_language", Context.MODE_PRIVATE)
        val configLanguage = preferencesLanguage.getString("lauType", Locale.getDefault().language)
        val resources = this.resources
        val configuration = resources.configuration
        configuration.locale = Locale(configLanguage, "")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    override fun onCreate() {
        super.onCreate()
        applyLanguage()
        // Assigned before the helpers below run, so getInstance() does not throw if they reach for
        // it.
        instance = this
        MobSDK.init(this)
        AppLog.setDebugEnabled(BuildConfig.DEBUG)

        PenLogger.setEnabled(BuildConfig.DEBUG)

        // Registered before the pen manager is initialized, so connect_state events posted from
        // then on reach onConnectStateChanged.
        RxBus.get().register(this)

        AppPrefs.initCache(this)

        AudioRecorderHelper.initRecorderLib(this, isDebug())

        FileDownloadHelper.init(this)

        PenScanner.getInstance().init(this)
        PenManager.getInstance().init(this)
        RecognizeApiGetHelper.fetchRecognizeApiKey()
        fetchOssCredentials()

        // Registered after PenManager.init, so the first activity start calls reconnectLastPen on
        // an initialized manager.
        registerActivityLifecycleCallbacks(lifecycleTracker)

        StatConfig.setDebugEnable(false)
        initStatistics(this)
        com.tencent.stat.StatService.registerActivityLifecycleCallbacks(this)
    }

    override fun onTerminate() {

        RxBus.get().unregister(this)

        super.onTerminate()
    }

    /**
     * Runs on the main thread because it shows toasts. On CONNECTED, the cached pen info's name is
     * replaced by what PenDaoUtils returns for its current name and MAC address. States other than
     * CONNECTED and DISCONNECTED are ignored.
     */
    @Subscribe(tags = arrayOf(Tag("connect_state")), thread = EventThread.MAIN_THREAD)
    fun onConnectStateChanged(connectState: PenConnectState) {
        when (connectState) {
            PenConnectState.CONNECTED -> {
                showToast(R.string.label_pen_status_connected)
                PenConnectionHelper.onPenConnected()
                var penInfo = PenManager.getInstance().penInfo
                penInfo?.let {
                    it.name = PenDaoUtils.getPenName(this, it.name, it.macAddress)
                }
            }
            PenConnectState.DISCONNECTED -> {
                showToast(R.string.toast_pen_disconnected)
            }
        }
    }

}
