/*
 * Holds one shared, mutable record of a pen's reported settings and readings: name, MAC address,
 * firmware and MCU versions, battery, memory, pressure levels, LED and USB state. Callers get the
 * single instance through GetInstance and then read and write its public fields directly, with no
 * locking on field access. initialization resets most fields to -1, an empty string or false.
 * toString renders a subset of the fields for logging.
 */
package com.midera.tqlpencomm.bean;

import java.io.Serializable;

public class PenStatus implements Serializable {

    private final static String TAG = "PenStatus";
    public String mPenBoot = "";
    //笔的名字
    public String mPenName;
    //笔的mac地址
    public String mPenMac;
    //蓝牙固件版本
    public String mBtFirmware;
    //当前笔的时间
    public long mPenTime;
    //笔的电量
    public int mPenBattery = -1;
    //笔的剩余内存
    public int mPenMemory;
    //笔的开关机模式
    public boolean mPenPowerOnMode = false;
    //笔的版本提示音
    public boolean mPenBeep = false;
    //自动关机时间
    public int mPenAutoOffTime = -1;
    //mcu 版本
    public String mPenMcuVersion;
    //笔的客户标识
    public String mPenCustomer;
    //笔的灵敏度
    public int mPenSensitivity = -1;
    //笔的二阶压力
    public int mPenTwentyPressure;
    //笔的三阶压力
    public int mPenThirdPressure;
    //当前笔公版mcu
    public String mCurrentPenMcuVersion;
    //笔的类型
    public String mPenType;
    //笔的点类型
    public int mPenDotType;
    //是否开启偏差值开启
    public boolean isOpenDeviation;
    //笔的数据类型
    public int mPenDataType;
    //笔的flash容量
    public int mPenFlash;

    //笔的波特率
    public int mPenMold;
    public String mTail;

    //笔是否支持点阵笔尖发光
    public boolean mPenEnableLed = false;

    //点阵笔尖发光的状态
    public int mPenLedConfig;

    /**
     * Starts at -1, but neither reset method touches it, so its value survives a reset. mTail and
     * mPenLedConfig are also left unchanged.
     */
    public int mUsbStatus = -1;

    /**
     * volatile makes the fully built instance visible to other threads once GetInstance publishes
     * it, which the double-checked lock depends on.
     */
    static volatile PenStatus status;

    private PenStatus() {
    }

    /**
     * The unlocked first check skips the lock once the instance exists. The second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static PenStatus GetInstance() {
        if (status == null) {
            // Locks on the TAG string literal, which is interned, so any other code synchronizing
            // on the same "PenStatus" literal shares this lock.
            synchronized (TAG) {
                if (status == null) {
                    status = new PenStatus();
                }
            }
        }
        return status;
    }

    /**
     * Resets fields in place on the shared instance, so every holder sees the cleared values.
     * mPenTime, mPenMemory and both pressure fields become -1 even though they are declared with
     * 0.
     */
    public void initialization() {
        mPenName = "";
        mPenMac = "";
        mBtFirmware = "";
        mPenTime = -1;
        mPenBattery = -1;
        mPenMemory = -1;
        mPenPowerOnMode = false;
        mPenBeep = false;
        mPenAutoOffTime = -1;
        mPenMcuVersion = "";
        mCurrentPenMcuVersion = "";
        mPenCustomer = "";
        mPenSensitivity = -1;
        mPenTwentyPressure = -1;
        mPenThirdPressure = -1;
        mPenType = "";
        mPenMold = -1;
        mPenDotType = -1;
        mPenDataType = -1;
        mPenEnableLed = false;
        isOpenDeviation = false;
        mPenFlash = -1;
        mPenBoot = "";
    }

    /**
     * Performs exactly the same resets as initialization.
     */
    @Deprecated
    public void setInitializing() {
        mPenName = "";
        mPenMac = "";
        mBtFirmware = "";
        mPenTime = -1;
        mPenBattery = -1;
        mPenMemory = -1;
        mPenPowerOnMode = false;
        mPenBeep = false;
        mPenAutoOffTime = -1;
        mPenMcuVersion = "";
        mCurrentPenMcuVersion = "";
        mPenCustomer = "";
        mPenSensitivity = -1;
        mPenTwentyPressure = -1;
        mPenThirdPressure = -1;
        mPenType = "";
        mPenMold = -1;
        mPenDotType = -1;
        mPenDataType = -1;
        mPenEnableLed = false;
        isOpenDeviation = false;
        mPenFlash = -1;
        mPenBoot = "";
    }

    @Override
    public String toString() {
        // Omits mPenBoot, mCurrentPenMcuVersion, mPenMold, mPenFlash and mTail, so these fields
        // never appear in log output.
        return "PenStatus{" +
                "mPenName='" + mPenName + '\'' +
                ", mPenMac='" + mPenMac + '\'' +
                ", mBtFirmware='" + mBtFirmware + '\'' +
                ", mPenTime=" + mPenTime +
                ", mPenBattery=" + mPenBattery +
                ", mPenMemory=" + mPenMemory +
                ", mPenPowerOnMode=" + mPenPowerOnMode +
                ", mPenBeep=" + mPenBeep +
                ", mPenAutoOffTime=" + mPenAutoOffTime +
                ", mPenMcuVersion='" + mPenMcuVersion + '\'' +
                ", mPenCustomer='" + mPenCustomer + '\'' +
                ", mPenSensitivity=" + mPenSensitivity +
                ", mPenTwentyPressure=" + mPenTwentyPressure +
                ", mPenThirdPressure=" + mPenThirdPressure +
                ", mPenType='" + mPenType + '\'' +
                ", mPenDotType=" + mPenDotType +
                ", isOpenDeviation=" + isOpenDeviation +
                ", mPenDataType=" + mPenDataType +
                ", mPenEnableLed=" + mPenEnableLed +
                ", mPenLedConfig=" + mPenLedConfig +
                ", mUsbStatus=" + mUsbStatus +
                '}';
    }
}
