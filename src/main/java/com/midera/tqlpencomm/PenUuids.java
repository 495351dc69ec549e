package com.midera.tqlpencomm;

import java.util.UUID;

/**
 * The GATT service of the pen and its notifying characteristics: strokes, command answers and
 * offline data.
 */
public final class PenUuids {
    public static final UUID SERVICE = UUID.fromString("0000fe10-0000-1000-8000-00805f9b34fb");
    public static final UUID STROKE_NOTIFY = UUID.fromString("0000fe11-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_NOTIFY = UUID.fromString("0000fe12-0000-1000-8000-00805f9b34fb");
    public static final UUID OFFLINE_NOTIFY = UUID.fromString("0000fe13-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_WRITE = UUID.fromString("0000fe14-0000-1000-8000-00805f9b34fb");
    /** The standard client characteristic configuration descriptor. */
    public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private PenUuids() {
    }
}
