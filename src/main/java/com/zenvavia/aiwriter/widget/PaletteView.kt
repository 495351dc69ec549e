/*
 * Shows every PaletteColor as a swatch in an eight-column grid and tracks the selected one. The
 * selection lives in the adapter's selectedIndex, seeded from the constructor index. Tapping a
 * swatch updates it, rebinds the list so the old and new swatches resize, and hands the color to
 * onColorPicked.
 */
package com.zenvavia.aiwriter.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.clipboard.DisplayUtils
import com.zenvavia.lib.pen.constants.PaletteColor

/**
 * 调色板
 */
class PaletteView(context: Context, private var selectedColorIndex: Int) : RecyclerView(context) {

    constructor(context: Context) : this(context, 0)

    private val colorList = arrayListOf<PaletteColor>()
    var onColorPicked: ((PaletteColor) -> Unit)? = null

    /**
     * Must stay below the colorList declaration, since initializers run in source order and
     * initView fills that list.
     */
    init {
        initView()
    }

    /**
     * An out-of-range index such as -1 yields colorList[0].
     */
    val selectedColor: PaletteColor
        get() {
            val paletteAdapter = adapter as PaletteAdapter
            return if (paletteAdapter.selectedIndex < 0 || paletteAdapter.selectedIndex >= colorList.size) {
                // return default color
                colorList[0]
            } else colorList[paletteAdapter.selectedIndex]
        }

    private fun initView() {
        PaletteColor.values().forEach({ colorList.add(it) })
        // Only a too-large index is reset here; a negative one falls through to the selectedColor
        // fallback.
        if (selectedColorIndex >= colorList.size) {
            selectedColorIndex = 0
        }
        adapter = PaletteAdapter()
        setHasFixedSize(true)

        layoutManager = GridLayoutManager(context, 8)
        setBackgroundResource(R.drawable.paletteview_bg_shape)
        val bgPadding = DisplayUtils.dpToPx(10f)
        setPadding(bgPadding.toInt(), 0, bgPadding.toInt(), 0)

    }

    inner class PaletteAdapter : RecyclerView.Adapter<ColorViewHolder>() {

        var selectedIndex = selectedColorIndex

        override fun getItemCount(): Int {
            return colorList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.palette_item_layout, parent, false)
            return ColorViewHolder(view)
        }

        override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
            val color = colorList[position]
            holder.bind(color, selectedIndex == position)
            holder.itemView.setOnClickListener {
                selectedIndex = position
                // A full refresh is needed because both the previous and the new selection change
                // size.
                notifyDataSetChanged()
                onColorPicked?.invoke(selectedColor)
            }
        }
    }

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val colorView: View = itemView.findViewById(R.id.color_view)!!
        private val selectorView: View = itemView.findViewById(R.id.color_selector_view)!!

        fun bind(item: PaletteColor, isSelected: Boolean) {
            // Each PaletteColor value is a color string parsed by Color.parseColor to tint the
            // swatch.
            DrawableCompat.setTint(DrawableCompat.wrap(colorView.background as Drawable), Color.parseColor(item.value))
            // A selected swatch grows from 36 by 42 dp to 40 by 46 dp and shows a 24 by 30 dp
            // selector; otherwise the selector is INVISIBLE, so it still takes up its space.
            if (isSelected) {
                val padding = Math.round(DisplayUtils.dpToPx(3f))
                selectorView.visibility = View.VISIBLE
                colorView.layoutParams.height = DisplayUtils.dpToPx(46f).toInt()
                colorView.layoutParams.width = DisplayUtils.dpToPx(40f).toInt()
                selectorView.layoutParams.height = DisplayUtils.dpToPx(30f).toInt()
                selectorView.layoutParams.width = DisplayUtils.dpToPx(24f).toInt()
            } else {
                selectorView.visibility = View.INVISIBLE
                colorView.layoutParams.height = DisplayUtils.dpToPx(42f).toInt()
                colorView.layoutParams.width = DisplayUtils.dpToPx(36f).toInt()
            }
        }
    }
}
