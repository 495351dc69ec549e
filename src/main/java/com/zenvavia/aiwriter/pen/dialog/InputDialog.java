/*
 * Shows a text-input dialog prefilled with the given content and passes the edited text to a
 * callback when OK is pressed. The latest dialog is kept in a static field so that dismissCurrent
 * can close it, whether called by either button or from outside. Each showInput call overwrites
 * that field.
 */
package com.zenvavia.aiwriter.pen.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;

public class InputDialog extends BaseDialog {

    /**
     * Holds the dialog from the latest showInput call. dismissCurrent checks it for null and
     * isShowing, so calling it when nothing is shown does nothing.
     */
    private static InputDialog instance;

    public InputDialog(Context context) {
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
        setContentView(R.layout.dialog_input_layout);
    }

    /**
     * Views are looked up only after show(), because Dialog.show() runs onCreate, which inflates
     * the layout; before that, findViewById would find nothing.
     */
    public static void showInput(Context context, String title, String content, OnInputConfirmListener listener) {
        instance = new InputDialog(context);
        instance.show();
        TextView btnOk = instance.findViewById(R.id.btn_ok);
        EditText editText = instance.findViewById(R.id.label_edit);
        editText.setText(content);
        // Puts the cursor after the prefilled text, so content "abc" gives selection 3. This is
        // skipped for null or empty content.
        if(!TextUtils.isEmpty(content)){
            editText.setSelection(content.length());
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onInput(editText.getText().toString());
                }
                // The listener runs before the dialog closes, and OK closes the dialog even when
                // the listener is null.
                dismissCurrent();
            }
        });
        TextView btnCancel = instance.findViewById(R.id.btn_cancel);

        TextView titleView = instance.findViewById(R.id.dialog_title);
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismissCurrent();
            }
        });
    }
    public interface OnInputConfirmListener {
        void onInput(String content);
    }
}
