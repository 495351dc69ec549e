/*
 * Glide transformation that scales a bitmap to cover the requested size and crops it from the
 * top-left corner. transform calls cropTop, which returns the input unchanged when it is already
 * the right size. Otherwise it draws the input into a pooled bitmap through a scale matrix.
 * equals, hashCode and the disk cache key all come from the fixed ID, so every instance counts as
 * the same transformation for caching.
 */
package com.zenvavia.aiwriter.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * 图片自定义顶部格式化转化类
 */
class TopCropTransformation : BitmapTransformation() {
    override fun equals(o: Any?): Boolean {
        return o is TopCropTransformation
    }

    override fun hashCode(): Int {
        return ID.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, w: Int, h: Int): Bitmap {
        return cropTop(pool, toTransform, w, h)
    }

    companion object {
        private fun cropTop(bitmapPool: BitmapPool, toTransform: Bitmap, w: Int, h: Int): Bitmap {
            val result: Bitmap
            // An exact size match skips the pool and the drawing.
            if (toTransform.width == w && toTransform.height == h) {
                result = toTransform
            } else {
                val matrix = Matrix()
                // The larger of the two scales, so that a wide image fills the height too
                val scale = maxOf(w / toTransform.width.toFloat(), h / toTransform.height.toFloat())
                // For example, a 200x100 source with a 100x100 target gives scales 0.5 and 1.0, so
                // 1.0 is used, and the right 100 pixels fall outside the result.
                matrix.setScale(scale, scale)
                //水平偏移0
                //按照以上比例放大后，高度是能够大于等于所需高度的，保证了能够正常填充（不拉伸）
                //垂直偏移为(缩放后的高度 - 所需要的高度)/2， 因为采用top对齐，改为0
                val dx = 0f
                val dy = 0f
                // Both offsets are zero, so the image stays anchored at the top-left and any
                // overflow is cut from the right or bottom.
                matrix.postTranslate((dx + 0.5f).toInt().toFloat(), (dy + 0.5f).toInt().toFloat())
                // The output bitmap is taken from Glide's pool at the target size, using the
                // source config, or ARGB_8888 when that is null.
                result = bitmapPool[w, h, getSafeConfig(toTransform)]
                TransformationUtils.setAlpha(toTransform, result)
                drawOnto(toTransform, result, matrix)
            }
            return result
        }

        /**
         * Bitmap filtering smooths the scaled drawing; the paint is shared by all calls.
         */
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        private val ID = "com.aiwrite.bitmap.TopCrop"
        /**
         * These bytes make up the disk cache key, so changing ID stops earlier cached results from
         * matching.
         */
        private val ID_BYTES = ID.toByteArray(Key.CHARSET)
        private fun getSafeConfig(bitmap: Bitmap): Bitmap.Config {
            return bitmap.config ?: Bitmap.Config.ARGB_8888
        }

        /**
         * 在指定位置绘制
         */
        private fun drawOnto(inBitmap: Bitmap, result: Bitmap, matrix: Matrix) {
            val canvas = Canvas(result)
            canvas.drawBitmap(inBitmap, matrix, paint)
        }
    }
}
