/*
 * Declares the callbacks an app implements to hear from the pen. They cover the connection result,
 * live and offline dots, the progress and outcome of an offline transfer, each reading the pen
 * answers with, and a success flag for each setting the app changes.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;

/**
 * What PenCommAgent reports of the pen: connection, dots, offline data, and the pen's answers to
 * commands.
 */
public interface PenSignalListener {
    void onConnected();

    void onConnectFailed();

    /**
     * Dots of live strokes come here, apart from the offline ones in onReceiveOfflineDot.
     */
    void onReceiveDot(Dot dot);

    void onReceiveOfflineDot(Dot dot);

    void onPenDownChanged(boolean penDown);

    /**
     * isCharging is a Boolean object and can be null, so unboxing it without a check can throw.
     */
    void onReceivePenBattery(byte battery, Boolean isCharging);

    void onReceivePenStatus(PenStatus status);

    void onReceiveOfflineDataCount(int count);

    void onOfflineDataProgress(int progress);

    void onOfflineInfoRequestStatus(boolean success);

    void onOfflineUploadRequestStatus(boolean success);

    void onOfflineTransferEnd(boolean finished);

    void onOfflineConfirmStatus(boolean success);

    void onOfflineDeleteStatus(boolean success);

    void onOfflineUploadStatus(boolean success);

    void onCommandWriteResult(int code);

    void onReceivePenName(String name);

    void onReceivePenMac(String mac);

    void onReceivePenFirmware(String firmware);

    void onReceivePenMcuFirmware(String firmware);

    void onReceivePenCustomerId(String customerId);

    void onReceivePenTime(long time);

    void onReceiveOidFormat(long format);

    /**
     * Java bytes are signed, so a value above 127 arrives negative; masking it with 0xFF reads it
     * as 0 to 255.
     */
    void onReceivePenAutoOffTime(byte minutes);

    void onReceivePenUsedMemory(byte percent);

    void onReceivePenSensitivity(byte sensitivity);

    void onReceivePenLed(byte color);

    void onReceivePenType(byte type);

    void onReceivePenDotType(byte type);

    void onReceivePenDataType(byte type);

    void onReceiveAppLedChange(byte color);

    /**
     * Like the other Boolean callbacks, the value is an object that can be null.
     */
    void onReceivePenAutoOnMode(Boolean enabled);

    void onReceivePenBeep(Boolean enabled);

    void onReceivePenEnableLed(Boolean enabled);

    void onPenNameSetStatus(boolean success);

    void onPenTimeSetStatus(boolean success);

    void onPenAutoOffTimeSetStatus(boolean success);

    void onPenFactoryResetStatus(boolean success);

    void onPenAutoOnModeSetStatus(boolean success);

    void onPenBeepSetStatus(boolean success);

    void onPenSensitivitySetStatus(boolean success);

    void onPenLedSetStatus(boolean success);

    void onPenEnableLedSetStatus(boolean success);

    void onPenDataTypeSetStatus(boolean success);
}
