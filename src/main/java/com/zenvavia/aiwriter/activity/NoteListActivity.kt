/*
 * Shows the signed-in user's notes as a paged, pull-to-refresh list, and routes pen input and note
 * sharing from it. onCreate does one of two things: it sends a user with no stored account to
 * login, or it sets up the stroke cache, view model, views and observers in that order. Notes flow
 * from NoteListViewModel's paged list into NoteListAdapter. Sharing an item builds an
 * EditNoteViewModel and waits for its missing files to download. It then loads the strokes into
 * the StrokeView and exports and shares an image. While the screen is resumed, pen dots open the
 * editor and offline-data counts toggle a tip bar.
 */
package com.zenvavia.aiwriter.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import cn.sharesdk.onekeyshare.OnekeyShare

import com.zenvavia.aiwriter.AIWriteApplication
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.AppPrefs
import com.zenvavia.aiwriter.BaseToolbarActivity
import com.zenvavia.aiwriter.Feature
import com.zenvavia.aiwriter.GlideHelper
import com.zenvavia.aiwriter.LoginActivity
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.showToast
import com.zenvavia.aiwriter.UserSession
import com.zenvavia.aiwriter.adapter.NoteListAdapter
import com.zenvavia.aiwriter.menu.MenuConnectActionProvider
import com.zenvavia.aiwriter.pen.activity.ConnectPenActivity
import com.zenvavia.aiwriter.pen.handler.PenReplayHandler
import com.zenvavia.aiwriter.repository.Status
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.aiwriter.room.bean.UserEntity
import com.zenvavia.aiwriter.user.common.PermissionHelper
import com.zenvavia.aiwriter.user.common.ShareExporter
import com.zenvavia.aiwriter.user.common.ShareHelper
import com.zenvavia.aiwriter.user.common.ToastHelper
import com.zenvavia.aiwriter.user.setting.MyInfoActivity
import com.zenvavia.aiwriter.viewmodel.EditNoteViewModel
import com.zenvavia.aiwriter.viewmodel.NoteListViewModel
import com.zenvavia.aiwriter.widget.LoadingDialog
import com.zenvavia.aiwriter.widget.CommDialog
import com.zenvavia.aiwriter.widget.smartrefresh.SmartRefreshLayout
import com.zenvavia.lib.pen.PenManager
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.callback.PenListener
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.ui.view.StrokeView
import com.hwangjr.rxbus.RxBus
import com.yanzhenjie.permission.Action
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.widget.DefaultItemDecoration

import java.util.ArrayList

class NoteListActivity : BaseToolbarActivity() {

    /**
     * Assigned only in the logged-in branch of onCreate, and every later use (the refresh listener
     * and the observers) depends on that branch having run.
     */
    private lateinit var model: NoteListViewModel
    private var menuConnectProvider: MenuConnectActionProvider? = null
    /**
     * View model of the note currently being shared. It is null until the first share tap and is
     * replaced on each tap.
     */
    private var editModel: EditNoteViewModel? = null

    private val tag = "NoteListActivity"

    /**
     * Reads the note's cached page paths and, with none, toasts and stops, so no image or popup is
     * made. Otherwise it sets the export title and time, renders the share image from those paths,
     * and then goes through the storage permission check before the popup.
     */
    private fun shareNote(entity: NoteEntity) {
        val strokes = PenCacheManager.getInstance().listPagePaths(entity.noteId)
        if (strokes.size == 0) {
            ToastHelper.showMidToast(this, getString(R.string.toast_replay_empty_stroke))
            return
        }

        // ShareExporter takes the note name and time through setters, so they must be set before
        // the image is generated.
        updateNoteInfo(entity)
        ShareExporter.generateShareImage(this, strokes)
        shareStrokes(strokes)
    }

