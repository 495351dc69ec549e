/*
 * Builds one TextView child per data item, plus an optional add box as the last child, and keeps
 * the data and the selected positions in lists that follow child order. Taps reach onClick through
 * the position tag set in setLabels, and setSelects, onClick and the getters share the one
 * selection list. onMeasure and onLayout run the same row-wrapping walk over the visible children,
 * one to size the view and one to place them, so their break rules must stay in step.
 */
package com.zenvavia.aiwriter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Labels laid out in rows that wrap. A tap selects or unselects a label (at most three at a
 * time) and tells the click listener; with the add box shown, a name
 * typed there is handed to the input listener.
 */
public class LabelsView extends ViewGroup implements View.OnClickListener {

    /**
     * Gets the label view as well as the data, so it may style the label while giving its text.
     */
    public interface LabelTextProvider<T> {
        String getLabelText(TextView label, int position, T data);
    }

    public interface LabelClickListener {
        /** @param isSelect true when the tap asked to select the label */
        void onLabelClick(TextView label, Object data, int position, boolean isSelect);
    }

    public interface LabelInputListener {
        void onLabelInput(String content);
    }

    /**
     * Index i holds the data shown by child i; the add box has no entry here.
     */
    private final List<Object> labels = new ArrayList<>();
    /**
     * Positions in the order they were selected, never more than MAX_SELECT.
     */
    private final List<Integer> selected = new ArrayList<>();
    private static final int MAX_SELECT = 3;
    private final int spacing;
    private EditText addBox;
    private LabelClickListener clickListener;
    private LabelInputListener inputListener;

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = getResources().getDimensionPixelSize(R.dimen.labels_spacing);
    }

    public <T> void setLabels(boolean showAdd, List<T> data, LabelTextProvider<T> provider) {
        removeAllViews();
        labels.clear();
        selected.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < data.size(); i++) {
            TextView label = (TextView) inflater.inflate(R.layout.labels_view_item, this, false);
            label.setText(provider.getLabelText(label, i, data.get(i)));
            label.setTag(R.id.label_position, i);
            label.setOnClickListener(this);
            labels.add(data.get(i));
            addView(label);
        }
        // Cleared first so setAddEnabled never acts on a box from an earlier call.
        addBox = null;
        if (showAdd) {
            addBox = (EditText) inflater.inflate(R.layout.label_add_item, this, false);
            addBox.setOnEditorActionListener((v, actionId, event) -> {
                // Done on the keyboard and an Enter key both count; the trimmed text, possibly
                // empty, is passed on and the box is not cleared here. Returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (inputListener != null) {
                        inputListener.onLabelInput(v.getText().toString().trim());
                    }
                    return true;
                }
                return false;
            });
            addView(addBox);
        }
    }

    public void setAddEnabled(boolean enabled) {
        if (addBox != null) {
            addBox.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setOnLabelClickListener(LabelClickListener listener) {
        clickListener = listener;
    }

    public void setGetEtLabelListener(LabelInputListener listener) {
        inputListener = listener;
    }

    /** Selects the labels at these positions, as far as the limit allows. */
    public void setSelects(List<Integer> positions) {
        for (int i = 0; i < labels.size(); i++) {
            setSelected(i, false);
        }
        selected.clear();
        for (Integer p : positions) {
            // Out-of-range, repeated and over-limit positions are skipped: with six labels, [5, 1,
            // 5, 2, 9, 0] selects 5, 1 and 2.
            if (p >= 0 && p < labels.size() && !selected.contains(p) && selected.size() < MAX_SELECT) {
                selected.add(p);
                setSelected(p, true);
            }
        }
    }

    /** The positions of the selected labels, in the order they were selected. */
    public List<Integer> getSelectLabels() {
        return new ArrayList<>(selected);
    }

    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getSelectLabelDatas() {
        ArrayList<T> result = new ArrayList<>();
        for (Integer p : selected) {
            // The cast is unchecked; T must match the type given to setLabels.
            result.add((T) labels.get(p));
        }
        return result;
    }

    private void setSelected(int position, boolean isSelected) {
        // Works because labels are added before the add box, so a label's position is its child
        // index.
        getChildAt(position).setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        Integer position = (Integer) v.getTag(R.id.label_position);
        // position is an Integer, so contains and remove below compare by value rather than by
        // index.
        boolean select = !selected.contains(position);
        // the listener sees the selection as it was before this click
        if (clickListener != null) {
            clickListener.onLabelClick((TextView) v, labels.get(position), position, select);
        }
        if (!select) {
            selected.remove(position);
            setSelected(position, false);
        } else if (selected.size() < MAX_SELECT) {
            selected.add(position);
            setSelected(position, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured rows start at 0 inside the padding; onLayout starts at the left padding
        // instead, so both wrap at the same point.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A child wider than a row still goes alone on a row, since a break needs x > 0. With
            // maxWidth 300, spacing 10 and widths 120, 120, 120, x runs 130 then 260; the third
            // gives 380 > 300 and starts a row.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            // x carries a trailing spacing, which is taken off for the row's true width.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // Only an unspecified width wraps to the widest row; EXACTLY and AT_MOST both take the
        // full size given.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right limit in the view's own coordinates; x already includes the left padding.
        int maxWidth = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            if (x > getPaddingLeft() && x + w > maxWidth) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
