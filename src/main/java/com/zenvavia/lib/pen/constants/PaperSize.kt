package com.zenvavia.lib.pen.constants

/**
 * Page size in the units the pen connection normalises dots to (x 0..1000, y 0..1414 on A5).
 */
enum class PaperSize(val width: Int, val height: Int) {
    A5(1000, 1414)
}
