/*
 * Runs the note-editing screen. It takes a NoteEntity from the intent, or makes a new one titled
 * with a timestamp suffix, wraps it in an EditNoteViewModel, and draws pen dots from PenManager
 * into stroke_view. The toolbar switches between stroke, mark and eraser modes and opens colour
 * palettes in popups. onClick and strokeListener share state through markMode, drawingSuppressed
 * and the menu-open flags. Saving is driven by events: back press stops the cache, the FINISHED
 * cache status queues uploads and calls saveIfDirty, and the view model's result LiveData closes
 * the screen. Downloads report through mutableResult, and refreshStrokes then loads the cache and
 * observes its status.
 */
package com.zenvavia.aiwriter.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.showDebugToast
import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.clipboard.AudioRecorderHelper
import com.zenvavia.aiwriter.clipboard.DisplayUtils
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.constants.FileType
import com.zenvavia.aiwriter.menu.MenuConnectActionProvider
import com.zenvavia.aiwriter.oss.OssFileManager
import com.zenvavia.aiwriter.oss.UploadTask
import com.zenvavia.aiwriter.pen.activity.HDRActivity
import com.zenvavia.aiwriter.pen.activity.ReplayActivity
import com.zenvavia.aiwriter.repository.Status
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.aiwriter.user.common.PermissionHelper
import com.zenvavia.aiwriter.user.common.ShareExporter
import com.zenvavia.aiwriter.user.common.ShareHelper
import com.zenvavia.aiwriter.user.common.StatusBarHelper
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.user.note.HdrHelper
import com.zenvavia.aiwriter.viewmodel.EditNoteViewModel
import com.zenvavia.aiwriter.widget.CommDialog
import com.zenvavia.aiwriter.widget.CustomPopup
import com.zenvavia.aiwriter.widget.EraserPicker
import com.zenvavia.aiwriter.widget.LoadingDialog
import com.zenvavia.aiwriter.widget.PaletteView
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.cache.PenDotCacheHelper
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.cache.PenCacheStatus
import com.zenvavia.lib.pen.constants.PaletteColor
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.zenvavia.lib.pen.ui.view.StrokeView
import com.czt.mp3recorder.Mp3Recorder
import com.hwangjr.rxbus.RxBus
import com.tencent.stat.StatService
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_edit_note.*
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Properties

/**
 * Implements View.OnClickListener, so every toolbar button and the revoke view go through the
 * single onClick, which branches on the view id.
 */
class EditNoteActivity : AppCompatActivity(), View.OnClickListener {

    companion object {

        /**
         * Log tag used with both AppLog and android.util.Log.
         */
        val TAG: String = EditNoteActivity::class.java.simpleName

    }

    /**
     * Used here only to turn a size index (0, 1 or 2) into selectEraserRadius, which is then
     * passed to stroke_view.
     */
    private lateinit var eraserPicker: EraserPicker
    /**
     * A new popup is built each time the mark palette opens. It is kept here so that later taps
     * can dismiss it, and it is null until the first open.
     */
    private var markPalettePopup: CustomPopup? = null
    /**
     * True while the mark palette popup is showing. A second tap on the already selected mark
     * button closes it instead of opening another.
     */
    private var markMenuOpen = false
    private lateinit var paletteView: PaletteView
    private lateinit var paletteMarkView: PaletteView
    private var strokePalettePopup: CustomPopup? = null
    /**
     * Same role as markMenuOpen, for the stroke palette popup.
     */
    private var intelligenceMenuOpen = false
    private lateinit var viewModel: EditNoteViewModel
    // true: 批注模式   false: 智能笔触模式
    private var markMode = false
    /**
     * Shown in tv_audio_count. It starts at the size of note.recordFiles, and only manual
     * recording saves increment it.
     */
    private var audioCount: Int = 0
    /**
     * lateinit, assigned in onCreateOptionsMenu only when the menu contains menu_connect.
     */
    private lateinit var connectActionProvider: MenuConnectActionProvider

    private var eraserChooserVisible = false // 橡皮选择 是否显示
    /**
     * Remembered so that updateToolbarLayout and strokeListener can reapply the colour to
     * stroke_view and to the button icon.
     */
    private var penColor = PaletteColor.COLOR_0
    /**
     * Mark colour, which defaults to COLOR_4. It is reapplied in the same way as penColor.
     */
    private var markColor = PaletteColor.COLOR_4
    private var drawingSuppressed = false // 是否绘制  清除

