/*
 * STAND-IN for Tencent MTA statistics (com.tencent.stat): told of each uncaught Java exception.
 */
package com.tencent.stat;

public interface StatCrashCallback {
    void onJavaCrash(Thread thread, Throwable throwable);
}
