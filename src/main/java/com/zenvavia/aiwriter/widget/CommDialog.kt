/*
 * Shows a dialog with up to two buttons whose title, message or custom view, button texts, colors
 * and listeners come from a Builder. build() hands that Builder to a new dialog instance, which
 * keeps it and reads it only when the dialog starts. The layout is inflated in onCreateView.
 * setupViews then fills in its parts and shows or hides each one every time onStart runs, finding
 * views through a small id-to-view cache that onDestroyView empties. Both buttons share one click
 * listener, which tells them apart by the DialogInterface constant stored in each button's tag.
 */
package com.zenvavia.aiwriter.widget

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.clipboard.DisplayUtils
import java.util.HashMap

class CommDialog : BaseDialog(), DialogInterface {

    /**
     * Filled lazily by findViewById and emptied in onDestroyView, so lookups after the view is
     * rebuilt search the new layout instead of returning views from the old one.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Replaced by build(). A dialog made with the no-argument constructor keeps this empty
     * Builder, so it shows only the bottom bar, with both buttons hidden.
     */
    private var builder = Builder()

    /**
     * These pixel values are worked out from dp once, when the class is first used.
     */
    companion object {
        /** 有标题时，message顶部距离标题的间距 */
        private val messagePaddingTopWithTitle = DisplayUtils.dpToPx(15F).toInt()

        /** 有标题时，message底部的间距 */
        private val messagePaddingBottomWithTitle = DisplayUtils.dpToPx(20F).toInt()

        /** 无标题时，message顶部的边距 */
        private val messagePaddingTopNoTitle = DisplayUtils.dpToPx(32F).toInt()

        /** 无标题时，message底部的边距 */
        private val messagePaddingBottomNoTitle = DisplayUtils.dpToPx(32F).toInt()

    }

    /**
     * Uses a fixed tag, so every dialog shown this way is added under the same name.
     */
    fun show(manager: FragmentManager) {
        show(manager, "CommDialog")
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Cancelling does the same as dismissing; there is no separate cancel path.
     */
    override fun cancel() {
        dismiss()
    }

    /**
     * Looks in the cache first and asks the inflated view only on a miss. A null result is stored
     * but reads back as a miss, so an id missing from the layout is searched again on each call.
     * Before onCreateView has returned a view, this returns null and caches nothing.
     */
    override fun findViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            val parentView = this.view ?: return null
            view = parentView.findViewById<View>(id)
            viewCache!![id] = view
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Builder, with its texts and listeners, is not kept when the fragment is made again
        // (a rotation, a restored process), so a restored dialog closes instead of showing empty.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Runs before the layout is set. The title feature must be requested before content is added,
     * taps outside do not close the dialog, and the transparent window background leaves only the
     * inflated layout to draw the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.comm_dialog_layout, container, false)!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * setupViews runs on every start, not only the first, so the Builder's values are applied
     * again each time the dialog comes back into view.
     */
    override fun onStart() {
        super.onStart()
        setupViews()
    }

