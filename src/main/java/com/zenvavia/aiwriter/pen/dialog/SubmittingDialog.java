/*
 * Shows a progress-style dialog built from the submitting layout, and closes it through a static
 * reference to the last one shown.
 */
package com.zenvavia.aiwriter.pen.dialog;

import android.content.Context;
import android.os.Bundle;

import com.zenvavia.aiwriter.R;

public class SubmittingDialog extends BaseDialog {
    public SubmittingDialog(Context context) {
        super(context);
    }

    private static SubmittingDialog instance;

    public static void dismissCurrent() {
        if(instance != null && instance.isShowing()) {
            instance.dismiss();
        }
    }

    /**
     * Replaces the static reference without closing any earlier dialog, so dismissCurrent can
     * reach only the newest one.
     */
    public static void showSubmitting(Context context) {
        instance = new SubmittingDialog(context);
        instance.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toast_submitting);
    }
}
