/*
 * Enumerates pen models: UNKNOWN and the single named model TQL_T111.
 */
package com.zenvavia.lib.pen.constants

enum class PenType {
    UNKNOWN,
    TQL_T111
}
