/*
 * Builds and shows a PopupWindow whose content sits inside a rounded CardView with small vertical
 * margins. Callers set a size and content view on the nested Builder, then call build(), which
 * creates the window once and stores it with its final width and height. The show methods and
 * dismiss act only on that stored window and do nothing before build() has run. When no size is
 * given, the content is measured after creation so the centering math in showAbove and
 * showAsDropDown has real pixel sizes.
 */
package com.zenvavia.aiwriter.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.CardView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.zenvavia.aiwriter.clipboard.DisplayUtils

/**
 * 自定义的弹出窗口
 * @see android.widget.PopupWindow
 */
class CustomPopup private constructor(private val context: Context) {

    /**
     * Layout to inflate when no content view is given; -1 means none, and setContentView resets it
     * to -1.
     */
    private var layoutResId: Int = -1
    private var contentView: View? = null
    /**
     * Pixel sizes; 0 means not set and becomes WRAP_CONTENT in createPopupWindow, then is replaced
     * by the measured size.
     */
    private var width = 0
    private var height = 0
    private var focusable: Boolean = false
    private var outsideTouchable: Boolean = false
    private var popupWindow: PopupWindow? = null
    /**
     * A -1 in these fields marks the option as not set, so the PopupWindow default is left in
     * place.
     */
    private var animationStyle = -1
    private var clippingEnabled = true
    private var ignoreCheekPress = false
    private var backgroundColor = -1
    private var inputMethodMode = -1
    private var softInputMode = -1
    private var touchable = true
    private var dismissListener: PopupWindow.OnDismissListener? = null
    private var touchInterceptor: View.OnTouchListener? = null


    /**
     * Options behind a -1 or null check are applied only when given, while clipping and
     * touchability are always written.
     */
    private fun applyOptions(popupWindow: PopupWindow) {
        popupWindow.isClippingEnabled = clippingEnabled
        if (ignoreCheekPress) {
            popupWindow.setIgnoreCheekPress()
        }
        if (inputMethodMode != -1) {
            popupWindow.inputMethodMode = inputMethodMode
        }
        if (softInputMode != -1) {
            popupWindow.softInputMode = softInputMode
        }
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener)
        }
        if (touchInterceptor != null) {
            popupWindow.setTouchInterceptor(touchInterceptor)
        }
        popupWindow.isTouchable = touchable
    }

    /**
     * 创建弹出窗口，内容包裹在CardView中
     */
    @SuppressLint("InflateParams")
    private fun createPopupWindow(): PopupWindow {
        if (contentView == null)
            contentView = LayoutInflater.from(context).inflate(layoutResId, null)

        // A view can have only one parent, so content still attached elsewhere, such as from an
        // earlier build, is detached before joining the card.
        val parent = contentView?.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(contentView)
        }

        val wrapperLayout = FrameLayout(context)
        val fParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        val dp2 = DisplayUtils.dpToPx(2f).toInt()
        fParams.setMargins(0, dp2, 0, dp2)
        val card = CardView(context)
        card.cardElevation = DisplayUtils.dpToPx(0f)
        card.radius = DisplayUtils.dpToPx(2f)
        wrapperLayout.addView(card, fParams)
        card.addView(contentView)

        if (backgroundColor != -1) {
            card.setBackgroundColor(backgroundColor)
        }

        // WRAP_CONTENT is negative, so an unset size also triggers the measuring step below.
        width = if (width == 0) RelativeLayout.LayoutParams.WRAP_CONTENT else width
        height = if (height == 0) RelativeLayout.LayoutParams.WRAP_CONTENT else height
        popupWindow = PopupWindow(wrapperLayout, width, height)

        if (animationStyle != -1) {
            popupWindow!!.animationStyle = this.animationStyle
        }

        applyOptions(popupWindow!!)
        popupWindow!!.isFocusable = focusable
        // A transparent window background keeps a rectangle from showing behind the card's rounded
        // corners.
        popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow!!.isOutsideTouchable = outsideTouchable

        //不设置宽高的时候，获取部分高度
        if (width <= 0 || height <= 0) {
            // Measuring without constraints gives the content's natural size; content measuring
            // 300 by 120 px replaces WRAP_CONTENT with 300 and 120.
            popupWindow!!.contentView.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED)
            if (width <= 0)
                width = popupWindow!!.contentView.measuredWidth
            if (height <= 0)
                height = popupWindow!!.contentView.measuredHeight
        }
        popupWindow!!.update()
        return popupWindow as PopupWindow
    }

    /**
     * Centers the popup over the anchor in screen coordinates; an anchor at (100, 500), 200 px
     * wide, with a 120 by 80 popup and offsetY 10 gives x = 100 + 100 - 60 = 140 and y = 500 - 80
     * - 10 = 410.
     */
    fun showAbove(anchor: View, offsetY: Int): CustomPopup {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        showAtLocation(anchor, Gravity.NO_GRAVITY,
                location[0] + anchor.width / 2 - width / 2,
                location[1] - height - offsetY)
        return this
    }

    fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int): CustomPopup {
        popupWindow?.showAtLocation(parent, gravity, x, y)
        return this
    }

    /**
     * Show anchor view bottom
     */
    fun showAsDropDown(anchor: View, isCenter: Boolean, offsetY: Int): CustomPopup {
        // Center the popup horizontally on the anchor
        val xOff = if (isCenter) anchor.width / 2 - width / 2 else 0
        // With isCenter, a 200 px anchor and a 120 px popup give xOff = 100 - 60 = 40, lining up
        // the two middles.
        popupWindow?.showAsDropDown(anchor, xOff, offsetY)
        return this
    }

    fun dismiss() {
        popupWindow?.dismiss()
    }


    /**
     * Popup构建器
     */
    class Builder(context: Context) {
        /**
         * Setters write straight into the popup's private fields, so calls made after build() do
         * not reach the window already created.
         */
        private val popup = CustomPopup(context)
        fun setSize(width: Int, height: Int): Builder {
            this.popup.width = width
            this.popup.height = height
            return this
        }

        fun setContentView(customView: View): Builder {
            popup.contentView = customView
            popup.layoutResId = -1
            return this
        }

        fun build(): CustomPopup {
            popup.createPopupWindow()
            return this.popup
        }
    }

}
