/*
 * STAND-IN for Tencent MTA statistics (com.tencent.stat): when reports would be sent.
 */
package com.tencent.stat;

public enum StatReportStrategy {
    APP_LAUNCH,
    PERIOD
}
