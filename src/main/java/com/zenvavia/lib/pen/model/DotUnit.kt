/*
 * Serializable record of one raw pen sample. A value of -1 in page, book or coordinates means
 * unset, and the default type is pen-up.
 */
package com.zenvavia.lib.pen.model

import com.midera.tqlpencomm.Dot
import java.io.Serializable

data class DotUnit(
    var timestamp:Long = 0,
    var pageId:Int = -1,
    var bookId:Int = -1,
    var x:Int = -1,
    var y:Int = -1,
    var force:Float = 0F,
    var type:Dot.DotType = Dot.DotType.PEN_UP,
    var actionType:Int = 0
):Serializable {

    /**
     * Returns a new DotUnit with every field taken from this one.
     */
    fun copy(): DotUnit {
        val unit = DotUnit()
        unit.force = force
        unit.timestamp = timestamp
        unit.pageId = pageId
        unit.bookId = bookId
        unit.x = x
        unit.y = y
        unit.type = type
        unit.actionType = actionType
        return unit
    }
}
