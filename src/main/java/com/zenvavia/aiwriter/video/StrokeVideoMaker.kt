/*
 * Replays recorded pen strokes (pen, highlighter and eraser) page by page on an offscreen bitmap
 * and turns snapshots of it into MP4 videos. generateVideo renders every page into one frame list
 * and writes a single video. generatePageVideos writes one clip per page and then joins the clips
 * with VideoComposer. Both render on a new thread and store each frame as PNG bytes through
 * addFrame, which caps the list. writeVideo then decodes each frame, puts it on white, adds a
 * bottom strip and encodes it. A generate method must run first, because it sets the context,
 * handler, progressBar and frameWidth that the other methods read.
 */
package com.zenvavia.aiwriter.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.user.common.ShareExporter
import com.zenvavia.aiwriter.widget.CirclePgBar
import com.zenvavia.aiwriter.widget.ProgressBarFactory
import com.zenvavia.lib.pen.constants.PaletteColor
import com.zenvavia.lib.pen.constants.PaperSize
import com.zenvavia.lib.pen.model.PenStroke
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/**
 * One shared instance (getInstance) holds the run state in fields. Two runs at the same time would
 * share the progress values, the frame size, the handler and the progress bar.
 */
class StrokeVideoMaker {

    /**
     * Read by writeVideo to split the 95 progress points among clips. Only generatePageVideos
     * assigns it; generateVideo counts pages into a local of the same name, so there it keeps its
     * last value.
     */
    var pageCount = 1
    /**
     * Shared progress value. The drawing loops overwrite it with a 0..50 share of the points
     * drawn, and writeVideo adds 95 / pageCount after each finished video.
     */
    var progress = 0.0
    /**
     * progress plus the share of the current video's frames, capped at 100. It is computed in
     * writeVideo and shown by progressUpdater.
     */
    var displayProgress = 0.0
        private set
    val tag = "StrokeToBitmap"
    private var context: Context? = null

    private var handler: Handler?=null

    /**
     * Set by both generate methods. finishTask and progressUpdater throw
     * UninitializedPropertyAccessException if they run before that.
     */
    lateinit var progressBar: CirclePgBar
    /**
     * Stays 0 until a generate call sets it to 600. frameHeight, scaleX and scaleY all depend on
     * it.
     */
    var frameWidth = 0
        private set
    /**
     * Built once from the external storage root when the instance is created. writeVideo creates
     * this directory if it is missing and puts each video in it.
     */
    private val tempDir = Environment.getExternalStorageDirectory()
        .absolutePath + "/aiwirtetemp/"
    private var paperSize = PaperSize.A5
    private var isRunning = false
    /**
     * Cleared at the start of each writeVideo and set only after the encoder finishes. A failed or
     * empty write leaves it null.
     */
    var outputPath: String? = null
        private set
    /**
     * Keeps the paper's aspect ratio at frameWidth. It is recomputed on every read, truncated to
     * Int, and is 0 while frameWidth is 0.
     */
    val frameHeight: Int
        get() = (frameWidth.toFloat() / paperSize.width * paperSize.height).toInt()

    /**
     * The drawing canvas is wiped with CLEAR, which leaves transparent pixels. Filling white first
     * and drawing the frame on top makes those areas white in the video.
     */
    private fun withWhiteBackground(bitmap: Bitmap): Bitmap {
        val scaled = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(scaled)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return scaled
    }


