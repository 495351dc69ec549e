/*
 * STAND-IN for Tencent MTA statistics (com.tencent.stat), an analytics service that cannot be had
 * here. With Java crash handling on, an uncaught exception is handed to the crash callbacks and
 * then to the handler that was there before; nothing is reported anywhere.
 */
package com.tencent.stat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatCrashReporter {
    private static StatCrashReporter instance;
    private final List<StatCrashCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean handlerInstalled;

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (instance == null) {
            instance = new StatCrashReporter();
        }
        return instance;
    }

    public void setJavaCrashHandlerStatus(boolean enabled) {
        if (enabled && !handlerInstalled) {
            handlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                for (StatCrashCallback callback : callbacks) {
                    callback.onJavaCrash(thread, throwable);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
    }

    /** Native crashes cannot happen in the stand-in's host. */
    public void setJniNativeCrashStatus(boolean enabled) {
    }

    public void addCrashCallback(StatCrashCallback callback) {
        callbacks.add(callback);
    }
}
