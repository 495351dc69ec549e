/*
 * Names the operation kinds: reads, descriptor reads, writes with or without response, and
 * notification toggling.
 */
package com.midera.tqlpencomm.firmware.controller;

public enum CommandType {
    READ,
    READ_DESCRIPTOR,
    WRITE,
    WRITE_NO_RESPONSE,
    ENABLE_NOTIFY,
    DISABLE_NOTIFY
}
