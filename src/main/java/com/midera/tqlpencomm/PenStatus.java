/*
 * Holds the pen's settings and readings in plain public fields, with no checks.
 */
package com.midera.tqlpencomm;

/**
 * The pen's state as PenCommAgent learns it from the pen's command notifications.
 */
public class PenStatus {
    public String name;
    public String mac;
    public String firmware;
    public String mcuFirmware;
    public String customerId;
    public int battery;
    public long time;
    public int autoOffTime;
    public int usedMemory;
    /**
     * These fields are boxed, so null can stand apart from true and false, while the int fields
     * start at 0.
     */
    public Boolean autoOnMode;
    public Boolean beep;
    public Boolean enableLed;
    public int sensitivity;
    public int led;
    public int twentyPressure;
    public int threePressure;
    public int penType;
    public int dotType;
    public int dataType;

    @Override
    public String toString() {
        // Covers only part of the fields and leaves the settings out.
        return "PenStatus{name=" + name + ", mac=" + mac + ", firmware=" + firmware + ", battery=" + battery
                + ", time=" + time + ", autoOffTime=" + autoOffTime + ", usedMemory=" + usedMemory + '}';
    }
}
