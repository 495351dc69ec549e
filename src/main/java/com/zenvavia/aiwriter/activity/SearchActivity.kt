/*
 * Runs the note search screen: the user types a keyword or taps a saved label, SearchViewModel
 * runs the query, and its LiveData drives the result list, the count, the empty view and error
 * toasts. onCreate must assign viewModel first, then wire views, labels and observers. The
 * observers attach the NoteListAdapter that performSearch later casts and gives the keyword to.
 * The label panel and the results share the screen: clearing the text shows the panel, and any new
 * paged list hides it.
 */
package com.zenvavia.aiwriter.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.arch.paging.PagedList
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.GlideHelper
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.showToast
import com.zenvavia.aiwriter.adapter.NoteListAdapter
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.repository.Status
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.aiwriter.viewmodel.SearchViewModel
import com.zenvavia.aiwriter.widget.LabelsView
import java.util.Timer

class SearchActivity : BaseToolbarActivity() {

    /**
     * Assigned in onCreate before setupLabels and observeViewModel, which both read it; any
     * earlier access throws.
     */
    private lateinit var viewModel: SearchViewModel

    private fun setupSearchViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.tv_search)!!.visibility = View.GONE
        findViewById<EditText>(R.id.edt_search)!!.visibility = View.VISIBLE

        setupListeners()

        val listNoteSearchResult = findViewById<RecyclerView>(R.id.list_search_result)

        listNoteSearchResult!!.addItemDecoration(
            com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration(
                resources.getColor(android.R.color.transparent),
                -1, resources.getDimensionPixelSize(R.dimen.dp_8)
            )
        )
    }

    private fun setupLabels() {
        val data = viewModel.getLabels()
        findViewById<LabelsView>(R.id.labels_view)!!.setLabels(
            false,
            data,
            ContentLabelProvider
        )
        // Tapping a label puts its content in the field, which fires the TextWatcher and shows the
        // clear button, then searches by label id; unlike performSearch, this does not pass a
        // keyword to the adapter.
        findViewById<LabelsView>(R.id.labels_view)!!.setOnLabelClickListener { label, data, position, isChecked ->
            (data as LabelEntity).let {
                findViewById<EditText>(R.id.edt_search)!!.setText(it.content)
                viewModel.searchByLabel(it.id)
                hideSoftKeyboard()
            }
        }
    }

    private fun observeViewModel() {
        val glide = GlideHelper.getRequestManager(this)
        // The lambda given to the adapter reloads through viewModel.refresh; swipe is turned off
        // and load-more is turned on for this list.
        val adapter = NoteListAdapter(this, glide) { viewModel.refresh() }
        adapter.setSwipeDisabled(true)
        adapter.setLoadMoreEnabled(true)
        findViewById<RecyclerView>(R.id.list_search_result)!!.adapter = adapter
        // Every emitted list hides the label panel, so results replace it; a null or empty list
        // shows the empty view instead of rows.
        viewModel.pagedList.observe(this, Observer<PagedList<NoteEntity>> {
            hideLabelLayout()
            findViewById<LinearLayout>(R.id.empty_view)!!.visibility = if (it == null || it.isEmpty()) View.VISIBLE else View.GONE
            adapter.submitList(it)
        })
        viewModel.itemCount.observe(this, Observer<Int> {
            it?.let {
                // A count of 0 hides the counter; any other count, e.g. 12, is shown through the
                // label_search_result_count format string.
                findViewById<TextView>(R.id.tv_search_result_count)!!.visibility = if (it == 0) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_search_result_count)!!.text = getString(R.string.label_search_result_count,it)
            }
        })

        viewModel.refreshState.observe(this, Observer<NetworkState> {
            it?.let {
                // Every state is logged, but only FAILED reaches the user, as a toast of its
                // message, or of an empty string when msg is null.
                AppLog.logError(it.toString())
                when (it.status) {
                    Status.FAILED -> showToast(it.msg ?: "")
                    else -> {
                    }
                }
            }
        })
    }

    private fun setupListeners() {
        // GO on the soft keyboard and a hardware Enter both start the same search; returning true
        // consumes the event.
        findViewById<EditText>(R.id.edt_search)!!.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> {
                    performSearch()
                    true
                }
                else -> false
            }
        }
        findViewById<EditText>(R.id.edt_search)!!.setOnKeyListener { _, keyCode, event ->
            when {
                // Only the key-down event searches, so one Enter press, which also sends a key-up,
                // runs the search once.
                event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER -> {
                    performSearch()
                    true
                }
                else -> false
            }
        }
        findViewById<ImageView>(R.id.btn_clear)!!.setOnClickListener {
            // Clearing the text also triggers afterTextChanged; currentQuery is reset so the view
            // model drops the old keyword.
            findViewById<EditText>(R.id.edt_search)!!.setText("")
            showLabelLayout()
            viewModel.currentQuery = ""
        }
        findViewById<EditText>(R.id.edt_search)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty field brings back the label panel and hides the empty view; the clear
                // button shows only while there is text.
                if (s == null || s.isEmpty()) {
                    showLabelLayout()
                    findViewById<LinearLayout>(R.id.empty_view)!!.visibility = View.GONE
                }
                findViewById<ImageView>(R.id.btn_clear)!!.visibility =
                    if (s == null || s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun performSearch() {
        // Surrounding spaces are trimmed, so input made only of spaces is ignored and starts no
        // search.
        val keyword = findViewById<EditText>(R.id.edt_search)!!.text.trim().toString()
        if (keyword.isNotEmpty()) {
            hideSoftKeyboard()
            // The cast below relies on observeViewModel having attached a NoteListAdapter;
            // setKeyword hands it the searched word.
            viewModel.search(keyword)
            (findViewById<RecyclerView>(R.id.list_search_result)!!.adapter as NoteListAdapter).setKeyword(
                    keyword)
        }
    }

    private fun showLabelLayout() {
        findViewById<View>(R.id.select_label_layout)!!.visibility = View.VISIBLE
    }

    private fun hideLabelLayout() {
        // INVISIBLE rather than GONE keeps the panel's space in the layout while it is hidden.
        findViewById<View>(R.id.select_label_layout)!!.visibility = View.INVISIBLE
    }

    private fun hideSoftKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }

    /**
     * Each call creates a new Timer that runs SoftInputTask once after 300 ms on the timer's own
     * thread, not the UI thread.
     */
    public fun scheduleSoftInput(txtSearchKey: EditText, show: Boolean) {
        Timer().schedule(SoftInputTask(txtSearchKey, show), 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)

        setupSearchViews()
        setupLabels()
        observeViewModel()

        showLabelLayout()

        val txtSearch = findViewById<EditText>(R.id.edt_search)!!
        scheduleSoftInput(txtSearch, true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search_activity, menu)
        // 设置cancel按钮的字体颜色
        val cancelMenuItem = menu!!.findItem(R.id.menu_cancel)
        val title = cancelMenuItem.title
        val ss: SpannableString = SpannableString(title)
        val color: Int =
                resources.getColor(R.color.clear_note_dialog_btn_text_color_left)
        // The span runs from 0 to the title's length, so the whole cancel label takes the color.
        ss.setSpan(ForegroundColorSpan(color), 0, ss.length, 0)
        cancelMenuItem.title = ss
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Cancel closes the keyboard before finishing; every item, cancel included, still
            // falls through to the super call for the return value.
            R.id.menu_cancel -> {
                hideSoftKeyboard()
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
