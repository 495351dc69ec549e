/*
 * Shows a horizontal row of three square eraser items, 12, 24 and 36 dp wide, and reports the
 * chosen eraser's radius. Each constructor builds the row and selects the middle item. A tap reads
 * the item's index from its tag, moves the selection border and calls the onEraserPicked callback
 * with the new radius.
 */
package com.zenvavia.aiwriter.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.clipboard.DisplayUtils

class EraserPicker : LinearLayout, View.OnClickListener {
    private val eraserSizes = ArrayList<Float>()
    /**
     * Indexes both eraserSizes and the children; the two line up because items are added in list
     * order.
     */
    private var selectedIndex = 1
    private var onEraserPicked: ((Float) -> Unit)? = null

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        eraserSizes.add(12F)
        eraserSizes.add(24F)
        eraserSizes.add(36F)
        for (i in eraserSizes) {
            addItem(i)
        }
        selectEraser(selectedIndex)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        eraserSizes.add(12F)
        eraserSizes.add(24F)
        eraserSizes.add(36F)
        for (i in eraserSizes) {
            addItem(i)
        }
        selectEraser(selectedIndex)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        eraserSizes.add(12F)
        eraserSizes.add(24F)
        eraserSizes.add(36F)
        for (i in eraserSizes) {
            addItem(i)
        }
        selectEraser(selectedIndex)
    }

    private fun clearSelection() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.background = null
            child.isSelected = false
        }
    }

    /**
     * The tag stores childCount before the item is added, so the items get 0, 1 and 2, which
     * onClick passes to selectEraser. Every item after the first gets itemSpacing as its left
     * margin.
     */
    private fun addItem(size: Float) {
        val item = LayoutInflater.from(context).inflate(R.layout.eraser_item_layout, this, false)
        val w = DisplayUtils.dpToPx(size).toInt()
        val layoutParams = LayoutParams(w, w)
        if (childCount != 0) {
            layoutParams.leftMargin = itemSpacing
        }
        item.setTag(R.layout.eraser_item_layout, childCount)
        item.setOnClickListener(this)
        addView(item, layoutParams)
    }

    /**
     * Out-of-range indexes are ignored. The callback also fires when the current item is picked
     * again. It does not fire from the constructors, since no callback is set yet, so a caller
     * reads selectEraserRadius for the starting value.
     */
    fun selectEraser(index: Int) {
        if (index < 0 || index >= childCount) return
        selectedIndex = index
        val selectedEraser = getChildAt(index)
        clearSelection()
        selectedEraser.setBackgroundResource(R.drawable.eraser_item_selected_border)
        selectedEraser.isSelected = true
        onEraserPicked?.invoke(selectEraserRadius)
    }

    /**
     * Returns half the dp size as a plain number, not converted to pixels: the default index 1
     * gives 24 / 2 = 12F. An index outside the list gives 0F.
     */
    val selectEraserRadius: Float
        get() = if (selectedIndex >= 0 && selectedIndex < eraserSizes.size) {
            eraserSizes[selectedIndex] / 2
        } else {
            0F
        }

    override fun onClick(v: View?) {
        if (v != null) {
            selectEraser(v.getTag(R.layout.eraser_item_layout) as Int)
        }
    }

    fun getOnEraserPicked(): ((Float) -> Unit)? {
        return onEraserPicked
    }

    fun setOnEraserPicked(onEraserPicked: ((Float) -> Unit)?) {
        this.onEraserPicked = onEraserPicked
    }

    companion object {
        private var itemSpacing = DisplayUtils.dpToPx(35F).toInt()
    }
}
