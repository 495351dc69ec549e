/*
 * Shows a message dialog with an optional title, content text and cancel button, and keeps it in a
 * static field so dismissCurrent can close the latest one. showTip creates and shows the dialog,
 * fills its views, and then wires the buttons. Where the caller supplies no OK handler, it falls
 * back to a default handler that just dismisses.
 */
package com.zenvavia.aiwriter.pen.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;

public class TipDialog extends BaseDialog {

    private static TipDialog instance;

    public TipDialog(Context context) {
        super(context);
    }

    public static void dismissCurrent() {
        if(null != instance && instance.isShowing()) {
            instance.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base_tip_layout);
    }

    /**
     * Each call replaces the static reference. A non-null okListener is the OK button's only
     * handler, so it must call dismissCurrent itself. With null, OK just dismisses.
     */
    public static void showTip(Context context, String title, String content,boolean isOnlyShowConfirm, View.OnClickListener okListener) {
        instance = new TipDialog(context);
        instance.show();
        TextView btnOk = instance.findViewById(R.id.btn_ok);
        // This listener is set first and, when okListener is null, is replaced further down by a
        // dismiss handler.
        btnOk.setOnClickListener(okListener);
        TextView btnCancel = instance.findViewById(R.id.btn_cancel);

        TextView titleView = instance.findViewById(R.id.dialog_title);
        // A null or empty title or content leaves the layout's own text in place.
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        TextView contentView = instance.findViewById(R.id.dialog_content);
        if(!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        // When true, GONE removes the cancel button from the layout and leaves OK on its own; when
        // false, the button is shown and made to dismiss the dialog.
        if(isOnlyShowConfirm){
            btnCancel.setVisibility(View.GONE);
        }else{
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    dismissCurrent();
                }
            });
        }
        if(okListener==null){
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCurrent();
                }
            });
        }
    }
}
