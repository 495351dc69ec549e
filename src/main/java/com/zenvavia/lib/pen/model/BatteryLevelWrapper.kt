package com.zenvavia.lib.pen.model

/**
 * Posted on RxBus tag "battery_achieved" when the pen reports its battery level.
 */
class BatteryLevelWrapper(val batteryLevel: Int)
