/*
 * Gives LabelsView the content of each LabelEntity as the label's displayed text.
 */
package com.zenvavia.aiwriter.activity

import android.widget.TextView
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.zenvavia.aiwriter.widget.LabelsView

object ContentLabelProvider: LabelsView.LabelTextProvider<LabelEntity> {
    override fun getLabelText(label: TextView?, position: Int, data: LabelEntity?): String {
        // Null data throws here; the label and position arguments go unused.
        return data!!.content
    }

}