    /**
     * Both handlers capture the same strokes list, so a grant given later still shares the paths
     * that shareNote read.
     */
    private fun shareStrokes(strokes: ArrayList<String>) {
        val grantHandler = object : Action<List<String>> {
            override fun onAction(data: List<String>) {
                ShareHelper.showSharePopup(this@NoteListActivity, strokes)
            }
        }
        val denyHandler = object : Action<List<String>> {
            override fun onAction(data: List<String>) {
                ToastHelper.showMidToast(this@NoteListActivity, getString(R.string.no_authority_share))
                Log.d(EditNoteActivity.TAG, "onAction denied")
            }
        }

        // A true result means permission is already granted, so sharing happens here. Otherwise it
        // waits for grantHandler or ends in denyHandler.
        if (PermissionHelper.requestStoragePermission(this, grantHandler, denyHandler)) {
            ShareHelper.showSharePopup(this@NoteListActivity, strokes)
        }
    }

    private fun updateNoteInfo(entity: NoteEntity) {
        ShareExporter.setShareTime(entity.modifyTime)
        ShareExporter.setShareTitle(entity.noteName)
    }

    private fun initFeatures() {
        Feature.init()
    }

    /**
     * Installed as the pen's dot callback in onResume. For each dot it first brings the app
     * forward if it is in the background, then queues the dot into PenManager and opens
     * EditNoteActivity, so writing on paper while this list is showing leads into the editor. It
     * always returns false.
     */
    private val dotFilter: (dot: DotUnit) -> Boolean = { dot ->
        restartApp()
        PenManager.getInstance().enqueueDot(dot)
        val intent = Intent(this, EditNoteActivity::class.java)
        startActivity(intent)

        false
    }

    private val penListener = object : PenListener {
        override fun onOfflineDataReceive(dot: DotUnit) {


        }

        // Shows the offline-data tip bar when the pen reports stored records and hides it
        // otherwise; for example, size 3 shows it and size 0 hides it.
        override fun onOfflineDataCount(size: Int) {
            val layout = findViewById<LinearLayout>(R.id.offline_data_tip_layout)
            layout!!.visibility = if (size > 0) View.VISIBLE else View.GONE
        }

        override fun onOfflineDataReceiveProgress(size: Int) {

        }

    }

    /**
     * Pen events reach PenReplayHandler only while PenManager reports a connection, and events
     * that arrive while disconnected are dropped here.
     */
    private fun bindPenEvents() {

        PenManager.getInstance().setPenEventCallback {
            if (PenManager.getInstance().isConnected()) {
                PenReplayHandler.handle(it, this)
            }
        }
    }

    /**
     * 应用不在前台时，重新拉起应用
     */
    private fun restartApp() {
        if (AIWriteApplication.getInstance().isForeground) {
            return
        }
        // A launcher-style MAIN intent with BROUGHT_TO_FRONT brings the app's task back to the
        // front. NEW_TASK is needed because it is started from the application context rather than
        // from an activity.
        val intent = Intent(this, NoteListActivity::class.java)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.action = Intent.ACTION_MAIN
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        applicationContext.startActivity(intent)
    }

    /**
     * Any stored user row counts as a logged-in session, and a null or empty result means login is
     * needed.
     */
    private fun hasLoggedInUser(): Boolean {
        val dao = RoomAiWriterDatabase.getInstance(this).userDao()
        val allUsers: List<UserEntity>? = dao.getAll()
        return allUsers != null && allUsers.size > 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_note_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // With no stored user, the screen opens LoginActivity and finishes itself, model stays
        // uninitialised, and none of the setup in this branch runs.
        if (hasLoggedInUser()) {
            // The stroke cache is keyed by the current uid. It must be initialised before any list
            // item is shared, because shareNote reads strokes from it.
            PenCacheManager.getInstance().init(this, UserSession.getUid())
            // model must be set before setupViews and observeViewModel, because the listeners and
            // observers they install read it.
            model = ViewModelProviders.of(this).get(NoteListViewModel::class.java)

            requestUsePermission()
            setupViews()
            // The first load starts before the observers are attached. The LiveData in pagedList
            // still hands its latest value to the observer when observeViewModel subscribes.
            model.refresh()

            showNewUserGuide()
            bindPenEvents()
            observeViewModel()
            initFeatures()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            this.finish()
        }
    }

