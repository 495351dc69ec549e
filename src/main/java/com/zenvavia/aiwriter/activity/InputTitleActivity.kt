/*
 * Lets the user edit a note's title and choose its labels, then hands the result back to the
 * calling screen. onCreate sets up the toolbar and the label DAO, wires the title field, then
 * calls initLabels. initLabels loads every label from the Room database into the LabelsView and
 * fills the title and selection from the ResultData passed in as "arg_result_data". New labels are
 * created through NoteLabelLogic, stored locally, and the list is rebuilt. On save, hasChanges
 * compares the current title and selected labels with that input and returns RESULT_OK with a
 * fresh ResultData only when something differs.
 */
package com.zenvavia.aiwriter.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.model.jbean.NoteLabelEditBean
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.zenvavia.aiwriter.room.dao.LabelDao
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.user.note.NoteLabelLogic
import com.zenvavia.aiwriter.widget.LabelsView
import kotlinx.android.synthetic.main.activity_input_title.*
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

/**
 * 笔记标题编辑界面
 */
class InputTitleActivity : BaseToolbarActivity() {
    /**
     * Set in onCreate before initLabels runs; the new-label callback inserts through it.
     */
    private var labelDao: LabelDao? = null

    /**
     * Assigned in initLabels only when the intent carries the extra; hasChanges reads it, so the
     * save path needs the caller to pass a ResultData.
     */
    private lateinit var curData: ResultData

    /**
     * Returns the positions in labels whose id matches some old label, in the order of labels. For
     * example, ids [5, 7, 9] with old ids [9, 5] give [0, 2].
     */
    private fun findSelectedIndices(labels: List<LabelEntity>, oldLabels: List<LabelEntity>): ArrayList<Int> {
        val selectLabels = ArrayList<Int>()
        for (index in labels.indices) {
            for (label in oldLabels) {
                if (labels[index].id == label.id){
                    selectLabels.add(index)
                }
            }
        }
        return selectLabels
    }