    /**
     * Order matters here: initView sets the default colours on stroke_view, the view model must
     * exist before observeViewModel, and the observers are attached before downloadMissingFiles so
     * that its progress reaches the mutableResult observer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_note)
        initView()
        setupStatusBar()
        // The cast to NoteEntity? lets a missing extra fall through to the elvis branch, which
        // builds a fresh note whose title comes from timestampSuffix.
        val note = intent.getSerializableExtra("arg_note_bean") as NoteEntity? ?: NoteEntity(
                EditNoteViewModel.NoteTitleHelper.timestampSuffix())

        // apply runs only when recordFiles is non-null. Otherwise audioCount stays 0 and the count
        // label is left as the layout set it.
        note.recordFiles?.apply { audioCount = size }  // 语音数量
        // A note that already has dot files gets a white canvas. The CLEARALL handler switches it
        // back to note_edit_bg.
        if (null != note.dotFiles) stroke_view.setBackgroundColor(Color.WHITE)

        // A custom factory is needed because EditNoteViewModel takes the note and the application.
        // ViewModelProviders keeps one instance per activity, so after a configuration change the
        // existing view model is returned and this factory is not called again.
        viewModel = ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return EditNoteViewModel(note, application) as T
            }
        }).get(EditNoteViewModel::class.java)
        // Registers this activity with RxBus.
        RxBus.get().register(this)
        observeViewModel()
        viewModel.downloadMissingFiles()
        if (audioCount > 0) tv_audio_count.text = audioCount.toString()
        // The smart stroke mode is selected by default, so updateToolbarLayout enlarges
        // btn_intelligence_pen and applies penColor.
        btn_intelligence_pen.isSelected = true    // 默认 智能笔触
        updateToolbarLayout()
    }
    /**
     * Applies the mark colour to stroke_view, stores it in markColor and swaps the
     * btn_stroke_color icon to the matching selector. COLOR_4 and any colour not listed fall to
     * the else branch, which gives selector4.
     */
    private fun setMarkColor(color:PaletteColor) {
        stroke_view.setMarkColor(color, true)
        markColor = color
        val backgroundResourceId = when(color) {
            PaletteColor.COLOR_0 -> R.drawable.mk_pen_color_selector0
            PaletteColor.COLOR_1 -> R.drawable.mk_pen_color_selector1
            PaletteColor.COLOR_2 -> R.drawable.mk_pen_color_selector2
            PaletteColor.COLOR_3 -> R.drawable.mk_pen_color_selector3
            PaletteColor.COLOR_5 -> R.drawable.mk_pen_color_selector5
            PaletteColor.COLOR_6 -> R.drawable.mk_pen_color_selector6
            PaletteColor.COLOR_7 -> R.drawable.mk_pen_color_selector7
            else -> R.drawable.mk_pen_color_selector4
        }
        btn_stroke_color.setImageResource(backgroundResourceId)
    }

    /**
     * Same pattern as setMarkColor for the pen colour and btn_intelligence_pen. Here the else
     * branch covers COLOR_0 and any unlisted colour, giving selector0.
     */
    private fun setPenColor(color: PaletteColor) {
        stroke_view.setStrokeColor(color, true)
        penColor = color

        val backgroundResourceId = when(color) {
            PaletteColor.COLOR_1 -> R.drawable.intelligence_pen_color_selector1
            PaletteColor.COLOR_2 -> R.drawable.intelligence_pen_color_selector2
            PaletteColor.COLOR_3 -> R.drawable.intelligence_pen_color_selector3
            PaletteColor.COLOR_4 -> R.drawable.intelligence_pen_color_selector4
            PaletteColor.COLOR_5 -> R.drawable.intelligence_pen_color_selector5
            PaletteColor.COLOR_6 -> R.drawable.intelligence_pen_color_selector6
            PaletteColor.COLOR_7 -> R.drawable.intelligence_pen_color_selector7
            else -> R.drawable.intelligence_pen_color_selector0
        }
        btn_intelligence_pen.setImageResource(backgroundResourceId)
    }

    @SuppressLint("InflateParams")
    private fun initView() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // The navigation button calls onBackPressed, so it follows the same save-then-close flow
        // as the system back key.
        toolbar.setNavigationOnClickListener { onBackPressed() } // 监听完成按钮

        tv_title.setOnClickListener(this) // 标题
        btn_record_audio.setOnClickListener(this) // 录音
        btn_recording.setOnClickListener(this) // 录音中

        btn_eraser.setOnClickListener(this) // 橡皮
        btn_eraser_big_icon.setOnClickListener(this) // 橡皮大
        btn_eraser_middle_icon.setOnClickListener(this) // 橡皮中
        btn_eraser_small_icon.setOnClickListener(this) // 橡皮小
        tv_eraser_clear_notes.setOnClickListener(this) // 清空

        btn_stroke_color.setOnClickListener(this) // 颜色
        btn_intelligence_pen.setOnClickListener(this)// 智能写字板

        // Inflated with no parent and not attached anywhere in this class.
        eraserPicker = LayoutInflater.from(this).inflate(R.layout.eraser_picker_layout, null, false) as EraserPicker
        // The first radius is set directly as 15f while the picker is put on the middle size
        // (index 1). Later size changes take the radius from eraserPicker.selectEraserRadius
        // instead.
        stroke_view.setEraserRadius(15f)
        eraserPicker.selectEraser(1) // 指定 middle
        paletteView = PaletteView(this) // 智能笔触样式
        // Picking a colour closes the popup, clears intelligenceMenuOpen so the next tap on the
        // selected button opens it again, and then applies the colour.
        paletteView.onColorPicked = { picked ->
            strokePalettePopup?.dismiss()
            setIntelligenceMenuOpen(false)
            setPenColor(picked)
        }
        paletteMarkView = PaletteView(this, 4) // 标记笔触样式
        // Same close, reset and apply sequence for the mark palette.
        paletteMarkView.onColorPicked = { picked ->
            markPalettePopup?.dismiss()
            setMarkMenuOpen(false)
            setMarkColor(picked)
        }

        PenLogger.error("initView -> setStrokeColor(PaletteColor.COLOR_0)")
        // 默认颜色
        setPenColor(PaletteColor.COLOR_0)
        setMarkColor(PaletteColor.COLOR_4)

        // The eraser size chooser starts hidden, and its flag is kept in step with the view so
        // that the first eraser tap opens it.
        show_eraser_choose_layout.visibility = View.GONE // 橡皮选择
        eraserChooserVisible = false