    private fun setupViews() {
        val list = findViewById<RecyclerView>(R.id.list_note)
        var dividerSize = resources.getDimensionPixelSize(R.dimen.dp_8)
        val mDivider = DefaultItemDecoration(resources.getColor(android.R.color.transparent), Color.WHITE, dividerSize)
        list!!.addItemDecoration(mDivider)

        val refresh = findViewById<SmartRefreshLayout>(R.id.ptrl_container)
        // Each pull reloads through the view model. The spinner is stopped later by finishRefresh
        // in the paged-list observer, not here.
        refresh!!.setOnRefreshListener {
            model.refresh()
        }

        findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener {
            startActivity(Intent(this, MyInfoActivity::class.java))
        }

        findViewById<Button>(R.id.fab)!!.setOnClickListener {
            startActivity(Intent(this, EditNoteActivity::class.java))
        }

        // Returning true consumes the long press in every build, so it never also fires the click
        // that opens the editor. Only debug builds open TestApiActivity.
        findViewById<Button>(R.id.fab)!!.setOnLongClickListener {
            if (AIWriteApplication.isDebug()) {
                startActivity(Intent(this, TestApiActivity::class.java))
            }
            true
        }

        // Tapping the tip hides it and opens the offline data screen, while the close button below
        // hides it and stops the pen's data sync instead.
        findViewById<TextView>(R.id.offline_data_tip)!!.setOnClickListener {
            val layout = findViewById<LinearLayout>(R.id.offline_data_tip_layout)
            layout!!.visibility = View.GONE
            startActivity(Intent(this, OfflineDataActivity::class.java))
        }

        findViewById<ImageView>(R.id.btn_close_tip)!!.setOnClickListener {
            val layout = findViewById<LinearLayout>(R.id.offline_data_tip_layout)
            layout!!.visibility = View.GONE
            PenManager.getInstance().stopDataSync()
        }

        findViewById<LinearLayout>(R.id.search_view)!!.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

    }

    private val swipeMenuCreator = object : SwipeMenuCreator {
        override fun onCreateMenu(leftMenu: SwipeMenu, rightMenu: SwipeMenu, viewType: Int) {
            val swipeWidth = resources.getDimensionPixelSize(R.dimen.dp_90)
            var shareItem = SwipeMenuItem(this@NoteListActivity)
                    .setBackgroundColorResource(R.color.color_f8f8f8)
                    .setImage(R.mipmap.ic_share)
                    .setText("")
                    .setTextColor(Color.WHITE)
                    .setWidth(swipeWidth)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            rightMenu.addMenuItem(shareItem)// 添加菜单到右侧。

            val deleteItem = SwipeMenuItem(this@NoteListActivity)
                    .setBackgroundColorResource(R.color.color_f8f8f8)
                    .setImage(R.mipmap.ic_delete)
                    .setText("")
                    .setTextColor(Color.WHITE)
                    .setWidth(swipeWidth)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            rightMenu.addMenuItem(deleteItem)// 添加菜单到右侧。
        }
    }
    private val swipeMenuClickListener = object : SwipeMenuItemClickListener {
        override fun onItemClick(menuBridge: SwipeMenuBridge) {
            // 先关闭菜单
            menuBridge.closeMenu()
            val direction = menuBridge.direction // 左侧还是右侧菜单。
            val adapterPosition = menuBridge.adapterPosition // RecyclerView的Item的position。
            val menuPosition = menuBridge.position // 菜单在RecyclerView的Item中的Position。

            // -1 为右侧菜单
            if (direction == -1) {
                Toast.makeText(this@NoteListActivity, "list第" + adapterPosition + "; 右侧菜单第" + menuPosition, Toast.LENGTH_SHORT).show()
                if (menuPosition == 0) {
                    showShareMenu()
                } else {
                    val builder = CommDialog.Builder()
                    builder.setTitle(getString(R.string.delete_note_dialog_title))
                            .setMessage(getString(R.string.delete_note_dialog_message))
                            .setLeftButton(getString(R.string.delete_note_dialog_left_button_text), DialogInterface.OnClickListener { _, _ -> })
                            .setRightButton(getString(R.string.delete_note_dialog_right_button_text), DialogInterface.OnClickListener { _, _ -> })
                            .setRightButtonTextColor(ContextCompat.getColor(this@NoteListActivity, R.color.comm_dialog_btn_text_color_important))
                    builder.build().show(supportFragmentManager)
                }
            }
        }
    }