    /**
     * The clear button empties the field, and the watcher then hides the button because the text
     * is empty.
     */
    private fun setupInputListeners() {
        btn_clear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                edt_note_name.setText("")
            }
        })
        edt_note_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btn_clear.visibility = if (s != null && s.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    /**
     * The labels list is read once per call; the listeners below capture it, so a newly added
     * label is only seen after the rebuild at the end of the add callback.
     */
    private fun initLabels() {
        val labels = RoomAiWriterDatabase.getInstance(this)
            .labelDao().getLabels()
        labels_view.setLabels<LabelEntity>(true, labels, LabelsView.LabelTextProvider<LabelEntity> { _, _, data -> data.content })
        // Adding is offered only while fewer than 10 labels exist; this matches the check on
        // labels.size before a new label is created.
        labels_view.setAddEnabled(labels.size < 10)
        labels_view.setOnLabelClickListener(object : LabelsView.LabelClickListener {
            override fun onLabelClick(tv: TextView?, selectLabels: Any?, position: Int, isSelect: Boolean) {
                // Only shows a toast when a click would select a fourth or later label; it does
                // not change the selection itself here.
                if (labels_view.selectLabels.size >= 3 && isSelect) {
                    ToastHelper.showMidToast(this@InputTitleActivity, getString(R.string.select_label_count_limit_tip))
                }
            }
        })
        labels_view.setGetEtLabelListener(object : LabelsView.LabelInputListener {
            override fun onLabelInput(content: String) {
                if (TextUtils.isEmpty(content)) {
                    ToastHelper.showMidToast(this@InputTitleActivity, getString(R.string.input_title_tag))
                    return
                }
                // Names must differ exactly, so a label matching an existing one only by case is
                // accepted.
                for (label in labels) {
                    if (label.content == content) {
                        ToastHelper.showMidToast(this@InputTitleActivity, getString(R.string.label_name_exist))
                        return
                    }
                }
                // More than 9 means 10 or more labels, the same limit that disables adding at the
                // top of this method.
                if (labels.size > 9) {
                    ToastHelper.showMidToast(
                        this@InputTitleActivity,
                        getString(R.string.toast_max_label_count_limit)
                    )
                } else {
                    NoteLabelLogic.editNoteLabel(
                        this@InputTitleActivity,
                        NoteLabelLogic.EDIT_NONE,
                        null,
                        content,
                        object : NoteLabelLogic.NoteLabelEditCallback {
                            override fun onLabelEdited(labelEditBean: NoteLabelEditBean?) {
                                // The id comes from the edit callback, so the local row uses the
                                // id NoteLabelLogic reports rather than one made here.
                                val labelEntity: LabelEntity =
                                    LabelEntity(labelEditBean!!.labelId, content)
                                labelDao!!.insert(labelEntity)
                                ToastHelper.showMidToast(
                                    this@InputTitleActivity,
                                    getString(R.string.add_label_success)
                                )
                                // Reloads labels from the database and sets up the view again; it
                                // also rereads the extra and sets the selection again from the
                                // passed-in labels.
                                initLabels()
                            }
                        })
                }
            }
        })

        var resultData = intent.getSerializableExtra("arg_result_data")

        if(resultData!=null){
            curData = resultData as ResultData

            // Only fills an empty field, so the rebuild after adding a label keeps whatever title
            // the user has typed.
            if(edt_note_name.text.isEmpty()){
                edt_note_name.setText(curData.noteName)
            }
            edt_note_name.setSelection(edt_note_name.text.length)

            var oldLabels = curData.labels
            if(oldLabels!=null){
                var selectLabelIndex = findSelectedIndices(labels,  oldLabels)
                labels_view.setSelects(selectLabelIndex)
            }
        }
    }

    /**
     * Returns true as soon as one difference is found: the title (a null old title counts as ""),
     * then the number of labels, then whether any old label id is missing from the selection.
     */
    private fun hasChanges(): Boolean {
        var changeNoteName = edt_note_name.text.toString()
        var newLabels = labels_view.getSelectLabelDatas<LabelEntity>()

        if (changeNoteName != (if(curData.noteName == null) "" else curData.noteName)) {
            return true
        }

        var count = if(curData.labels != null) curData.labels!!.size else 0

        // A null old list counts as zero labels, so selecting nothing matches it.
        if (newLabels.size != count) {
            return true
        }

        // With equal counts, finding every old id means the same set. For example, old [A, B] and
        // new [B, C] both have size 2, but A is missing, so the result is true.
        if (curData.labels != null) {
            for (oldlabelEntity in curData.labels!!) {
                if (!newLabels.any { labelEntity -> oldlabelEntity.id == labelEntity.id }) {
                    return true
                }
            }
        }
        return false
    }


    //延时启动编辑器
    public fun showKeyboardDelayed(txtSearchKey: EditText, show: Boolean) {
        // Uses a one-shot Timer, so the input-method call runs 300 ms later on the timer's own
        // thread, not on the UI thread.
        val timer = Timer()
        val showKeyboardTask = object : TimerTask() {
            override fun run() {
                val imm = txtSearchKey.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // show=true asks for the keyboard on the field; false hides it using the field's
                // window token.
                if (show) {
                    imm.showSoftInput(txtSearchKey, 0)
                } else {
                    imm.hideSoftInputFromWindow(txtSearchKey.windowToken, 0)
                }
                // the one task has run, so the timer's thread can end
                timer.cancel()
            }
        }
        timer.schedule(showKeyboardTask, 300)
    }

    /**
     * Returns null until onCreate has run.
     */
    fun getLabelDao(): LabelDao? {
        return labelDao
    }


    /**
     * Hides the keyboard from the window of the currently focused view, and only while the input
     * method manager reports it is active.
     */
    fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputManager.isActive) {
            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
        hideKeyboard()
        finish()
    }

    /**
     * The layout must be set before the synthetic views are touched, and labelDao must be set
     * before initLabels, whose add callback uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_title)

        setSupportActionBar(toolbar)
        labelDao = RoomAiWriterDatabase.getInstance(this).labelDao()

        // No up arrow is shown, yet a navigation click still cancels and closes the screen.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setResult(Activity.RESULT_CANCELED)
                hideKeyboard()
                finish()
            }
        })

        // Must come before initLabels so that the title filled in there triggers the watcher and
        // shows the clear button.
        setupInputListeners()
        initLabels()

        //启动编辑器
        showKeyboardDelayed(edt_note_name, true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_select_label, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Travels through Intent extras as Serializable, so each LabelEntity in it is serialized too.
     */
    data class ResultData(
        val noteName: String?,
        val labels: List<LabelEntity>?
    ) : Serializable

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            if (hasChanges()) {
                var intent = Intent()
                // Uses the same extra key that initLabels reads, so the caller can pass this
                // result back in unchanged.
                intent.putExtra("arg_result_data", ResultData(edt_note_name.text.toString(), labels_view.getSelectLabelDatas()))
                setResult(Activity.RESULT_OK, intent)
            }else{
                setResult(Activity.RESULT_CANCELED)
            }
            hideKeyboard()
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
