/*
 * Lays a row of six digit boxes under a transparent EditText of the same size, so taps and the
 * keyboard go to the EditText while the boxes only mirror its text. afterTextChanged copies each
 * character into its box and then tells the listener: inputChanged first, then at full length
 * inputComplete and inputFinished.
 */
package com.zenvavia.aiwriter.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;

/**
 * The SMS code field: one box per digit over a hidden text field. The listener hears each change,
 * and when the last digit is typed, that the code is complete and the input finished.
 */
public class VerifyCodeView extends FrameLayout implements TextWatcher {
    /**
     * Sets both the number of boxes and the EditText's length limit.
     */
    private static final int LENGTH = 6;

    public interface InputCompleteListener {
        void inputComplete();

        void inputChanged();

        void inputFinished();
    }

    private final EditText input;
    private final TextView[] boxes = new TextView[LENGTH];
    private InputCompleteListener listener;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < LENGTH; i++) {
            boxes[i] = new TextView(context);
            boxes[i].setGravity(Gravity.CENTER);
            boxes[i].setBackgroundResource(R.drawable.verify_code_box);
            boxes[i].setTextSize(22);
            // Width 0 with weight 1 splits the row evenly among the boxes.
            row.addView(boxes[i], new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the code at six characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        input.setCursorVisible(false);
        // Colour 0 is fully transparent, so the digits show only through the boxes.
        input.setTextColor(0);
        input.setBackground(null);
        input.addTextChangedListener(this);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    /** Colours the digits, e.g. red for a code that was refused. */
    public void setTextColor(int color) {
        for (TextView box : boxes) {
            box.setTextColor(color);
        }
    }

    /** The digits typed so far. */
    public String getEditContent() {
        return input.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        for (int i = 0; i < LENGTH; i++) {
            // Boxes past the text's end are emptied, so deletions clear them too.
            boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
        }
        // Boxes are updated even when no listener is set.
        if (listener == null) {
            return;
        }
        listener.inputChanged();
        // Fires again each time the length returns to six, for example after a deletion and a
        // retype.
        if (s.length() == LENGTH) {
            listener.inputComplete();
            listener.inputFinished();
        }
    }
}
