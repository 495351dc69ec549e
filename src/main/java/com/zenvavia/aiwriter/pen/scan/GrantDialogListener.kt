package com.zenvavia.aiwriter.pen.scan

import android.content.DialogInterface
import com.yanzhenjie.permission.RequestExecutor

internal class GrantDialogListener(val request: RequestExecutor) : DialogInterface.OnClickListener {
    /**
     * Dismisses the rationale dialog, then lets the executor that the rationale passed in go on with the request.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        request.execute()
    }

}