        btn_eraser_middle_icon.isSelected = true // 橡皮 --默认中号

    }

    /**
     * Wires two LiveData streams. result carries save and delete outcomes and can close the
     * screen. mutableResult carries file download progress and triggers the stroke refresh.
     */
    private fun observeViewModel() {

        // 显示笔记名
        if (null != viewModel.note.noteName && viewModel.note.noteName!!.isNotEmpty())
            tv_title.text = viewModel.note.noteName

        // Every non-null result is shown as a debug toast and logged before its status is handled.
        viewModel.result.observe(this, Observer
        { c ->
            if (c != null) {
                this@EditNoteActivity.showDebugToast(c.toString())
                AppLog.logError(TAG, c.toString())
                when (c.status) {
                    // On SUCCESS, tag 2 is treated as a delete and only shows the delete toast.
                    // Any other tag starts handwriting recognition when needRecognize is set. In
                    // every case the dialog closes and the activity finishes.
                    Status.SUCCESS -> {
                        if (c.tag == 2) {
                            ToastHelper.showMidToast(this@EditNoteActivity, getString(R.string.toast_edit_note_delete_success))
                        } else if (viewModel.needRecognize) {
                            HdrHelper.recognizeStrokes(viewModel.note.noteId)

                        }
                        LoadingDialog.dismiss()
                        finish()
                    }
                    // A failure shows a toast and removes the dialog but leaves the screen open,
                    // so the user can try again.
                    Status.FAILED -> {
                        if (c.tag == 2) {
                            ToastHelper.showMidToast(this@EditNoteActivity, getString(R.string.toast_edit_note_delete_failed))
                            this@EditNoteActivity.showDebugToast(c.msg.toString())
                        } else {
                            ToastHelper.showMidToast(this@EditNoteActivity, getString(R.string.toast_edit_note_save_failed))
                        }
                        LoadingDialog.dismiss()
                    }
                    else -> {
                    }
                }
            }
        })

        // RUNNING replaces any loading dialog with one showing c.msg and returns without
        // refreshing. SUCCESS and FAILED fall through to dismiss the dialog and call
        // refreshStrokes. Any other status is ignored.
        viewModel.mutableResult.observe(this, Observer
        { c ->
            if (c != null) {
                when (c.status) {
                    Status.SUCCESS -> {
                    }
                    Status.RUNNING -> {
                        LoadingDialog.dismiss()
                        LoadingDialog.show(this@EditNoteActivity, 0, c.msg)
                        return@Observer
                    }
                    Status.FAILED -> {
                        // Clearing isDownloading here means refreshStrokes will not start the
                        // redraw reset after a failed download.
                        viewModel.isDownloading = false
                        ToastHelper.showMidToast(this@EditNoteActivity, getString(R.string.toast_download_files_failed))
                    }
                    else -> {
                        return@Observer
                    }
                }
                LoadingDialog.dismiss()
                refreshStrokes()
            }
        })
    }

    /**
     * Loads the cached strokes for the note into stroke_view, then subscribes to status events of
     * the note currently held by PenCacheManager. If currentNote is null, no status observer is
     * attached.
     */
    private fun refreshStrokes() {
        stroke_view.loadCacheWithCallback(viewModel.note.noteId)

        // After a download the cache is reset and redrawn under a loading dialog, and
        // HideProgressAction dismisses that dialog when the reset finishes.
        if (viewModel.isDownloading) {
            LoadingDialog.show(this, 0, getString(R.string.edit_note_redrawing))
            stroke_view.resetCache(HideProgressAction)
        }
        PenCacheManager.getInstance().currentNote?.statusLiveData?.observe(this, Observer
        { event ->
            if (event != null) {
                when (event.status) {
                    // The first stroke records the wall-clock time of writing and opens the
                    // writeDuration event, which onBackPressed closes. It also marks the note
                    // dirty and recording and enables the revoke button.
                    PenCacheStatus.FIRST_STROKE -> {
                        val calendar = Calendar.getInstance()
                        val props = Properties()
                        props.setProperty("hour", calendar.get(Calendar.HOUR_OF_DAY).toString())
                        props.setProperty("minute", calendar.get(Calendar.MINUTE).toString())
                        props.setProperty("second", calendar.get(Calendar.SECOND).toString())
                        StatService.trackCustomKVEvent(this@EditNoteActivity, "writeTime", props)
                        StatService.trackCustomBeginKVEvent(this@EditNoteActivity, "writeDuration", null)
                        viewModel.isDirty = true
                        viewModel.isRecording = true
                        eraser_revoke_view.setOnClickListener(this)
                        eraser_revoke_view.setBackgroundResource(R.drawable.ic_eraser_selected)
                    }
                    // Setting isUploading here makes the FINISHED handler wait for the save result
                    // instead of finishing at once.
                    PenCacheStatus.NEW_STROKE -> {
                        eraser_revoke_view.setOnClickListener(this)
                        eraser_revoke_view.setBackgroundResource(R.drawable.ic_eraser_selected)
                        viewModel.isDirty = true
                        viewModel.isRecording = true
                        viewModel.isUploading = true
                    }
                    PenCacheStatus.REMOVE_LAST -> {  // 撤销  橡皮   清除
                        LoadingDialog.show(this@EditNoteActivity, 0, getString(R.string.edit_note_revokeing))
                        // The REMOVE_LAST reset is the only place that calls setDrawingSuppressed(false).
                        // That call clears drawingSuppressed, which the revoke button sets, so
                        // live dots are drawn again only after the redraw finishes.
                        stroke_view.resetCache {
                            setDrawingSuppressed(false)
                            LoadingDialog.dismiss()
                        }
                    }
                    // The thumbnail and dot file are uploaded right away through OssFileManager
                    // rather than queued in the view model. Their names and paths are read into
                    // the tasks before deleteAll removes the local cache.
                    PenCacheStatus.CLEARALL -> {   // 清空
                        // clear all stroke
                        val image = event.noteCache.thumbnailFile

                        val uploadImgTask = UploadTask(viewModel.note.noteId, FileType.IMG_FILE)
                        uploadImgTask.fileName = image.name  // 文件名称
                        uploadImgTask.filePath = image.path
                        uploadImgTask.time = TimeUtils.currentTimeMillis()
                        OssFileManager.getInstance().uploadFile(uploadImgTask)

                        val dot = event.noteCache.cacheFile
                        val uploadDotTask = UploadTask(viewModel.note.noteId, FileType.DOT_FILE)
                        uploadDotTask.fileName = dot.name
                        uploadDotTask.filePath = dot.path
                        uploadDotTask.time = TimeUtils.currentTimeMillis()
                        OssFileManager.getInstance().uploadFile(uploadDotTask)

                        viewModel.triggerClear()
                        event.noteCache.deleteAll()
                        stroke_view.setBackgroundResource(R.drawable.note_edit_bg) //清空恢复灰色
                        viewModel.isDirty = true
                    }
                    // The two files are queued through the view model only if a stroke was written
                    // during this session (isRecording).
                    PenCacheStatus.FINISHED -> {  // 退出保存
                        if (viewModel.isRecording) {
                            val image = event.noteCache.thumbnailFile

                            val uploadImgTask = UploadTask(viewModel.note.noteId, FileType.IMG_FILE)
                            uploadImgTask.fileName = image.name
                            uploadImgTask.filePath = image.path
                            uploadImgTask.time = TimeUtils.currentTimeMillis()
                            viewModel.enqueueUpload(uploadImgTask)

                            val dot = event.noteCache.cacheFile
                            val uploadDotTask = UploadTask(viewModel.note.noteId, FileType.DOT_FILE)
                            uploadDotTask.fileName = dot.name
                            uploadDotTask.filePath = dot.path
                            uploadDotTask.time = TimeUtils.currentTimeMillis()
                            viewModel.enqueueUpload(uploadDotTask)
                        }
                        // The written note is saved and synced; its result closes the screen.
                        viewModel.saveIfDirty()
                        // Without pending uploads the screen closes here. Otherwise the SUCCESS
                        // branch of the result observer closes it.
                        if (!viewModel.isUploading) {
                            LoadingDialog.dismiss()
                            finish()
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Makes the selected tool button taller and sets the other two to dp54. The eraser gets dp90,
     * the pen dp85 and the mark button dp88. The eraser branch is checked first, and if none of
     * the three is selected no height changes. The pen and mark branches also reapply their colour
     * so the button icon matches.
     */
    private fun updateToolbarLayout() {
        val lpEraser = btn_eraser.layoutParams as LinearLayout.LayoutParams
        val lpIntelligencePen = btn_intelligence_pen.layoutParams as LinearLayout.LayoutParams
        val lpStrokeColor = btn_stroke_color.layoutParams as LinearLayout.LayoutParams
        if (btn_eraser.isSelected) {
            lpEraser.height = resources.getDimension(R.dimen.dp90).toInt()
            btn_eraser.layoutParams = lpEraser
            lpIntelligencePen.height = resources.getDimension(R.dimen.dp54).toInt()
            btn_intelligence_pen.layoutParams = lpIntelligencePen
            lpStrokeColor.height = resources.getDimension(R.dimen.dp54).toInt()
            btn_stroke_color.layoutParams = lpStrokeColor
        } else if (btn_intelligence_pen.isSelected){
            lpIntelligencePen.height = resources.getDimension(R.dimen.dp85).toInt()
            btn_intelligence_pen.layoutParams = lpIntelligencePen
            lpEraser.height = resources.getDimension(R.dimen.dp54).toInt()
            btn_eraser.layoutParams = lpEraser
            lpStrokeColor.height = resources.getDimension(R.dimen.dp54).toInt()
            btn_stroke_color.layoutParams = lpStrokeColor
            // 平日字颜色
            setPenColor(penColor)
        } else if (btn_stroke_color.isSelected){
            lpStrokeColor.height = resources.getDimension(R.dimen.dp88).toInt()
            btn_stroke_color.layoutParams = lpStrokeColor
            lpEraser.height = resources.getDimension(R.dimen.dp54).toInt()
            btn_eraser.layoutParams = lpEraser
            lpIntelligencePen.height = resources.getDimension(R.dimen.dp54).toInt()
            btn_intelligence_pen.layoutParams = lpIntelligencePen
            // 批注颜色
            setMarkColor(markColor)
        }
    }
    // 录音
    private fun startRecording() {
        // Nothing happens while the recorder is recording. A null from recordAudio means no
        // recording started, so the record button stays visible.
        if (AudioRecorderHelper.recorderState != Mp3Recorder.STATE_RECORDING) {
            // recordListener receives the recording progress that updates the btn_recording label.
            if (viewModel.recordAudio(recordListener) != null) {
                rl_record.visibility = View.GONE
                btn_recording.visibility = View.VISIBLE
            } else ToastHelper.showMidToast(this, getString(R.string.toast_record_audio_error))
        }
    }

    /** 设置橡皮选择是否显示 */
    fun setEraserChooserVisible(visible: Boolean) {
        eraserChooserVisible = visible
    }

    /**
     * While drawing is suppressed, strokeListener skips drawing the live dot but still draws
     * drained cached dots.
     */
    fun setDrawingSuppressed(suppressed: Boolean) {
        drawingSuppressed = suppressed
    }

    fun setIntelligenceMenuOpen(open: Boolean) {
        intelligenceMenuOpen = open
    }
    fun setMarkMenuOpen(open: Boolean) {
        markMenuOpen = open
    }

    /**
     * Read by strokeListener on every dot to pick the action type and colour.
     */
    fun isMarkMode() = markMode

    fun isDrawingSuppressed() = drawingSuppressed

    // 异步录音
    private val recordListener = object : Mp3Recorder.Callback {
        override fun onStop(i: Int) {
            AppLog.logError(TAG, "record end.")
        }

        override fun onPause() {
        }

        override fun onResume() {
        }

        override fun onStart() {
            AppLog.logError(TAG, "record start.")
        }

        // pro is treated as elapsed milliseconds. For example, 75000 is not above 3,600,000 and so
        // uses mm:ss, while 3,700,000 is above it and uses HH:mm:ss.
        override fun onRecording(pro: Double, volume: Double) {
            val timeMills = pro.toLong()
            val format = if (timeMills > 1000 * 60 * 60) "HH:mm:ss" else "mm:ss"
            val time = TimeUtils.formatTimeOfDay(timeMills, format)
            btn_recording.text = time
        }

        override fun onReset() {
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it returns false and
     * either sends the user to the settings screen (permanently denied) or asks for the
     * permission, in which case onGranted starts recording later, since the caller starts it only
     * on true.
     */
    private fun requestRecordPermission(): Boolean {
        if (AndPermission.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) return true

        if (AndPermission.hasAlwaysDeniedPermission(this, Manifest.permission.RECORD_AUDIO)) {
            // 用户曾经拒绝过
            ToastHelper.showMidToast(this, getString(R.string.toast_ask_for_record_audio_permission))
            AndPermission.with(this).runtime().setting().start()
        } else {
            AndPermission
                    .with(this)
                    .runtime()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .onGranted(object : Action<List<String>> {
                        override fun onAction(strings: List<String>) {
                            startRecording()
                        }
                    })
                    .start()
        }
        return false
    }

    /** 录音完成, count是否加 1 */
    private fun saveRecording(autoSave: Boolean = false) {
        updateToolbarLayout()

        rl_record.visibility = View.VISIBLE
        btn_recording.visibility = View.GONE

        LoadingDialog.show(this, 0, getString(R.string.label_edit_note_saving))
        if (AudioRecorderHelper.recorderState == Mp3Recorder.STATE_RECORDING) {
            // A successful add marks the note dirty, so saveIfDirty later persists the recording.
            if (null == viewModel.addRecordFile()) {
                if (!autoSave) ToastHelper.showMidToast(this, getString(R.string.toast_record_audio_error))
            } else {
                if (!autoSave) {   // 手动 save
                    audioCount++   // 录音数量++
                    tv_audio_count.text = "$audioCount"
                    ToastHelper.showRecordToast(this)
                }
                viewModel.isDirty = true
            }
        }
        LoadingDialog.dismiss()
    }

    // 更新分享的时间和标题
    private fun syncNoteMetadata() {
        val recentEditTime: Long
        if (viewModel.isDirty) {
            recentEditTime = TimeUtils.currentTimeMillis()
        } else {
            recentEditTime = viewModel.note.modifyTime
        }
        ShareExporter.setShareTime(recentEditTime)
        ShareExporter.setShareTitle(viewModel.note.noteName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 10000 is the request code passed to startActivityForResult in the tv_title click
        // handler.
        if (requestCode == 10000) {// 修改 标题和 标签
            if (resultCode == Activity.RESULT_OK) {
                if (null != data) {
                    val resultData = data?.getSerializableExtra("arg_result_data") as InputTitleActivity.ResultData
                    // 更新标题和   标签数据
                    if (null != resultData.noteName && resultData.noteName.isNotEmpty()) {
                        viewModel.note.noteName = resultData.noteName
                        tv_title.text = viewModel.note.noteName
                    }
                    // Labels are always replaced and the note is marked dirty on RESULT_OK, even
                    // when the values did not change.
                    viewModel.note.label = resultData.labels
                    viewModel.isDirty = true
                }

            }
        }
    }

    /**
     * super is not called, so the activity stays open here. It closes later through the FINISHED
     * handler or the result observer, with the loading dialog covering the wait.
     */
    override fun onBackPressed() {
        StatService.trackCustomEndKVEvent(this, "writeDuration", null)
        // Bumps modifyTime by one on every back press.
        viewModel.note.modifyTime = viewModel.note.modifyTime + 1
        val props = Properties() //Properties类(extends Hashtable)
        props.setProperty("userId", UserSession.getUid())
        props.setProperty("noteId", viewModel.note.noteId)
        // The page count reported is the size of stroke_view's page map.
        props.setProperty("page", stroke_view.getPageMap().size().toString())
        StatService.trackCustomKVEvent(this, "notePage", props)
        // Any recording in progress is saved before the cache is stopped.
        saveRecording(true)   // 录音 pause 保存
        stroke_view.stopCache()
        LoadingDialog.show(this, 0, getString(R.string.label_edit_note_saving))
    }

    /**
     * A null view is ignored. Ids without a branch do nothing.
     */
    override fun onClick(view: View?) {
        view ?: return
        when (view.id) {
            // Closes both palettes and switches stroke_view to eraser mode. Each tap toggles the
            // size chooser, so a second tap on the eraser hides it.
            R.id.btn_eraser // 橡皮
            -> {
                intelligenceMenuOpen = false
                markMenuOpen = false
                strokePalettePopup?.dismiss()
                markPalettePopup?.dismiss()

                stroke_view.setEditMode(StrokeView.EditMode.ERASER)
                Log.i(TAG, "getSelectEraserRadius: ${eraserPicker.selectEraserRadius}")
                btn_eraser.isSelected = true
                if (eraserChooserVisible) {
                    show_eraser_choose_layout.visibility = View.GONE
                    eraserChooserVisible = false
                } else {
                    show_eraser_choose_layout.visibility = View.VISIBLE
                    eraserChooserVisible = true
                }
                btn_stroke_color.isSelected = false  // 涂鸦 颜色弹窗
                btn_intelligence_pen.isSelected = false // 智能笔触
                updateToolbarLayout()
            }
            // The size buttons share one pattern: pick index 2, 1 or 0 in the picker, keep exactly
            // one size button selected, pass the picker's radius to stroke_view and hide the
            // chooser.
            R.id.btn_eraser_big_icon // 橡皮 大号
            -> {
                eraserPicker.selectEraser(2) // 指定 big
                btn_eraser_small_icon.isSelected = false
                btn_eraser_middle_icon.isSelected = false
                btn_eraser_big_icon.isSelected = true
                stroke_view.setEraserRadius(eraserPicker.selectEraserRadius)
                show_eraser_choose_layout.visibility = View.GONE
                eraserChooserVisible = false
            }
            R.id.btn_eraser_middle_icon // 橡皮 中
            -> {
                eraserPicker.selectEraser(1) // 指定 middle
                btn_eraser_small_icon.isSelected = false
                btn_eraser_middle_icon.isSelected = true
                btn_eraser_big_icon.isSelected = false
                stroke_view.setEraserRadius(eraserPicker.selectEraserRadius)
                show_eraser_choose_layout.visibility = View.GONE
                eraserChooserVisible = false
            }
            R.id.btn_eraser_small_icon // 橡皮 小
            -> {
                eraserPicker.selectEraser(0) // 指定 small
                btn_eraser_small_icon.isSelected = true
                btn_eraser_middle_icon.isSelected = false
                btn_eraser_big_icon.isSelected = false
                stroke_view.setEraserRadius(eraserPicker.selectEraserRadius)
                show_eraser_choose_layout.visibility = View.GONE
                eraserChooserVisible = false

            }
            // Clearing asks for confirmation first. The left button only dismisses the dialog.
            R.id.tv_eraser_clear_notes // 橡皮 清空
            -> {
                val buttonRight = getString(R.string.clear_note_dialog_right_button_text)
                val clearNoteDialog = CommDialog.Builder()
                        .setTitle(getString(R.string.clear_note_dialog_title))
                        .setMessage(getString(R.string.clear_note_dialog_message))
                        .setLeftButton(getString(R.string.clear_note_dialog_left_button_text), ClearDialogDismissListener)
                        .setRightButton(buttonRight, DialogInterface.OnClickListener
                        { dialog, _ ->
                            dialog.dismiss()
                            stroke_view.clearPages(true)
                            PenCacheManager.getInstance().currentNote?.notifyClearAll()
                            // The revoke button is disabled until the next stroke status enables
                            // it again.
                            eraser_revoke_view.setOnClickListener(null)
                            eraser_revoke_view.setBackgroundResource(R.drawable.ic_eraser_unselected)
                        })
                        .setRightButtonTextColor(ContextCompat.getColor(this, R.color.clear_note_dialog_btn_text_color_right))
                        .setLeftButtonTextColor(ContextCompat.getColor(this, R.color.clear_note_dialog_btn_text_color_left))
                        .build()
                clearNoteDialog.show(supportFragmentManager)
            }

            // The palette opens only when the mark button is already selected and its menu is
            // closed. For example, the first tap from pen mode just selects mark mode, the second
            // opens the palette and the third closes it.
            R.id.btn_stroke_color // 批注笔迹 颜色
            -> {
                intelligenceMenuOpen = false
                strokePalettePopup?.dismiss()
                if (!markMenuOpen && btn_stroke_color.isSelected) {
                    markMenuOpen = true
                    markPalettePopup = CustomPopup.Builder(this)
                            .setContentView(paletteMarkView)
                            .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .build()
                            .showAbove(buttons_layout, DisplayUtils.dpToPx(-2f).toInt())
                } else {
                    markMenuOpen = false
                    markPalettePopup?.dismiss()
                }
                btn_stroke_color.isSelected = true // 批注颜色
                btn_intelligence_pen.isSelected = false
                stroke_view.setEditMode(StrokeView.EditMode.MARK) // 批注模式
                btn_eraser.isSelected = false  // 橡皮
                show_eraser_choose_layout.visibility = View.GONE
                eraserChooserVisible = false
                // strokeListener reads markMode to choose which mode to return to after the
                // eraser.
                markMode = true
                updateToolbarLayout()

            }
            // Same select, open and close sequence as the mark button, here for the stroke
            // palette, and it also clears markMode.
            R.id.btn_intelligence_pen // 智能笔触
            -> {
                markMenuOpen = false
                markPalettePopup?.dismiss()
                if (!intelligenceMenuOpen && btn_intelligence_pen.isSelected) {
                    intelligenceMenuOpen = true
                    strokePalettePopup = CustomPopup.Builder(this)
                            .setContentView(paletteView)
                            .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .build()
                            .showAbove(buttons_layout, DisplayUtils.dpToPx(-2f).toInt())
                } else {
                    intelligenceMenuOpen = false
                    strokePalettePopup?.dismiss()
                }

                stroke_view.setEditMode(StrokeView.EditMode.STROKE)
                btn_eraser.isSelected = false  // 橡皮
                show_eraser_choose_layout.visibility = View.GONE
                eraserChooserVisible = false
                btn_stroke_color.isSelected = false  // 涂鸦 颜色
                btn_intelligence_pen.isSelected = true // 智能笔触
                markMode = false
                updateToolbarLayout()

            }
            R.id.btn_record_audio // 录音按钮
            -> {
                show_eraser_choose_layout.visibility = View.GONE // 橡皮选择
                eraserChooserVisible = false

                // When permission is requested instead of already granted, recording starts from
                // the onGranted callback rather than here.
                if (requestRecordPermission()) {
                    startRecording()
                }
                // The record event is tracked on every tap, whether or not permission was granted.
                StatService.trackCustomEvent(null, "record", null)
            }
            R.id.btn_recording // 录音中
            -> {
                show_eraser_choose_layout.visibility = View.GONE // 橡皮选择
                eraserChooserVisible = false

                // A manual save, so the count goes up and the record toast is shown on success.
                saveRecording()
            }
            // Passes the current name and labels to InputTitleActivity, and onActivityResult
            // applies the edited values under the same request code.
            R.id.tv_title // 输入标题
            -> {
                val intent = Intent(this, InputTitleActivity::class.java)
                intent.putExtra("arg_result_data",
                                InputTitleActivity.ResultData(viewModel.note.noteName, viewModel.note.label) as Serializable?)
                startActivityForResult(intent, 10000)
            }
            // Suppresses live dot drawing, disables the revoke button until the next stroke status
            // re-enables it, and pauses the current cache note.
            R.id.eraser_revoke_view // 撤销
            -> {
                drawingSuppressed = true
                eraser_revoke_view.setOnClickListener(null)
                eraser_revoke_view.setBackgroundResource(R.drawable.ic_eraser_unselected)
                PenCacheManager.getInstance().pauseCurrentNote()
            }
            else -> {
            }
        }
    }

    /**
     * When menu_connect exists, its action provider is kept and registered with RxBus, and
     * onDestroy unregisters it.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_edit_note, menu)
        if (null != menu) {
            val item = menu.findItem(R.id.menu_connect)
            if (null != item) {
                connectActionProvider = MenuItemCompat.getActionProvider(item) as MenuConnectActionProvider
                RxBus.get().register(connectActionProvider)
                return super.onCreateOptionsMenu(menu)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Always returns true, so unmatched items are treated as handled too.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_delete // 删除笔记
            -> {
                val title = getString(R.string.delete_note_dialog_title)
                val message = getString(R.string.delete_note_dialog_message)
                val buttonLeft = getString(R.string.delete_note_dialog_left_button_text)
                val buttonRight = getString(R.string.delete_note_dialog_right_button_text)
                val deleteNoteDialog = CommDialog.Builder()
                        .setTitle(title)
                        .setMessage(message)
                        .setLeftButton(buttonLeft, DeleteDialogDismissListener)
                        .setRightButton(buttonRight, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            // The delete result comes back through viewModel.result with tag 2.
                            viewModel.triggerDelete()
                        })
                        .setRightButtonTextColor(ContextCompat.getColor(this, R.color.comm_dialog_btn_text_color_important))
                        .build()
                deleteNoteDialog.show(supportFragmentManager)
            }
            R.id.menu_audio // 播放音频
            -> {
                LoadingDialog.show(this, 0, null)
                // flushCurrentNote defers opening the screen until the cache is written. The loading dialog
                // covers the wait.
                PenCacheManager.getInstance().flushCurrentNote {
                    LoadingDialog.dismiss()
                    val intent = Intent(this, PlayAudioActivity::class.java)
                    intent.putExtra("arg_note_key", viewModel.note.noteId)
                    startActivity(intent)
                }
            }
            // Same flush-then-open pattern as the audio item, for ReplayActivity.
            R.id.menu_replay // 回放笔记
            -> {
                LoadingDialog.show(this, 0, null)
                PenCacheManager.getInstance().flushCurrentNote {
                    LoadingDialog.dismiss()
                    val intent = Intent(this, ReplayActivity::class.java)
                    intent.putExtra("arg_note_key", viewModel.note.noteId)
                    startActivity(intent)
                }
            }
            R.id.menu_HDR // 手写笔记识别
            -> {
                LoadingDialog.show(this, 0, null)
                PenCacheManager.getInstance().flushCurrentNote {
                    LoadingDialog.dismiss()
                    val intent = Intent(this, HDRActivity::class.java)
                    intent.putExtra("arg_note_key", viewModel.note.noteId)
                    intent.putExtra("need_recognize", viewModel.needRecognize)
                    startActivity(intent)
                    // Clearing isUploading here means a later FINISHED status closes the screen
                    // immediately instead of waiting for the save result.
                    viewModel.isUploading = false
                    StatService.trackCustomEvent(null, "OCRPassiveTrigger", null)
                }
            }
            R.id.menu_share // 分享笔记
            -> {
                LoadingDialog.show(this, 0, null)
                // After the flush, the page files are listed, the share time and title are set,
                // and the share image is generated. The dialog is dismissed only once the strokes
                // are loaded, and an empty stroke list shows a toast instead of sharing.
                PenCacheManager.getInstance().flushCurrentNote {
                    val files = PenCacheManager.getInstance().listPagePaths(viewModel.note.noteId)
                    syncNoteMetadata()
                    ShareExporter.generateShareImage(this, files)
                    val event = PenCacheManager.getInstance().currentNote
                    event?.loadStrokes {
                        LoadingDialog.dismiss()
                        if (it.isEmpty()) {
                            ToastHelper.showMidToast(this, getString(R.string.toast_replay_empty_stroke))
                        } else {
                            shareFiles(files)
                        }
                    }
                }
            }
        }
        return true
    }

    // 选择某一个图片:调起列表即可
    private fun shareFiles(files: ArrayList<String>) {
        val granted = Action<List<String>> {
            ShareHelper.showSharePopup(this@EditNoteActivity, files)
        }
        val denied = Action<List<String>> {
            ToastHelper.showMidToast(this@EditNoteActivity, getString(R.string.no_authority_share))
            Log.d(TAG, "onAction denied")
        }
        if (PermissionHelper.requestStoragePermission(this, granted, denied)) {
            ShareHelper.showSharePopup(this, files)
        }
    }

    /**
     * Only logs. The new intent is not read, so the note being edited does not change.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        PenLogger.error("onNewIntent")
    }

    // 手写笔迹传输时会进
    private val strokeListener: (DotUnit) -> Boolean = { dot ->// 只要选择了画画的区域, 那么就不算是 删除状态
        val active = PenCacheManager.getInstance().isActive
        if (active) {
            // A dot arriving while the eraser is selected switches back to the last drawing mode.
            // markMode picks MARK, otherwise STROKE.
            if (btn_eraser.isSelected) {
                btn_eraser.isSelected = false  // 橡皮
                show_eraser_choose_layout.visibility = View.GONE // 橡皮选择
                eraserChooserVisible = false
                if (isMarkMode()) {
                    btn_stroke_color.isSelected = true // 批注笔迹
                    stroke_view.setEditMode(StrokeView.EditMode.MARK) // 批注模式
                } else {
                    btn_intelligence_pen.isSelected = true // 智能笔触
                    stroke_view.setEditMode(StrokeView.EditMode.STROKE)
                }
                updateToolbarLayout()
            }
            // 只在笔迹绘制(不绘制橡皮写出的点)
            if (isMarkMode()) {
                dot.actionType = PenStroke.ACTION_MARK
                PenDotCacheHelper.setAction(PenStroke.ACTION_MARK)
                setMarkColor(markColor) // 批注颜色
            } else {
                dot.actionType = PenStroke.ACTION_STROKE
                PenDotCacheHelper.setAction(PenStroke.ACTION_STROKE)
                setPenColor(penColor) // 平日字颜色
            }
            PenManager.getInstance().drainCachedDots {
                PenDotCacheHelper.onDot(it)
                stroke_view.addDot(it)
            }
            if (!isDrawingSuppressed()) {
                stroke_view.addDot(dot)
            }
            true
        } else {
            PenManager.getInstance().enqueueDot(dot)
            false
        }
    }

    /**
     * The dot callback is registered only while the screen is resumed, and it is removed in
     * onDestroy.
     */
    override fun onResume() {
        super.onResume()
        PenManager.getInstance().setDotCallback(strokeListener)
    }

    /**
     * When there are unsaved edits and the cache is active, the note is removed from
     * PenCacheManager and saved, so work is kept if the screen is left without a back press.
     */
    override fun onPause() {
        super.onPause()
        if (viewModel.isDirty && PenCacheManager.getInstance().isActive) {
            PenCacheManager.getInstance().removeNote(viewModel.note.noteId, false)
            viewModel.saveIfDirty()
        }
    }

    /**
     * Both colours are reset to COLOR_0 and markMode is cleared before the dot callback is
     * removed.
     */
    override fun onDestroy() {
        setPenColor(PaletteColor.COLOR_0)
        setMarkColor(PaletteColor.COLOR_0)
        markMode = false
        RxBus.get().unregister(connectActionProvider)
        PenManager.getInstance().removeDotCallback(strokeListener)
        super.onDestroy()
    }

    // 显示菜单项的图标
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        if (menu != null && menu.javaClass.simpleName.equals("MenuBuilder", ignoreCase = true)) {
            try {
                val m = menu.javaClass.getDeclaredMethod(
                        "setOptionalIconsVisible", java.lang.Boolean.TYPE)
                m.isAccessible = true
                m.invoke(menu, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return super.onMenuOpened(featureId, menu)
    }

    // 设置 状态栏 颜色
    fun setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarHelper.setStatusBarColor(this, R.color.white)
            StatusBarHelper.setStatusBarDarkMode(this)
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }
    }

    /**
     * A singleton passed to resetCache to close the redraw loading dialog once the reset
     * completes.
     */
    private object HideProgressAction : () -> Unit {
        override fun invoke() {
            LoadingDialog.dismiss()
        }
    }

    /**
     * Left-button listener of the delete dialog. It only dismisses, so the note is kept.
     */
    private object DeleteDialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Left-button listener of the clear dialog. It only dismisses, so the pages are kept.
     */
    private object ClearDialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
