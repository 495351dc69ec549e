/*
 * Serializable pen device record that starts disconnected with battery level zero.
 */
package com.zenvavia.lib.pen.model

import com.zenvavia.lib.pen.constants.PenType
import java.io.Serializable

class PenInfo(var name:String?,var macAddress:String,var penType:PenType):Serializable{
    var isConnected:Boolean = false
    var batteryLevel:Int = 0
}