    private fun showShareMenu() {
        val oks = OnekeyShare()
        //关闭sso授权
        oks.disableSSOWhenAuthorize()

        // title标题
        oks.setTitle(getString(R.string.app_name))
        // titleUrl 标题跳转链接
        oks.setTitleUrl("http://sharesdk.cn")
        // text是分享文本
        oks.setText("我是分享文本")
        // imagePath是图片的本地路径
        oks.setImagePath("/sdcard/test.jpg")
        // url 分享链接
        oks.setUrl("http://sharesdk.cn")
        // comment是我对这条分享的评论
        oks.setComment("我是测试评论文本")
        // 启动分享GUI
        oks.show(this)
    }

    /**
     * Scrolls back to the top only when items are inserted at position 0, as when the first page
     * fills an empty list. For example, an insert at positionStart 20 leaves the scroll position
     * alone.
     */
    private val scrollToTopObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            if (positionStart == 0) {
                findViewById<RecyclerView>(R.id.list_note)!!.scrollToPosition(0)
            }
        }
    }

    private fun observeViewModel() {
        // The adapter's trailing lambda asks the model to retry a failed load.
        val adapter = NoteListAdapter(this, GlideHelper.getRequestManager(this)) {
            model.retry()
        }
        val noteListView = findViewById<RecyclerView>(R.id.list_note)
        noteListView!!.adapter = adapter
        adapter.registerAdapterDataObserver(scrollToTopObserver)
        // Each new list shows or hides the empty view, hands the list to the adapter, ends any
        // pull-to-refresh in progress and tells the model the load has finished.
        model.pagedList.observe(this, Observer { notes ->
            val emptyView = findViewById<View>(R.id.empty_view)
            emptyView!!.visibility = if (notes == null || notes.isEmpty()) View.VISIBLE else View.GONE

            adapter.submitList(notes)
            findViewById<SmartRefreshLayout>(R.id.ptrl_container)!!.finishRefresh()
            model.onNotesLoaded()
        })

        // Every non-null state is toasted and logged. Only SUCCESS sets the adapter's state, calls
        // retry on the model and redraws all rows, and other statuses change nothing else.
        model.networkState.observe(this, Observer { result ->
            if (result != null) {
                showToast(result.toString())
                AppLog.logDebug(EditNoteActivity.TAG, result.toString())
                when (result.status) {
                    Status.SUCCESS -> {
                        adapter.setNetworkState(result)
                        model.retry()
                        adapter.notifyDataSetChanged()
                    }
                    else -> {
                    }
                }

            }
        })
        adapter.setOnItemActionListener(object : NoteListAdapter.OnItemActionListener {
            override fun onItemShare(pos: Int, note: NoteEntity) {
                // Every item click builds a fresh EditNoteViewModel for that note, replacing the
                // previous one, whose download result is no longer heard.
                editModel?.mutableResult?.removeObservers(this@NoteListActivity)
                editModel = EditNoteViewModel(note, this@NoteListActivity.application)
                val strokeView = findViewById<StrokeView>(R.id.stroke_view)!!
                // Clears pages left from a previous share so that only the new note's strokes are
                // loaded into the view.
                strokeView.removeAllPages()
                editModel!!.isReplaying = false
                // The observer is attached before downloadMissingFiles starts. When a result
                // arrives, checkDownloadStatus calls renderStrokes, which ends in shareNote.
                checkDownloadStatus()
                editModel!!.downloadMissingFiles()
            }

            override fun onItemDeleted(pos: Int) {
                ToastHelper.showCustomToast(this@NoteListActivity, getString(R.string.toast_edit_note_delete_success))
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_note_list, menu)
        if (menu != null) {
            // When the connect item exists, its action provider is registered on RxBus so it
            // receives posted events, and onDestroy unregisters it.
            val connectMenu = menu.findItem(R.id.menu_connect)
            if (connectMenu != null) {
                val provider = MenuItemCompat.getActionProvider(connectMenu)
                menuConnectProvider = provider as MenuConnectActionProvider
                RxBus.get().register(menuConnectProvider)
                return super.onCreateOptionsMenu(menu)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when the options menu was created and set the provider.
        menuConnectProvider?.let {
            RxBus.get().unregister(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // PenManager is one shared instance, so the dot callback and listener are installed again
        // on every resume to make this screen's handlers the active ones while it is in front.
        PenManager.getInstance().setDotCallback(dotFilter)
        PenManager.getInstance().penListener = penListener
    }

    private fun showNewUserGuide() {
        // The flag is saved before the dialog is shown, so the guide appears at most once, even if
        // it is dismissed with back or the app closes while it is open.
        if (AppPrefs.isNewUserGuideShown()) {
            return
        }
        AppPrefs.setNewUserGuideShown(true)

        with(this) {
            val contentView = View.inflate(this, R.layout.new_user_guide_dialog_layout, null)
            val goConnectView = contentView.findViewById<TextView>(R.id.btn_go_connect)
            val btnCloseView = contentView.findViewById<ImageView>(R.id.btn_close)
            val dialog = AlertDialog.Builder(this)
                    .setView(contentView)
                    .create()
            goConnectView!!.setOnClickListener {
                val intent = Intent(this, ConnectPenActivity::class.java)
                intent.putExtra("param_from", 0)
                startActivity(intent)
                dialog.dismiss()
            }
            btnCloseView!!.setOnClickListener(DismissDialogListener(dialog))
            dialog.show()
        }
    }


    /**
     * Closes the given dialog on click and is used for the guide's close button.
     */
    private class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Asks for storage permission at start-up. A grant needs no action, a denial only shows a
     * toast, and the boolean result is ignored here.
     */
    private fun requestUsePermission() {
        val grantHandler = Action<List<String>> { }
        val denyHandler = object : Action<List<String>> {
            override fun onAction(data: List<String>) {
                ToastHelper.showMidToast(this@NoteListActivity, getString(R.string.no_authority_use))
            }
        }
        PermissionHelper.requestStoragePermission(this, grantHandler, denyHandler)
    }

    /**
     * Loads the note's cached strokes into the stroke view. If the view model is still
     * downloading, a loading dialog stays up until the resetCache callback runs and then the note
     * is shared. Otherwise the note is shared at once.
     */
    private fun renderStrokes() {
        val strokeView = findViewById<StrokeView>(R.id.stroke_view)!!
        strokeView.loadCache(editModel!!.note.noteId)
        if (editModel!!.isDownloading) {
            LoadingDialog.show(this@NoteListActivity, 0, null)
            strokeView.resetCache {
                LoadingDialog.dismiss()
                shareNote(editModel!!.note)
            }
        } else {
            shareNote(editModel!!.note)
        }
    }

    /**
     * Watches the current editModel's download result. SUCCESS renders and shares. FAILED clears
     * isReplaying and toasts, yet still renders, so any cached strokes are shared, and shareNote's
     * empty check covers the case of none. Other statuses and null results are ignored.
     */
    fun checkDownloadStatus() {
        editModel!!.mutableResult.observe(this, Observer { result ->
            if (result != null) {
                when (result.status) {
                    Status.SUCCESS -> {
                        renderStrokes()
                    }
                    Status.FAILED -> {
                        editModel!!.isReplaying = false
                        ToastHelper.showCustomToast(this@NoteListActivity, getString(R.string.toast_download_files_failed))
                        renderStrokes()
                    }
                    else -> {
                    }
                }
            }
        })
    }
}