    // setup dialog views
    private fun setupViews() {
        // left button
        var v = findViewById(R.id.comm_dialog_left_btn) as Button
        // buttonClickListener switches on these tags: left is the negative button and right the
        // positive one.
        v.tag = DialogInterface.BUTTON_NEGATIVE
        v = findViewById(R.id.comm_dialog_right_btn) as Button
        v.tag = DialogInterface.BUTTON_POSITIVE

        (findViewById(R.id.comm_dialog_left_btn) as Button).setOnClickListener(buttonClickListener)
        (findViewById(R.id.comm_dialog_right_btn) as Button).setOnClickListener(buttonClickListener)

        // The message padding keeps the layout's left and right values and picks top and bottom by
        // title. With a title it is 15 dp above and 20 dp below; without one it is 32 dp on both.
        val messageView: TextView
        var paddingLeft: Int
        var paddingTop: Int
        var paddingRight: Int
        var paddingBottom: Int
        // title
        if (!TextUtils.isEmpty(builder.getTitle())) {
            (findViewById(R.id.comm_dialog_top_ll) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_title) as TextView).text = builder.getTitle()
            (findViewById(R.id.comm_dialog_message) as TextView)
                .setTextColor(ContextCompat.getColor(context!!, R.color.comm_dialog_message_color))

            messageView = findViewById(R.id.comm_dialog_message) as TextView
            paddingLeft = messageView.paddingLeft
            paddingTop = messagePaddingTopWithTitle
            paddingRight = messageView.paddingRight
            paddingBottom = messagePaddingBottomWithTitle

        } else {
            (findViewById(R.id.comm_dialog_top_ll) as LinearLayout).visibility = View.GONE
            (findViewById(R.id.comm_dialog_message) as TextView)
                .setTextColor(ContextCompat.getColor(context!!, R.color.comm_dialog_message_no_title_color))

            messageView = findViewById(R.id.comm_dialog_message) as TextView
            paddingLeft = messageView.paddingLeft
            paddingTop = messagePaddingTopNoTitle
            paddingRight = messageView.paddingRight
            paddingBottom = messagePaddingBottomNoTitle
        }
        // The padding is set even if the message is hidden below. A non-empty message wins over a
        // custom view, so the custom view is added only when the message is null or empty. With
        // neither, the whole center block is hidden.
        messageView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

