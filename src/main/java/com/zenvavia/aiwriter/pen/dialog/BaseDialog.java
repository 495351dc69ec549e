package com.zenvavia.aiwriter.pen.dialog;

import android.app.Dialog;
import android.content.Context;

import com.zenvavia.aiwriter.R;

/**
 * Base of the pen screens' small dialogs: a plain dialog without a title, on the app's dialog theme.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context, R.style.CustomDialog);
    }
}
