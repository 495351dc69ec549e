/*
 * Names the four connection states a pen can report, failure included.
 */
package com.zenvavia.lib.pen.constants

enum class PenConnectState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONNECT_FAILED
}
