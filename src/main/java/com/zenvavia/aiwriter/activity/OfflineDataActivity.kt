/*
 * Shows strokes synced offline from the pen and saves them as a note. onCreate loads the note's
 * stroke cache into stroke_view, registers a dot callback and this screen's listener on the shared
 * PenManager, then starts the sync. Each received dot is drawn into stroke_view, and at progress
 * 100 the sync stops and the two save buttons are enabled. Either button stops the cache; when the
 * current cache note reports FINISHED, the view model saves, and its network state then closes the
 * screen. onDestroy undoes the PenManager registrations.
 */
package com.zenvavia.aiwriter.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.showDebugToast
import com.zenvavia.aiwriter.repository.Status
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.viewmodel.OfflineDataViewModel
import com.zenvavia.aiwriter.widget.CommDialog
import com.zenvavia.aiwriter.widget.LoadingDialog
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.callback.PenListener
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.cache.PenCacheStatus
import com.zenvavia.lib.pen.cache.PenDotCacheHelper
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import kotlinx.android.synthetic.main.activity_offline_data.*

class OfflineDataActivity: BaseToolbarActivity() {
    private lateinit var viewModel: OfflineDataViewModel
    private val penListener = OfflineDataListener()

    // Kept in one field so that removeDotCallback in onDestroy gets the same reference that was
    // registered; the lambda returns false for any dot.
    private val dotFilter: (DotUnit) -> Boolean = { false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_data)
        viewModel =
                ViewModelProviders.of(this).get(OfflineDataViewModel::class.java)
        initViews()
        bindPenCache()

        // The dot callback and listener are set before startDataSync, so the listener is in place
        // when the sync begins.
        PenManager.getInstance().setDotCallback(dotFilter)
        PenManager.getInstance().penListener = penListener
        PenManager.getInstance().startDataSync()
    }

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        toolbar.setNavigationOnClickListener {
            requestExit()
        }
        // The view model is not asked to save here; save runs later from the FINISHED status
        // observed in bindPenCache. This button sets isNewNote to true and the merge button sets
        // it to false.
        btn_create_new.setOnClickListener {
            LoadingDialog.show(this, 0, getString(R.string.label_edit_note_saving))
            stroke_view.stopCache()
            viewModel.isNewNote = true
        }
        // The merge choice is shown only when the view model has an existing note.
        btn_merge_last.visibility = if(viewModel.existingNote == null) View.GONE else View.VISIBLE
        btn_merge_last.setOnClickListener {
            LoadingDialog.show(this, 0, getString(R.string.label_edit_note_saving))
            stroke_view.stopCache()
            viewModel.isNewNote = false
        }
        // A null state is skipped, and states other than SUCCESS and FAILED are ignored. Both of
        // those dismiss the loading dialog and close the screen, but only SUCCESS shows the saved
        // toast.
        viewModel.networkState.observe(this, Observer { networkState ->
            if (networkState != null) {
                showDebugToast(networkState.toString())
                AppLog.logError(TAG, networkState.toString())
                when (networkState.status) {
                    Status.SUCCESS -> {
                        ToastHelper.showMidToast(this, getString(R.string.toast_offline_data_saved))
                        LoadingDialog.dismiss()
                        finish()
                    }
                    Status.FAILED -> {
                        LoadingDialog.dismiss()
                        finish()
                    }
                    else -> {
                        //ignore
                    }
                }
            }
        })
    }

    private fun bindPenCache() {
        PenDotCacheHelper.setAction(PenStroke.ACTION_STROKE)
        // If PenCacheManager has no current note, the ?. chain skips the observer, and save is
        // never triggered from this method.
        stroke_view.loadCacheWithCallback(viewModel.note.noteId)
        PenCacheManager.getInstance().currentNote?.statusLiveData?.observe(this, Observer { event ->
            if (event == null) return@Observer
            // Only FINISHED leads to save; other statuses do nothing.
            when (event.status) {
                PenCacheStatus.FINISHED -> {
                    viewModel.save()
                }
            }
        })
    }

    private fun requestExit() {
        // Back and toolbar navigation both route here. The left button only closes the dialog; the
        // right one closes it and finishes the activity.
        CommDialog.Builder()
                .setMessage(getString(R.string.offline_exit_dialog_message))
                .setLeftButton(getString(R.string.offline_exit_dialog_left_button_text), DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
                .setRightButton(getString(R.string.offline_exit_dialog_right_button_text), DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    finish()
                })
                .build()
                .show(supportFragmentManager)
    }

    override fun onBackPressed() {
        requestExit()
    }

    override fun onDestroy() {
        // PenManager is a shared instance, so this screen's callbacks are cleared to stop it holding
        // OfflineDataListener, an inner class that references this activity; a listener set since then
        // (the note list's, on its resume) is not this screen's and stays.
        PenManager.getInstance().removeDotCallback(dotFilter)
        if (PenManager.getInstance().penListener === penListener) PenManager.getInstance().penListener = null
        super.onDestroy()
    }

    private inner class OfflineDataListener : PenListener {
        override fun onOfflineDataCount(count: Int) {

        }

        override fun onOfflineDataReceive(dot: DotUnit) {
            // Dots get the same action that bindPenCache sets on PenDotCacheHelper.
            dot.actionType = PenStroke.ACTION_STROKE
            stroke_view.addDot(dot)
        }

        override fun onOfflineDataReceiveProgress(progress: Int) {
            // Only the value 100 ends the sync. Lower progress values leave the loading view
            // showing and the buttons as they were.
            if (progress == 100) {
                loading_view.visibility = View.GONE
                PenManager.getInstance().stopDataSync()
                btn_merge_last.isEnabled = true
                btn_create_new.isEnabled = true
            }
        }
    }

    companion object {
        /**
         * Used as the tag when each non-null network state is logged.
         */
        private val TAG = OfflineDataActivity::class.java.simpleName
    }

}
