/*
 * STAND-IN for Tencent MTA statistics (com.tencent.stat), an analytics service that cannot be had
 * here. It keeps the settings the app makes and sends nothing.
 */
package com.tencent.stat;

public class StatConfig {
    private static StatReportStrategy strategy = StatReportStrategy.APP_LAUNCH;
    private static int sendPeriodMinutes;
    private static boolean debug;

    public static void setStatSendStrategy(StatReportStrategy s) {
        strategy = s;
    }

    public static void setSendPeriodMinutes(int minutes) {
        sendPeriodMinutes = minutes;
    }

    public static void setDebugEnable(boolean enabled) {
        debug = enabled;
    }
}
