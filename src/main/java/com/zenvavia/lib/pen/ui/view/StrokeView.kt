/*
 * Turns pen dots into strokes drawn on per-page child views inside a vertical scroll, creating a
 * page the first time a book/page pair appears. Dots pass through a bounded queue and are scaled
 * from paper units to view pixels by a matrix rebuilt on each layout. Each dot is drawn on its
 * matching page, which is then scrolled into view. Pages live both in pageMap, keyed by bookId *
 * 10000 + pageId, and as children of a vertical LinearLayout, whose order gives each page's index
 * into the note cache's bitmap list. Page snapshots are written back to the cache on flush, stop
 * and reset.
 */
package com.zenvavia.lib.pen.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.R
import com.zenvavia.lib.pen.cache.NoteCacheModel
import com.zenvavia.lib.pen.cache.BitmapCacheModel
import com.zenvavia.lib.pen.cache.PenCacheManager
import com.zenvavia.lib.pen.cache.PenDotCacheHelper
import com.zenvavia.lib.pen.constants.PaletteColor
import com.zenvavia.lib.pen.constants.PaperSize
import com.zenvavia.lib.pen.model.DotUnit
import com.zenvavia.lib.pen.model.PenStroke
import com.zenvavia.lib.pen.ui.render.DotConverter
import com.midera.tqlpencomm.Dot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class StrokeView : ScrollView {
    private val dotTransformMatrix = Matrix()
    private var strokeCache: NoteCacheModel? = null
    private var activePage: StrokePageView? = null
    // 单页纸尺寸
    private var paperSize = PaperSize.A5
    /**
     * The only child of the ScrollView; a page's position here becomes its pageIndex, which also
     * indexes the cache's bitmapCaches list.
     */
    private val pageContainer = LinearLayout(context)
    // 缓存页面, key = bookId * 10000 + pageId
    private var pageMap = SparseArray<StrokePageView>()
    // 是否绘制Dot背景
    private var drawDotBg = true
    //编辑模式
    private var editMode = EditMode.STROKE
    //橡皮大小
    private var eraserRadius = 24f
    //默认画笔
    private val paint = Paint()
    //默认马克笔
    private val paintMark = Paint()
    //线宽基数
    private val baseStrokeWidth: Float
    //笔锋颜色
    private var paletteColor = PaletteColor.COLOR_0
    //笔划采样队列
    private val dotQueue: BlockingQueue<DotUnit> = ArrayBlockingQueue<DotUnit>(10000)
    /**
     * May be invoked off the UI thread, so it posts its work. Each cached bitmap gets a page with
     * the bitmap as its stroke layer. createPageSafe skips keys already present, so repeated
     * callbacks add no duplicate pages.
     */
    private val cacheListener: (NoteCacheModel) -> Unit = {
        post { // 回到UI线程渲染缓存位图
            val caches = it.bitmapCaches
            if (caches.isNotEmpty()) {
                caches.forEach {
                    createPageSafe(it.realPageNumber, it.bookId, false)
                }
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // One pixel per density unit. At density 2.75 the pen is 2.75 px wide and the marker 22
        // px.
        baseStrokeWidth = context.resources.displayMetrics.density
        paint.isAntiAlias = true
        paint.strokeWidth = baseStrokeWidth
        paint.color = paletteColor.toColor()
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeMiter = 0.3f

        paintMark.isAntiAlias = true
        paintMark.strokeWidth = baseStrokeWidth * 8
        paintMark.style = Paint.Style.STROKE
        paintMark.strokeJoin = Paint.Join.ROUND
        paintMark.strokeCap = Paint.Cap.ROUND
        paintMark.color = paletteColor.toColor()
        paintMark.strokeMiter = 3f
        // 63 of 255 is about 25% opacity. setMarkColor reapplies this value because Paint.setColor
        // also sets alpha from the colour.
        paintMark.alpha = 63

        pageContainer.orientation = LinearLayout.VERTICAL
        addView(pageContainer)
    }

    /**
     * paletteColor is shared with setMarkColor, so the last call of either decides it. With save
     * set, the colour is also stored through PenDotCacheHelper.
     */
    fun setStrokeColor(color: PaletteColor, save: Boolean = false) {
        paletteColor = color
        paint.color = paletteColor.toColor()
        if (save) {
            PenDotCacheHelper.setColor(color)
        }
    }

    /**
     * 绘制单独1个笔划(缺页时在主线程中创建页面)
     */
    suspend fun drawStroke(stroke: PenStroke) {
        // insertPage adds child views, so a missing page is created on the main thread. If
        // createPageSafe returns null, this stroke is not drawn.
        if (pageMap.indexOfKey(stroke.bookId * 10000 + stroke.page) < 0) {
            val page = withContext(Dispatchers.Main) {
                createPageSafe(stroke.page, stroke.bookId, false)
            } ?: return
            page.drawStroke(stroke)
        } else {
            pageMap[stroke.bookId * 10000 + stroke.page].drawStroke(stroke)
        }
    }

    /**
     * 添加笔迹点
     */
    fun addDot(dot: DotUnit) {
        // Dots queued before layout stay in the queue and are drained by the first addDot after
        // width and height become non-zero.
        if (!dotQueue.offer(dot)) {
            PenLogger.info("Dot queue is full! What are you doing!")
            return
        }
        if (width == 0 || height == 0) {
            PenLogger.info("stroke view is not layout yet.")
            return
        }
        // Draining runs on the caller's thread.
        drainDotQueue()
    }

    /**
     * 加载缓存
     */
    fun loadCache(key: String) {
        // Opens the note without activating it. Cached pages are rendered through cacheListener.
        strokeCache = PenCacheManager.getInstance().openNote(key, cacheListener)
    }

    /**
     * 加载缓存
     * 每个新笔划都会加入缓存并回调callback
     */
    fun loadCacheWithCallback(key: String, callback: ((PenStroke) -> Unit)? = null) {
        PenLogger.info("start cache.")
        // Activates the note. The bookId of the first cached bitmap picks the background: 4 gives
        // the A5 lined drawable, 3 the A6 lined one, and anything else or no bitmaps gives the
        // default.
        strokeCache = PenCacheManager.getInstance().activateNote(key, cacheListener)
        val cacheModel = strokeCache!!
        val totalPaperCount = cacheModel.bitmapCaches.size
        var bg = R.drawable.note_edit_bg
        if(totalPaperCount>0){
            bg  = strokeCache!!.bitmapCaches[0].run {
                when(bookId){
                    4->R.drawable.note_edit_bg_a5_line
                    3->R.drawable.note_edit_bg_a6_line
                    else->R.drawable.note_edit_bg
                }
            }
        }
        setBackgroundResource(bg)
        // Every stroke reported by PenDotCacheHelper is appended to the cache before the optional
        // callback sees it.
        PenDotCacheHelper.setOnStrokeListener { stroke ->
            strokeCache!!.addStroke(stroke)
            callback?.invoke(stroke)
        }
        // When the cache flushes, page snapshots are copied into bitmapCaches first.
        cacheModel.flushCallback = {
            saveBitmaps()
        }
    }

    /**
     * 重置数据 并重绘页面
     */
    fun resetCache(onDone:(()->Unit)?) {
        // Removes every page and view, then empties bitmapCaches so saveBitmaps rebuilds one entry
        // per page in container order. Strokes replay on Dispatchers.Default, and drawStroke hops
        // to Main only to create pages. Without a cache file, onDone runs at once on the caller's
        // thread.
        clearPages(true)
        if(strokeCache?.cacheFile?.exists()==true){
            val starTime = System.currentTimeMillis();
            strokeCache!!.bitmapCaches.clear()
            strokeCache?.loadStrokes {
                if (it.size == 0) {
                    //设置默认背景
                    setBackgroundResource(R.drawable.note_edit_bg)
                }
                GlobalScope.launch(Dispatchers.Default) {
                    it.forEach {
                        // A pen stroke carries the pen colour and a mark the marker colour, so each
                        // replayed stroke is drawn in its recorded colour without saving it as the
                        // current colour.
                        if (it.action == PenStroke.ACTION_STROKE) {
                            setStrokeColor(PaletteColor.fromId(it.color), false)
                        } else if (it.action == PenStroke.ACTION_MARK) {
                            setMarkColor(PaletteColor.fromId(it.color), false)
                        }
                        PenLogger.info(it.toString())
                        drawStroke(it)
                    }
                    Log.e("costTime", "${System.currentTimeMillis() - starTime}")
                    // The replayed pages are snapshotted into bitmapCaches before the cache saves
                    // them. onDone is then posted to the main thread.
                    saveBitmaps()
                    strokeCache?.saveBitmapCaches()
                    launch(Dispatchers.Main) {
                        onDone?.invoke()
                    }
                }
            }
        }else{
            setBackgroundResource(R.drawable.note_edit_bg)
            onDone?.invoke()
        }
    }

    enum class EditMode {
        // 画笔
        STROKE,
        // 橡皮
        ERASER,
        // 马克笔
        MARK
    }

    /**
     * 清除所有笔迹和缓存页
     */
    fun clearPages(recyclePage: Boolean) {
        // Every child's strokes are cleared. With recyclePage false the children stay in the
        // container but are no longer reachable through pageMap.
        for (i in 0 until pageContainer.childCount) {
            val page = pageContainer.getChildAt(i) as StrokePageView
            page.clearStrokes()
        }
        pageMap.clear()
        if (recyclePage) {
            pageContainer.removeAllViews()
        }
    }

    fun isDrawDotBg() = drawDotBg

    /**
     * 取消笔记编辑
     */
    fun stopCache() {
        // The stroke listener is detached first, so no later stroke reaches the cache. Pages are
        // snapshotted before the note is deactivated.
        PenDotCacheHelper.setOnStrokeListener(null)
        strokeCache ?: return
        saveBitmaps()
        PenCacheManager.getInstance().deactivate()
        PenLogger.info("end cache.")
    }

    fun setMarkColor(color: PaletteColor, save: Boolean = false) {
        PenLogger.info("setMarkColor -> ${color.name} , $save" )
        // This also overwrites the paletteColor used by the pen.
        paletteColor = color
        paintMark.color = paletteColor.toColor()
        paintMark.alpha = 63
        if (save) {
            PenDotCacheHelper.setColor(color)
        }
    }

    /**
     * 加载缓存，作为观察者,不添加笔划数据到缓存中
     */
    fun observeCache(key: String, callback: ((NoteCacheModel) -> Unit)? = null) {
        // Observer mode passes bgOnly = true, so cached bitmaps become page backgrounds. The
        // callback runs on the UI thread before the pages are created.
        strokeCache = PenCacheManager.getInstance().openNote(key) { cache ->
            post { // 回到UI线程渲染背景图
                callback?.invoke(cache)
                val caches = cache.bitmapCaches
                if (caches.isNotEmpty()) {
                    caches.forEach {
                        createPageSafe(it.realPageNumber, it.bookId, true)
                    }
                }
            }
        }
    }

    /**
     * 回收页面
     */
    fun recyclePages() = clearPages(false)

    /**
     * 删除所有页面
     */
    fun removeAllPages() = clearPages(true)

    /**
     * 插入页面(需要在主线程中调用)
     */
    private fun insertPage(pageIdx: Int, bookId: Int, bgOnly: Boolean): StrokePageView? {
        // Returns null when the key already exists, which lets callers tell a new page from an
        // existing one.
        if (pageMap.indexOfKey(bookId * 10000 + pageIdx) >= 0) return null
        // The page height keeps the paper's aspect ratio: a view 1080 wide with paper 100 by 150
        // units gives pages 1620 high.
        val page = StrokePageView(context, width, getBoardHeight(), this)
        page.pageIndex = pageContainer.childCount
        page.pageId = pageIdx
        page.bookId = bookId
        pageMap.append(bookId * 10000 + pageIdx, page)
        if (page.pageIndex == 0) {
            pageContainer.addView(page, width, getBoardHeight())
        } else {
            pageContainer.addView(
                page,
                LinearLayout.LayoutParams(width, getBoardHeight())
            )
        }
        // A white background replaces any note background drawable set earlier.
        setBackgroundColor(Color.parseColor("#FFFFFF"))

        // 使用缓存位图
        strokeCache?.run {
            val caches = this.bitmapCaches
            // The cached bitmap is matched by container position, not by pageId or bookId.
            if (caches.isNotEmpty() && caches.size > page.pageIndex) {
                val bitmapCache = caches[page.pageIndex]
                if (bgOnly) {
                    page.bgBitmap = bitmapCache.bitmap
                } else {
                    page.strokeBitmap = bitmapCache.bitmap
                }
            }
        }
        return page
    }

    /**
     * 创建页面(可在任意线程调用)
     */
    private fun createPageSafe(pageIdx: Int, bookId: Int, bgOnly: Boolean): StrokePageView? {
        if (pageMap.indexOfKey(bookId * 10000 + pageIdx) >= 0) return null
        // On the main thread the page is inserted directly. From any other thread, runBlocking on
        // Main blocks the caller until insertion finishes.
        return if (Thread.currentThread() == Looper.getMainLooper().thread) {
            insertPage(pageIdx, bookId, bgOnly)
        } else {
            runBlocking(Dispatchers.Main) {
                insertPage(pageIdx, bookId, bgOnly)
            }
        }
    }

    private fun scrollToDot(dot: DotUnit, pageIndex: Int) {
        val viewRect = Rect()
        pageContainer.getLocalVisibleRect(viewRect)
        // Converts the dot's page-local y into container coordinates. Page index 2 with pages 1620
        // high and y 300 gives 3540.
        val absDotY = dot.y + pageIndex * getBoardHeight()
        if (absDotY > viewRect.top && absDotY < viewRect.bottom) {
            // 在此范围内不滚动
            return
        }
        // Only a dot outside the visible band triggers a scroll, which is posted and brings the
        // dot's y to the top.
        post { smoothScrollTo(0, absDotY) }
    }

    /**
     * 绘制笔划
     */
    private fun drawDotOnPage(dot: DotUnit) {
        val pageId = dot.pageId
        val bookId = dot.bookId
        // After the scan, activePage holds the last child matching this book and page. A new page
        // is created only when no child matched.
        activePage = null
        for (i in 0 until pageContainer.childCount) {
            val page = (pageContainer.getChildAt(i) as StrokePageView)
            if (page.pageId == pageId && page.bookId == bookId) {
                page.drawDot(dot)
                activePage = page
            }
        }
        if (activePage == null) {
            activePage = createPageSafe(pageId, bookId, false)
        }
        activePage ?: return
        activePage!!.drawDot(dot)
        // 需要scroll
        scrollToDot(dot, activePage!!.pageIndex)
    }

    fun getPageMap(): SparseArray<StrokePageView> = pageMap

    /**
     * 保存页面位图
     */
    private fun saveBitmaps() {
        // strokeCache must already be set. Entries are updated by child position, and a new entry
        // is appended when a child lies beyond the list's end.
        val bitmapCaches = strokeCache!!.bitmapCaches
        // 遍历实例
        for (i in 0 until pageContainer.childCount) {
            val page = pageContainer.getChildAt(i) as StrokePageView
            // Pages that yield no snapshot are skipped.
            val bitmap = page.snapshot() ?: continue
            if (i >= bitmapCaches.size) {
                bitmapCaches.add(
                    BitmapCacheModel(
                        page.pageIndex,
                        page.pageId,
                        bitmap,
                        page.bookId
                    )
                )
                continue
            }
            bitmapCaches[i].bitmap = bitmap
        }
    }

    private fun drainDotQueue() {
        // 有点子就绘制
        while (true) {
            val dot = dotQueue.poll() ?: return
            // Scales the dot from paper units to pixels with the matrix set in onLayout.
            val convertedDot = DotConverter.mapDot(dot, dotTransformMatrix)
            drawDotOnPage(convertedDot)
        }
    }

    private fun getBoardWidth() = width

    private fun getBoardHeight() =
        (getBoardWidth().toFloat() / paperSize.width * paperSize.height).toInt()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The x and y scales differ only by the rounding in getBoardHeight. The matrix is rebuilt
        // on every layout, so a width change rescales later dots.
        dotTransformMatrix.setScale(
            getBoardWidth().toFloat() / paperSize.width,
            getBoardHeight().toFloat() / paperSize.height,
            0f,
            0f
        )
    }

    internal fun getBaseStrokeWidth(): Float = baseStrokeWidth
    fun getDotTransformMatrix(): Matrix = dotTransformMatrix
    fun getEditMode(): EditMode = editMode
    fun getEraserRadius(): Float = eraserRadius
    internal fun getPaint(): Paint = paint
    internal fun getPaintMark(): Paint = paintMark
    fun getPaperSize(): PaperSize = paperSize
    fun setDrawDotBg(value: Boolean) {
        drawDotBg = value
    }

    fun setEditMode(value: EditMode) {
        editMode = value

        // The active page redraws its marks so they reflect the new mode.
        activePage?.redrawMarks()

        // A synthetic PEN_UP dot is passed to PenDotCacheHelper.onDot.
        val unit = DotUnit()
        unit.type = Dot.DotType.PEN_UP
        PenDotCacheHelper.onDot(unit)
    }

    fun setEraserRadius(value: Float) {
        eraserRadius = value
    }

    /**
     * Replaces the map only; container children are left as they are.
     */
    fun setPageMap(value: SparseArray<StrokePageView>) {
        pageMap = value
    }

    fun setPaperSize(value: PaperSize) {
        // The new size takes effect at the next layout and for pages inserted afterwards.
        paperSize = value
    }
}
