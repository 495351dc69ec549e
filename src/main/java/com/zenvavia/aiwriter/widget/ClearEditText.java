/*
 * Wraps an AppCompatEditText that listens to its own text: every change runs afterTextChanged,
 * which regroups digits in phone mode, then shows or hides the end clear icon and reports the new
 * length. A tap released over that icon empties the text, which takes the same path and so hides
 * the icon and reports 0.
 */
package com.zenvavia.aiwriter.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A text field with a clear button at its end while it holds text. As a phone field (the default)
 * it groups the digits as "138 1234 5678"; the length listener hears the text's length after each
 * change.
 */
public class ClearEditText extends AppCompatEditText implements TextWatcher {

    public interface OnLengthChangedListener {
        void onLengthChanged(int len);
    }

    private final Drawable clearIcon;
    private boolean phoneInput = true;
    private boolean formatting;
    private OnLengthChangedListener mOnLengthListener;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        // The icon is a square whose side is the text size in pixels.
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) getTextSize();
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(this);
        updateClearIcon();
    }

    /**
     * Takes effect at the next text change; text already shown is not regrouped.
     */
    public void setPhoneInput(boolean phoneInput) {
        this.phoneInput = phoneInput;
    }

    public void setmOnLengthListener(OnLengthChangedListener listener) {
        mOnLengthListener = listener;
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], length() > 0 ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is taken, and only while the icon is shown; the hit area is everything
        // right of the content, which covers the icon and the right padding.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        if (phoneInput) {
            // Spaces are stripped and rebuilt, so 13812345678 becomes 138 1234 5678; extra digits
            // extend the last group, as in 138 1234 567890.
            String digits = s.toString().replace(" ", "");
            StringBuilder grouped = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                if (i == 3 || i == 7) {
                    grouped.append(' ');
                }
                grouped.append(digits.charAt(i));
            }
            if (!grouped.toString().equals(s.toString())) {
                // Replacing s calls afterTextChanged again; the flag makes that inner call return
                // at once, so the icon update and length report happen once, with the grouped
                // length.
                formatting = true;
                s.replace(0, s.length(), grouped);
                formatting = false;
            }
        }
        updateClearIcon();
        if (mOnLengthListener != null) {
            mOnLengthListener.onLengthChanged(s.length());
        }
    }
}