        // message or custom view
        if (!TextUtils.isEmpty(builder.getMessage())) {    // message
            (findViewById(R.id.comm_dialog_center_ll) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_message) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_custom_container) as FrameLayout).visibility = View.GONE
            (findViewById(R.id.comm_dialog_message) as TextView).text = builder.getMessage()
        } else if (builder.getCustomView() != null) {  // custom view
            (findViewById(R.id.comm_dialog_center_ll) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_message) as TextView).visibility = View.GONE
            (findViewById(R.id.comm_dialog_custom_container) as FrameLayout).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_custom_container) as FrameLayout).addView(builder.getCustomView())
        } else {
            (findViewById(R.id.comm_dialog_center_ll) as LinearLayout).visibility = View.GONE
        }

        // button
        if (!TextUtils.isEmpty(builder.getLeftButtonText())) {   // left button
            (findViewById(R.id.comm_dialog_left_btn) as Button).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_left_btn) as Button).text = builder.getLeftButtonText()
            (findViewById(R.id.comm_dialog_left_btn) as Button).isEnabled = builder.isLeftButtonEnabled()
        } else {
            (findViewById(R.id.comm_dialog_left_btn) as Button).visibility = View.GONE
            (findViewById(R.id.comm_dialog_button_divider))!!.visibility = View.GONE
        }

        // As in the left branch above, empty text hides both the button and the divider, so the
        // divider stays only when both buttons have text.
        if (!TextUtils.isEmpty(builder.getRightButtonText())) {  // right button
            (findViewById(R.id.comm_dialog_right_btn) as Button).visibility = View.VISIBLE
            (findViewById(R.id.comm_dialog_right_btn) as Button).text = builder.getRightButtonText()
            (findViewById(R.id.comm_dialog_right_btn) as Button).isEnabled = builder.isRightButtonEnabled()
        } else {
            (findViewById(R.id.comm_dialog_right_btn) as Button).visibility = View.GONE
            (findViewById(R.id.comm_dialog_button_divider))!!.visibility = View.GONE
        }

        // Runs after the text checks, so it hides the left button even when it has text. It also
        // gives the right button the single-button background.
        if (builder.isSingleButton()) {
            (findViewById(R.id.comm_dialog_left_btn) as Button).visibility = View.GONE
            (findViewById(R.id.comm_dialog_button_divider))!!.visibility = View.GONE
            (findViewById(R.id.comm_dialog_right_btn) as Button).setBackgroundResource(R.drawable.comm_dialog_single_btn_bg_shape)
        }

        // A color of 0 means unset and leaves the layout's text color in place; the right button
        // below follows the same rule.
        if (builder.getLeftButtonTextColor() != 0) {
            (findViewById(R.id.comm_dialog_left_btn) as Button).setTextColor(builder.getLeftButtonTextColor())
        }

        if (builder.getRightButtonTextColor() != 0) {
            (findViewById(R.id.comm_dialog_right_btn) as Button).setTextColor(builder.getRightButtonTextColor())
        }

        (findViewById(R.id.comm_dialog_bottom_ll) as LinearLayout).visibility = View.VISIBLE
    }

    /**
     * When a listener is set, it gets this dialog and the button constant, and the dialog stays
     * open unless the listener closes it. The elvis branch runs only when the listener is null,
     * because onClick returns Unit, which let passes on as non-null. With no listener, the tap
     * just dismisses the dialog. Tags other than these two constants are ignored.
     */
    private val buttonClickListener = View.OnClickListener { v ->
        when (v.tag as Int) {
            DialogInterface.BUTTON_POSITIVE -> {
                builder.getRightButtonListener()?.let { builder.getRightButtonListener()!!.onClick(this, DialogInterface.BUTTON_POSITIVE) }
                    ?: dismiss()
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                builder.getLeftButtonListener()?.let { builder.getLeftButtonListener()!!.onClick(this, DialogInterface.BUTTON_NEGATIVE) }
                    ?: dismiss()
            }

            else -> {
            }
        }
    }

    /**
     * Holds the dialog's settings. Setters return the Builder for chaining, and getters return
     * null, 0 or the field defaults for anything never set. The dialog reads this same object in
     * onStart, so changes made after build() but before the dialog starts still show.
     */
    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var leftButtonText: String? = null
        private var rightButtonText: String? = null
        private var leftButtonTextColor: Int = 0
        private var rightButtonTextColor: Int = 0
        private var leftButtonListener: DialogInterface.OnClickListener? = null
        private var rightButtonListener: DialogInterface.OnClickListener? = null
        private var customView: View? = null
        private var leftButtonEnabled = true
        private var rightButtonEnabled = true
        private var singleButton = false

        fun getTitle(): String? {
            return title
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setLeftButtonTextColor(leftButtonTextColor: Int): Builder {
            this.leftButtonTextColor = leftButtonTextColor
            return this
        }

        fun setRightButtonTextColor(rightButtonTextColor: Int): Builder {
            this.rightButtonTextColor = rightButtonTextColor
            return this
        }

        fun getMessage(): String? {
            return message
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun getLeftButtonText(): String? {
            return leftButtonText
        }

        /**
         * A null listener makes a tap on this button simply dismiss the dialog.
         */
        fun setLeftButton(leftButtonText: String, listener: DialogInterface.OnClickListener?): Builder {
            this.leftButtonText = leftButtonText
            this.leftButtonListener = listener
            return this
        }

        fun getRightButtonText(): String? {
            return rightButtonText
        }

        fun setRightButton(rightButtonText: String, listener: DialogInterface.OnClickListener?): Builder {
            this.rightButtonText = rightButtonText
            this.rightButtonListener = listener
            return this
        }

        fun getLeftButtonTextColor(): Int {
            return leftButtonTextColor
        }

        fun getRightButtonTextColor(): Int {
            return rightButtonTextColor
        }

        fun getLeftButtonListener(): DialogInterface.OnClickListener? {
            return leftButtonListener
        }

        fun getRightButtonListener(): DialogInterface.OnClickListener? {
            return rightButtonListener
        }

        fun getCustomView(): View? {
            return customView
        }

        fun isLeftButtonEnabled(): Boolean {
            return leftButtonEnabled
        }

        fun isRightButtonEnabled(): Boolean {
            return rightButtonEnabled
        }

        fun isSingleButton(): Boolean {
            return singleButton
        }

        /**
         * Each call makes a new dialog that shares this one Builder, so dialogs built from it show
         * the same settings and see each other's later changes.
         */
        fun build(): CommDialog {
            val dialog = CommDialog()
            dialog.builder = this
            return dialog
        }
    }

}