    /**
     * Encodes one video from PNG-encoded frames, in list order, and returns its path, or null when
     * the list is empty or an IOException occurs. Each frame is decoded, placed on white and
     * stacked above the bottom strip before encoding. The method also moves displayProgress and,
     * at the end, progress.
     */
    private fun writeVideo(
        strokes: ArrayList<ByteArray>,
        name: String,
        isFirst: Boolean
    ): String? {
        // No file is created for an empty list. Callers treat null as "no video".
        if (strokes.isEmpty()) return null
        // Cleared first so that a failed run does not leave the previous video's path here.
        outputPath = null
        try {
            Log.e(tag, "执行开始")
            // hh is the 12-hour clock. Two writes with the same name in the same second, or twelve
            // hours apart, produce the same file name.
            val fs = SimpleDateFormat("yyyy-MM-dd-hh:mm:ss").format(Date())
            val tmp = File(tempDir)
            // mkdir creates only the last directory level, so the parent storage root must already
            // exist.
            if (!tmp.exists()) tmp.mkdir()
            val tmpfile = File(tempDir, "$fs-$name.mp4")
            if (tmpfile.exists()) tmpfile.mkdir()
            val w = if (isFirst) Mp4VideoWriter(
                tmpfile,
                29
            ) else Mp4VideoWriter(tmpfile, 15)

            // These four saves write JPEG side files of the bottom strip under the names bottom to
            // bottom3. None of their results is used in the frames below.
            BitmapUtil.saveJpeg(
                context, ShareExporter.createSmallBottomBitmap(
                    context
                ), "bottom"
            )
            BitmapUtil.saveJpeg(
                context, BitmapUtil.compressToLimit(
                    ShareExporter.createSmallBottomBitmap(
                        context
                    )
                ), "bottom1"
            )
            BitmapUtil.saveJpeg(
                context, BitmapUtil.decodeScaledFile(
                    BitmapUtil.tempDir + "bottom.jpg"
                ), "bottom2"
            )
            BitmapUtil.saveJpeg(
                context, BitmapUtil.compressOversized(
                    ShareExporter.createSmallBottomBitmap(
                        context
                    )
                ), "bottom3"
            )

            // One Options object is reused for every decode in the loop.
            val opts = BitmapFactory.Options()
            val bmpt = ShareExporter.createSmallBottomBitmap(context)
            // The strip is forced to 600x60 without keeping its aspect ratio. When the decoded
            // frame is also 600 wide, concatVertical takes the equal-width branch, and every frame
            // is 600 by frame height + 60.
            val bmp = scaleBitmap(bmpt, 600, 60)
            val total = strokes.size
            for (i in 0 until total) {
                val one = strokes[i]
                val b = BitmapUtil.decodeBytes(one, opts)
                w.encodeFrame(
                    concatVertical(
                        withWhiteBackground(b),
                        bmp
                    )
                )
                Log.e(tag, "视频-----$i")
                Log.e(tag, "a" + divide(i.toDouble(), strokes.size.toDouble(), 2).toString() + "")
                Log.e(
                    tag,
                    "b" + divide(95.0, pageCount.toDouble(), 2).toString() + ""
                )
                // Example: pageCount 2, frame 50 of 200. divide(50, 200, 2) = 0.25 and divide(50,
                // 2, 2) = 25, so displayProgress = progress + 6.25.
                displayProgress = progress + divide(
                    i.toDouble(),
                    strokes.size.toDouble(), 2
                ) * divide(
                    50.0, pageCount.toDouble(),
                    2
                )
                Log.e(tag, "index -> $displayProgress")
                // progress can already be near 100 from earlier videos or the drawing share, so
                // the cap keeps the bar in range.
                if (displayProgress > 100) {
                    displayProgress = 100.0
                }
                // progressUpdater reads displayProgress when it runs, not when it is posted, so
                // several queued posts may all show the latest value.
                handler!!.post(progressUpdater)
            }
            Log.e(tag, "视频完成")
            // finish is called before the path is published, so outputPath is set only for a
            // completed file.
            w.finish()
            // Each finished video adds a fixed share. Example: pageCount 3 gives divide(95, 3, 2)
            // = 31.67.
            progress += divide(95.0, pageCount.toDouble(), 2)
            // This is the same path as tmpfile, built from the same timestamp and name.
            outputPath = "$tempDir$fs-$name.mp4"
            return outputPath
        } catch (e: IOException) {
        }
        // Only IOException is caught here. Any other exception thrown by decoding or encoding
        // propagates to the caller's thread.
        Log.e(tag, "合成失败")
        return null
    }

    /**
     * Divides through BigDecimal built from the decimal strings, so binary float noise is not
     * carried into the result. It rounds half-up to scale places, e.g. divide(95.0, 3.0, 2) =
     * 31.67. A zero divisor throws ArithmeticException.
     */
    fun divide(v1: Double, v2: Double, scale: Int): Double {
        require(scale >= 0) { "The scale must be a positive integer or zero" }
        val b1 = BigDecimal(v1.toString())
        val b2 = BigDecimal(v2.toString())
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    /**
     * 缩放Bitmap
     *
     * @param bitmap
     * Bitmap
     * @param newWidth
     * width
     * @param newHeight
     * height
     * @return Bitmap
     */
    fun scaleBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        // Each axis is scaled on its own, so the aspect ratio changes unless the two ratios match.
        // Example: 1200x200 to 600x60 uses 0.5 and 0.3. createBitmap is called with filter = true,
        // so the scaled pixels are filtered.
        val scaleWidth = newWidth.toFloat() / bitmap.width
        val scaleHeight = newHeight.toFloat() / bitmap.height
        val m = Matrix()
        // 设置缩放比例
        m.postScale(scaleWidth, scaleHeight)
        // 建立新的bitmap，其内容是对原bitmap的缩放后的图
        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            m, true
        )
    }

    /**
     * 垂直拼接两个Bitmap
     *
     * @param bmp1
     * 第一个
     * @param bmp2
     * 第二个
     * @return 新的Bitmap
     */
    fun concatVertical(bmp1: Bitmap, bmp2: Bitmap): Bitmap {
        // The result is always as wide as bmp1. bmp2 is stretched or shrunk to that width with its
        // aspect ratio kept, then drawn directly below bmp1.
        val combineBmp: Bitmap
        val width1 = bmp1.width
        if (bmp2.width != width1) {
            // Integer math truncates the height. Example: a 900x100 bmp2 under a 600-wide bmp1
            // gets 100 * 600 / 900 = 66 rows.
            val height2 = bmp2.height * width1 / bmp2.width
            combineBmp = Bitmap.createBitmap(
                width1, bmp1.height + height2,
                Bitmap.Config.ARGB_4444
            )
            val c = Canvas(combineBmp)
            val bmTemp = scaleBitmap(bmp2, width1, height2)
            c.drawBitmap(bmp1, 0f, 0f, null)
            c.drawBitmap(bmTemp, 0f, bmp1.height.toFloat(), null)
        } else {
            // With equal widths, no scaling is needed and both images are copied as they are.
            combineBmp = Bitmap.createBitmap(
                width1,
                bmp1.height + bmp2.height, Bitmap.Config.ARGB_4444
            )
            val c = Canvas(combineBmp)
            c.drawBitmap(bmp1, 0f, 0f, null)
            c.drawBitmap(bmp2, 0f, bmp1.height.toFloat(), null)
        }
        return combineBmp
    }

    /**
     * Posted to handler after a run. It shows 100 at once and dismisses the progress dialog half a
     * second later.
     */
    val finishTask = Runnable {
        progressBar.setmProgress(100.0)
        // Handler() binds to the looper of the thread running finishTask, which is the thread that
        // created handler.
        Handler().postDelayed(
            { ProgressBarFactory.dismiss() },
            500
        )
    }


    /**
     * The width of 1 is a default; both callers replace it with a width based on density. Round
     * joins and caps keep short segments from showing gaps at the corners.
     */
    fun createStrokePaint(context: Context): Paint {
        val mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.strokeWidth =1f
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeJoin = Paint.Join.ROUND // 折线处样式
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeMiter = 0.3f // 设置笔触的弯曲程度
        return mPaint
    }

    /**
     * Builds the highlighter paint: a wide, round-capped, translucent stroke in the palette color.
     */
    fun createColorPaint(
        context: Context,
        color: PaletteColor
    ): Paint {
        val mPaint = Paint()
        mPaint.strokeWidth = 8f
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeJoin = Paint.Join.ROUND // 折线处样式
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeMiter = 0.3f // 设置笔触的弯曲程度
        mPaint.isAntiAlias = true
        mPaint.setColor(color.toColor())
        // setColor also sets alpha from the color, so the alpha must be set after it. 0x3f is
        // about a quarter opacity.
        mPaint.alpha = 0x3f
        return mPaint
    }



     /**
      * Carries the page and book behind one composite SparseArray key.
      */
     class PageKey(val page:Int, val bookId:Int)

    /**
     * The single instance keeps the Context from the last generate call, which is why
     * StaticFieldLeak is suppressed.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private val instance = StrokeVideoMaker()

        @JvmStatic
        fun getInstance(): StrokeVideoMaker {
            return instance
        }
    }

    /**
     * Runs on handler's thread and pushes displayProgress to the bar.
     */
    private val progressUpdater=Runnable {
            progressBar.setmProgress(displayProgress)
        }

    /**
     * Appends a frame and keeps the list at 301 entries at most. At 301 entries, one of the
     * indices 0..299 is dropped at random before the append. Order is kept, and the newest earlier
     * frame (index 300) is never the one dropped. The list is changed in place and returned, so
     * callers may ignore the return value.
     */
    fun addFrame(list: ArrayList<ByteArray>, bitmap: ByteArray): ArrayList<ByteArray> {
        if (list.size > 300) {
            list.removeAt(Random().nextInt(300)) //删除某一个帧
        }
        list.add(bitmap)
        return list
    }

    /**
     * Forwards the result path, which may be null after a failed run, to VideoShare.
     */
    fun showToast(path: String?) {
        VideoShare.onVideoSaved(path)
    }

    /**
     * Renders every page into one frame list and writes a single video from it. It must be called
     * on a thread with a Looper, because Handler() throws otherwise. densityScale divides the
     * screen density when pen widths and eraser sizes are derived.
     */
    fun generateVideo(
        strokes: ArrayList<PenStroke>,
        context: Context, progressBar: CirclePgBar, densityScale: Int///笔画密度比例
    ) {
        this@StrokeVideoMaker.progressBar = progressBar;
        handler=Handler()
        this@StrokeVideoMaker.context = context
        // frameWidth must be set before the bitmap is created, because frameHeight is derived from
        // it.
        frameWidth = 600
        isRunning = true
        // A new bitmap starts fully transparent. Strokes are drawn on it cumulatively until the
        // page ends.
        val bitmap = (Bitmap.createBitmap(
            frameWidth, frameHeight,
            Bitmap.Config.ARGB_4444
        )
                ) // 創建新的bitmap
        val canvas = Canvas(bitmap)
        // CLEAR sets every pixel it touches to transparent. It is used to wipe the canvas before
        // restoring a highlighter snapshot.
        val eraserPaint = Paint() // 橡皮擦畫筆
        eraserPaint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        progress = 0.0
        // 总点数
        var sum = 0
        // 3 荧光笔
        var sum_border = 0
        // 0 笔
        var sum_point = 0
        // 1 橡皮擦
        var sum_eraser = 0
        // 已绘制的点数
        var strokes_process = 0.0
        //下列是点数计数，
        var penProcess = 0
        var markProcess = 0

        // All drawing, frame capture and encoding happen on this thread. Only the handler posts
        // move progress and finish work back to handler's thread.
        val v = Thread() {
            progressBar.setmProgress(progress)
            Log.i(tag, "progress -> $progress")
            var mList = ArrayList<ByteArray>()
            Log.e(tag, sum.toString() + "")
            // The totals split points by action, and they drive the frame strides below. sum also
            // counts strokes whose action matches none of the three branches.
            for (i in strokes.indices) {
                sum = sum + strokes[i].list.size

                if (strokes[i].action == PenStroke.ACTION_STROKE) { //笔
                    sum_point += strokes[i].list.size
                } else if (strokes[i].action == PenStroke.ACTION_MARK) { //荧光笔
                    sum_border += strokes[i].list.size
                } else if (strokes[i].action == PenStroke.ACTION_ERASER) { //橡皮
                    sum_eraser += strokes[i].list.size
                }
            }

            val pageKeys: ArrayList<Int> = ArrayList<Int>()
            val pageDataByKey: SparseArray<PageKey> = SparseArray<PageKey>()
            for (item in strokes) {
                // Key is bookId*10000 + page. Keys stay distinct only while page is within
                // 0..9999. pageKeys keeps the order in which pages are first seen, which is the
                // order they are rendered in. The SparseArray is used for the duplicate check and
                // to get the book and page back.
                if (pageDataByKey.indexOfKey(
                        item.bookId * 10000 + item.page
                    ) < 0
                ) {
                    pageKeys.add(item.bookId * 10000 + item.page)
                    pageDataByKey.append(
                        item.bookId * 10000 + item.page,
                        PageKey(
                            item.page,
                            item.bookId
                        )
                    )
                }
            }
            // This local hides the pageCount field, so writeVideo still divides by the field's
            // earlier value.
            val pageCount = pageKeys.size

            // This is the same list object as strokes, so the removals below also empty the list
            // the caller passed in.
            val filteredStrokes = strokes

            Log.e(tag, pageCount.toString() + "")



            progress = 0.0
            progressBar.setmProgress(progress)
            Log.i(tag, "progress -> $progress")
            // Pages are drawn in first-seen order, each on the same canvas, which is reset after
            // each page.
            for (i in 0 until pageCount) {
                val keyId = pageKeys.get(i)
                val pageData = pageDataByKey.get(keyId)
                val pageNum = pageData.page
                val bookId = pageData.bookId

                val list = ArrayList<PenStroke>()
                // 取出本页的笔迹并从原列表中移除
                var n = 0
                // After a removal the next element shifts into index n, so n is advanced only when
                // nothing was removed. The page's strokes keep their original order.
                while (n < filteredStrokes.size) {
                    if ((filteredStrokes[n].page == pageNum)
                        && (filteredStrokes[n].bookId == bookId)
                    ) {
                        list.add(filteredStrokes[n])
                        filteredStrokes.removeAt(n)
                        continue
                    }
                    n++
                }

                if (list.size != 0) {
                    Log.i(tag, "draw page -> $pageNum")
                    for (j in list.indices) {
                        if (list[j].action == PenStroke.ACTION_ERASER) { //橡皮
                            val stroke = list[j]
                            val paint = Paint()
                            paint.setColor(Color.WHITE) //组合橡皮的效果
                            for (k in stroke.list.indices) {
                                // The radius scales with the point's f value. Example: f = 10,
                                // density 3, densityScale 300 gives 10 * 3 / 2 = 15, then 15 / 300
                                // * 600 = 30 px.
                                val r =
                                    ((stroke.list[k].f * context.resources.displayMetrics.density / 2) / densityScale * 600)
                                canvas.drawCircle(
                                    scaleX(stroke.list[k].x),
                                    scaleY(stroke.list[k].y), r, paint
                                )
                                // An eraser stroke adds frames only at its first and last point,
                                // however many points it has.
                                if ((k == 0) || (k == stroke.list.size - 1)) {
                                    mList =
                                        addFrame(
                                            mList,
                                            BitmapUtil.toPngBytes(bitmap)
                                        )
                                }
                            }
                        } else if (list[j].action == PenStroke.ACTION_MARK) { //荧光笔
                            val stroke = list[j]
                            val paint = createColorPaint(
                                context,
                                PaletteColor.fromId(
                                    stroke.color
                                )
                            )
                            paint.alpha = 0x3f
                            paint.strokeWidth =
                                ((context.resources.displayMetrics.density / densityScale * 600)) * 8 // 根據螢幕密度來設置筆的粗細
                            val path = Path()
                            for (k in stroke.list.indices) {
                                // markProcess advances once per highlighter point, and the
                                // highlighter frame stride is taken on it.
                                markProcess += 1
                                val point = stroke.list[k]
                                var takeFrame: Boolean
                                // This copy holds the canvas as it was before the path grows by
                                // this point, so it can be restored below.
                                val snapshot = bitmap.copy(
                                    Bitmap.Config.ARGB_4444,
                                    false
                                )


                                // A one-point stroke only moves to its point; it has no point before it.
                                if (k == 0 || k < stroke.list.size - 1) {
                                    if (k == 0) { // 第一個點
                                        path.moveTo(
                                            scaleX(point.x),
                                            scaleY(point.y)
                                        )
                                    } else { // 畫貝茲曲線

                                        val lastPoint = stroke.list[k - 1]
                                        // The curve uses the previous point as control and ends at
                                        // the midpoint with the current point. Because scaleX is
                                        // linear, scaling the sum and halving it gives the
                                        // midpoint in frame pixels. The path therefore never
                                        // reaches the stroke's final point itself.
                                        path.quadTo(
                                            scaleX(lastPoint.x),
                                            scaleY(lastPoint.y),
                                            scaleX(lastPoint.x + point.x) / 2.0f,
                                            scaleY(lastPoint.y + point.y) / 2.0f
                                        )

                                    }


                                } else { // 最后一个点
                                    // The last point adds the same midpoint curve. Unlike the
                                    // branch above, no snapshot restore follows it, so this
                                    // drawing stays.
                                    val lastPoint = stroke.list[k - 1]
                                    path.quadTo(
                                        scaleX(lastPoint.x),
                                        scaleY(lastPoint.y),
                                        scaleX(lastPoint.x + point.x) / 2.0f,
                                        scaleY(lastPoint.y + point.y) / 2.0f
                                    )

                                }

                                // The whole path is drawn each time, not only the new segment.
                                canvas.drawPath(path, paint)

                                takeFrame = true

                                // When the total is above 280, only every y-th highlighter point
                                // adds a frame. Example: sum 1000, sum_border 400 gives x = 0.4
                                // and y = divide(400, 112, 2) = 3.57, so the stride is 3. Since y
                                // is about sum / 280, the stride depends on the total, not on the
                                // highlighter's share.
                                if (sum > 280) {
                                    var x =
                                        divide(
                                            sum_border.toDouble(),
                                            sum.toDouble(),
                                            2
                                        ) //荧光笔点数占比

                                    // A share that rounds to 0, or a stride below 1, takes every point.
                                    var y = divide(
                                        sum_border.toDouble(),
                                        maxOf(x, 0.01) * 280,
                                        2
                                    ) //每隔多少点取一帧

                                    if ((markProcess % maxOf(y.toInt(), 1) != 0)) {
                                        takeFrame = false
                                    }
                                }
                                if (takeFrame) { //不是每个点都加画面帧
                                    mList =
                                        addFrame(
                                            mList,
                                            BitmapUtil.toPngBytes(bitmap)
                                        )
                                }
                                // Without this, each redraw of the translucent path would stack
                                // its alpha on top of the last. Clearing and restoring the
                                // snapshot leaves a single layer. Only the final point's drawing
                                // is kept.
                                if (k < stroke.list.size - 1) { //预留一个点,清空已经画的border
                                    canvas.drawPaint(eraserPaint)
                                    canvas.drawBitmap(snapshot, 0f, 0f, null)
                                }
                            }
                        } else if (list[j].action == PenStroke.ACTION_STROKE) { //笔
                            // The pen draws straight lines between consecutive points. penProcess
                            // counts every point, including the last one, which draws nothing.
                            val paint = createStrokePaint(context)
                            paint.setColor(
                                PaletteColor.fromId(list[j].color).toColor()
                            )
                            paint.strokeWidth =
                                ((context.resources.displayMetrics.density / densityScale * 600)) // 根據螢幕密度來設置筆的粗細
                            for (k in list[j].list.indices) {
                                penProcess += 1
                                // The last point only ends the previous segment, so a one-point
                                // pen stroke draws nothing and adds no frame.
                                if (k != list[j].list.size - 1) {
                                    canvas.drawLine(
                                        scaleX(list[j].list[k].x),
                                        scaleY(list[j].list[k].y),
                                        scaleX(list[j].list[k + 1].x),
                                        scaleY(list[j].list[k + 1].y),
                                        paint
                                    )
                                    var takeFrame = true
                                    // Same stride rule as the highlighter, based on pen points.
                                    // Example: sum 1000, sum_point 600 gives x = 0.6 and y =
                                    // divide(600, 168, 2) = 3.57, so every third pen point adds a
                                    // frame.
                                    if (sum > 280) {
                                        var x =
                                            divide(
                                                sum_point.toDouble(),
                                                sum.toDouble(),
                                                2
                                            ) //笔的点数占比
                                        var y = divide(
                                            sum_point.toDouble(),
                                            maxOf(x, 0.01) * 280,
                                            2
                                        ) //每隔多少点取一帧

                                        if ((penProcess % maxOf(y.toInt(), 1) != 0)) {
                                            takeFrame = false
                                        }
                                    }
                                    if (takeFrame) { //不是每个点都加画面帧
                                        mList = addFrame(
                                            mList,
                                            BitmapUtil.toPngBytes(bitmap)
                                        )
                                    }
                                }

                            }
                        }
                        // The drawing phase fills 0..50 of the bar, measured over the points of
                        // all pages drawn so far.
                        strokes_process += list[j].list.size
                        progress = strokes_process / sum * 50
                        progressBar.setmProgress(progress)
                        Log.i(tag, "progress -> $progress")
                    }
                    // Nine copies of the finished page hold it on screen before the next page
                    // starts.
                    for (j in 1..9) {
                        val snapshot = bitmap.copy(
                            Bitmap.Config.ARGB_4444, false
                        )
                        mList = addFrame(mList, BitmapUtil.toPngBytes(snapshot))
                    }
                    // The canvas is cleared, then the blank-plus-strip bitmap is drawn at its top
                    // left. The canvas is only frameHeight tall, so what shows is the white part,
                    // and the next page starts on white without the previous ink.
                    val paint = Paint()
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    canvas.drawPaint(paint)
                    canvas.drawBitmap(
                        createBottomFrame(context), 0f, 0f, createStrokePaint(
                            context
                        )
                    )

                }
            } // for page

            // All pages go into one video. isFirst is true here.
            val path = writeVideo(mList, "temp", true)
            handler!!.post(finishTask) //post代表消息队列
            // A null path (no frames, or a failed write) is reported as a failure.
            showToast(path)
        }
        v.start()
    }

    /**
     * Maps a paper x coordinate in A5 units to frame pixels. With frameWidth 600, a point at half
     * the A5 width lands at 300.
     */
    fun scaleX(x: Int): Float {
        return (x.toFloat() * frameWidth / PaperSize.A5.width)
    }



    /**
     * Returns a frameWidth-wide bitmap: a white frame-sized area with the bottom strip below it,
     * scaled to that width.
     */
    fun createBottomFrame(context: Context): Bitmap {
        val bitmap = createBlankBitmap()

        val bottomBmp = ShareExporter.createSmallBottomBitmap(context)
        return concatVertical(bitmap, bottomBmp)
    }

    /**
     * Needs context and frameWidth from a generate call. Before one, context!! throws, or the zero
     * width makes createBitmap fail.
     */
    fun createBlankBitmap(): Bitmap {
        val paint = Paint()
        paint.setColor(context!!.resources.getColor(R.color.white))
        val bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return bitmap
    }

    /**
     * Renders each page into its own frame list and writes one clip per page with writeVideo. It
     * then joins the clips into one file with VideoComposer. It has the same Looper requirement as
     * generateVideo. Unlike generateVideo, its frame strides come from each page's own point
     * count.
     */
    fun generatePageVideos(
        strokes: ArrayList<PenStroke>,
        context: Context, progressBar: CirclePgBar, densityScale: Int
    ) {
        this@StrokeVideoMaker.progressBar = progressBar;
        handler=Handler()
        this@StrokeVideoMaker.context = context
        frameWidth = 600
        isRunning = true
        val bitmap = (Bitmap.createBitmap(
            frameWidth, frameHeight,
            Bitmap.Config.ARGB_4444
        )
                ) // 創建新的bitmap
        val mCanvas = Canvas(bitmap)
        val eraserPaint = Paint() // 橡皮擦畫筆
        eraserPaint.xfermode =
            PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // 总点数
        var sum = 0
        // 已绘制的点数
        var strokes_process = 0.0
        progress = 0.0
        val videoPathList = ArrayList<String>()
        // 已绘制的笔线段数
        var counter = 0
        val v = Thread() { // 在线程中逐页生成视频
            progressBar.setmProgress(progress)
            val pageKeys: ArrayList<Int> = ArrayList<Int>()
            val pageDataByKey: SparseArray<PageKey> = SparseArray<PageKey>()
            for (item in strokes) {
                if (pageDataByKey.indexOfKey(
                        item.bookId * 10000 + item.page
                    ) < 0
                ) {
                    pageKeys.add(item.bookId * 10000 + item.page)
                    pageDataByKey.append(
                        item.bookId * 10000 + item.page,
                        PageKey(
                            item.page,
                            item.bookId
                        )
                    )//绑定到一起  用于在mPageNum2索引带有BookId和page的信息。
                }
                // Here sum counts every point of every stroke. It is the divisor for the 0..50
                // drawing progress.
                sum = sum + item.list.size
            }
            // The field is set here, so writeVideo gives each clip 95 / pageCount. Example: 4
            // pages add 23.75 each.
            pageCount = pageKeys.size
            Log.e(tag, pageCount.toString() + "")
            for (index in 0 until pageCount) {
                val keyId = pageKeys.get(index)
                val pageData = pageDataByKey.get(keyId)
                val pageNum = pageData.page
                val bookId = pageData.bookId
                val list = ArrayList<PenStroke>()
                // Each page starts a new frame list, so the 301-frame cap in addFrame applies per
                // clip.
                var strokes_bitmap = ArrayList<ByteArray>()

                // 本页的点数
                var pagePoints = 0
                var n = 0
                // This removes the page's strokes from the caller's list in place, in the same way
                // as generateVideo. pagePoints then sets this page's stride.
                while (n < strokes.size) {
                    if ((strokes[n].page == pageNum)
                        && (strokes[n].bookId == bookId)
                    ) {

                        list.add(strokes[n])
                        pagePoints += strokes[n].list.size //点的计数
                        strokes.removeAt(n)
                        continue
                    }
                    n++
                }



                if (list.size != 0) {

                    for (j in list.indices) {
                        if (list[j].action == PenStroke.ACTION_ERASER) { //橡皮
                            val paint = Paint()
                            paint.setColor(Color.WHITE)
                            for (k in list[j].list.indices) {
                                val r =
                                    ((list[j].list[k].f * context.resources.displayMetrics.density / 2) / densityScale * 600)
                                mCanvas.drawCircle(
                                    scaleX(list[j].list[k].x),
                                    scaleY(list[j].list[k].y),
                                    r, paint
                                )
                                if ((k == 0) || (k == list[j].list.size - 1)) {
                                    strokes_bitmap =
                                        addFrame(
                                            strokes_bitmap,
                                            BitmapUtil.toPngBytes(bitmap)
                                        )
                                }
                            }
                        } else if (list[j].action == PenStroke.ACTION_MARK) { //荧光笔
                            val stroke = list[j]
                            val paint = createColorPaint(
                                context,
                                PaletteColor.fromId(
                                    stroke.color
                                )
                            )

                            paint.strokeWidth =
                                ((context.resources.displayMetrics.density / densityScale * 600)) * 8 // 根據螢幕密度來設置筆的粗細
                            val path = Path()
                            for (k in stroke.list.indices) {
                                val point = stroke.list[k]
                                val snapshot = bitmap.copy(
                                    Bitmap.Config.ARGB_4444,
                                    false
                                )
                                // A one-point stroke only moves to its point; it has no point before it.
                                if (k == 0 || k < stroke.list.size - 1) {
                                    if (k == 0) { // 第一個點
                                        path.moveTo(
                                            scaleX(point.x),
                                            scaleY(point.y)
                                        )
                                    } else { // 畫貝茲曲線

                                        val lastPoint = stroke.list[k - 1]
                                        path.quadTo(
                                            scaleX(lastPoint.x),
                                            scaleY(lastPoint.y),
                                            scaleX(lastPoint.x + point.x) / 2.0f,
                                            scaleY(lastPoint.y + point.y) / 2.0f
                                        )
                                    }
                                } else { // 最后一个点
                                    val lastPoint = stroke.list[k - 1]
                                    path.quadTo(
                                        scaleX(lastPoint.x),
                                        scaleY(lastPoint.y),
                                        scaleX(lastPoint.x + point.x) / 2.0f,
                                        scaleY(lastPoint.y + point.y) / 2.0f
                                    )
                                }
                                mCanvas.drawPath(path, paint)

                                var takeFrame = true
                                // A page with more than 300 points uses the integer stride
                                // pagePoints / 300. Example: 900 points gives every third.
                                if (pagePoints > 300) {
                                    val y = pagePoints / 300
                                    if ((counter % y != 0)) {
                                        takeFrame = false
                                    }
                                }
                                if (takeFrame) { //不是每个点都加画面帧
                                    strokes_bitmap =
                                        addFrame(
                                            strokes_bitmap,
                                            BitmapUtil.toPngBytes(bitmap)
                                        )

                                }
                                if (k < stroke.list.size - 1) { //预留一个点,清空已经画的border
                                    mCanvas.drawPaint(eraserPaint)
                                    mCanvas.drawBitmap(snapshot, 0f, 0f, null)
                                }
                            }
                        } else if (list[j].action == PenStroke.ACTION_STROKE) { //笔
                            val paint = createStrokePaint(context)
                            paint.setColor(
                                PaletteColor.fromId(list[j].color).toColor()
                            )
                            paint.strokeWidth =
                                ((context.resources.displayMetrics.density / densityScale * 600)) // 根據螢幕密度來設置筆的粗細
                            for (k in list[j].list.indices) {

                                if (k != list[j].list.size - 1) {
                                    mCanvas.drawLine(
                                        scaleX(list[j].list[k].x),
                                        scaleY(list[j].list[k].y),
                                        scaleX(list[j].list[k + 1].x),
                                        scaleY(list[j].list[k + 1].y),
                                        paint
                                    )
                                    counter += 1

                                    var takeFrame = true
                                    // Pages with more than 250 points keep a frame only when
                                    // counter is a multiple of pagePoints / 250. Example: 1000
                                    // points gives stride 4, so frames are kept at counter 4, 8,
                                    // 12 and so on. counter is declared outside the page loop, so
                                    // it keeps counting across pages.
                                    if (pagePoints > 250) {
                                        val y = pagePoints / 250
                                        if ((counter % y != 0)) {
                                            takeFrame = false
                                        }
                                    }
                                    if (takeFrame) { //不是每个点都加画面帧
                                        strokes_bitmap =
                                            addFrame(
                                                strokes_bitmap,
                                                BitmapUtil.toPngBytes(bitmap)
                                            )
                                    }
                                }

                            }
                        }

                        strokes_process += list[j].list.size
                        progress = strokes_process / sum * 50
                        progressBar.setmProgress(progress)
                        Log.i(tag, "progress -> $progress")
                    }

                    // These hold frames encode the live bitmap directly, with no copy.
                    for (j in 1..9) {
                        strokes_bitmap = addFrame(strokes_bitmap, BitmapUtil.toPngBytes(bitmap))
                    }

                    // 生成本页视频文件，路径不为null才加
                    var outputPath =
                        writeVideo(
                            strokes_bitmap,
                            index.toString() + "", false
                        )
                    // A page whose write fails or has no frames is left out of the join.
                    if (outputPath != null) {
                        videoPathList.add(outputPath)
                    }

                    // The strokes were already removed from the caller's list; clearing here
                    // empties only the local per-page lists.
                    list.clear()
                    strokes_bitmap.clear()
                    // Wipes the canvas to transparent so the next page starts without this page's
                    // ink.
                    val paint = Paint()
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    mCanvas.drawPaint(paint)
                    mCanvas.drawBitmap(bitmap, 0f, 0f, createStrokePaint(context))

                }
            }
            // Adds one point after all clips are written, so the bar moves before the join starts.
            progress += 1.0
            progressBar.setmProgress(progress)
            // The same 12-hour timestamp pattern as writeVideo names the joined file.
            val fs = SimpleDateFormat("yyyy-MM-dd-hh:mm:ss").format(Date())
            val tempfile =
                Environment.getExternalStorageDirectory().absolutePath + "/aiwirtetemp/ " + fs + "-temp" + ".." + "mp4"
            // A join that fails keeps the page clips and is reported as a failure.
            if (!VideoComposer(videoPathList, tempfile).join()) showToast(null)
            // finishTask is posted whether or not the join succeeded.
            handler!!.post(finishTask)
        }

        v.start()
    }

    /**
     * Maps a paper y coordinate to frame pixels. paperSize holds A5, so this matches scaleX's
     * factor up to the truncation in frameHeight.
     */
    fun scaleY(y: Int): Float {
        return (y.toFloat()) * frameHeight / PaperSize.A5.height
    }


}
