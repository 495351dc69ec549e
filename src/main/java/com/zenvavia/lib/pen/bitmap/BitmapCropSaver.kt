/*
 * Crops a bitmap to the smallest box holding all its non-transparent pixels and writes that box to
 * a file as PNG. It scans every pixel once to find the bounds, copies the pixels inside them into
 * a new array, builds an ARGB_8888 bitmap from that array and compresses it to the target file.
 */
package com.zenvavia.lib.pen.bitmap

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.zenvavia.lib.pen.PenLogger
import java.io.File
import java.io.FileOutputStream

object BitmapCropSaver {
    fun saveCroppedPng(bitmap: Bitmap?, targetFile: File) {
        // A null bitmap does nothing, and no file is written.
        bitmap?.run {
            // Holds the whole image row by row, so pixel (x, y) sits at y * width + x.
            val pixels = IntArray(width * height)
            // Each edge starts past the opposite side, so the first non-transparent pixel overwrites
            // all four; opaque rows 3..7 give top 3, bottom 7.
            var validRect = Rect(width, height, 0, 0)
            //获得图片的所有像素点信息 pixels
            getPixels(pixels, 0, width, 0, 0, width, height)

            for (i in 0 until height) {
                for (j in 0 until width) {
                    // Row-major index: in a 10-pixel-wide image, row 2, column 3 is at 2 * 10 + 3
                    // = 23.
                    val position = i * width + j

                    // Only the fully transparent value is skipped, so any pixel with some alpha or
                    // colour widens the box.
                    if (pixels[position] != Color.TRANSPARENT) {
                        //找到最接近左边 x的坐标
                        if (validRect.left > j) {
                            validRect.left = j
                        }
                        //找到最接近右边 x的坐标
                        if (validRect.right < j) {
                            validRect.right = j
                        }


                        //找到最接近顶部 Y的坐标
                        if (validRect.top > i) {
                            validRect.top = i
                        }
                        //找到最接近底部 Y的坐标
                        if (validRect.bottom < i) {
                            validRect.bottom = i
                        }
                    }
                }
            }
            // Bounds are inclusive, hence the +1: left 2 and right 5 give 4 columns. If no pixel
            // was found in a 10-pixel-wide image, right stays 0 and left stays 10, so the width is
            // 0 - 10 + 1 = -9.
            val validBitmapWidth = validRect.right - validRect.left + 1
            val validBitmapHeight = (validRect.bottom - validRect.top + 1).let {
                if (it < 0) {
                    1
                } else {
                    it
                }
            }


            // A negative width, as in the fully transparent case above, ends the method before any
            // bitmap or file is made.
            if (validBitmapHeight < 0 || validBitmapWidth < 0) {
                return
            }

            val validPixels = IntArray(validBitmapWidth * validBitmapHeight)

            // Inclusive ranges match the inclusive bounds, so each row copies exactly
            // validBitmapWidth pixels.
            for (validBitmapY in validRect.top..validRect.bottom) {
                val outsideValidBitmapY = validBitmapY - validRect.top
                for (validBitmapX in validRect.left..validRect.right) {
                    val insideValidBitmapX = validBitmapX - validRect.left
                    // The target index is the same row-major rule shifted by the box origin:
                    // source (left + 1, top + 2) lands at 2 * validBitmapWidth + 1.
                    validPixels[outsideValidBitmapY * validBitmapWidth + insideValidBitmapX] = pixels[validBitmapY * width + validBitmapX]
                }
            }
            PenLogger.info("bitmap", "width->" + width + ",height->" + height)
            PenLogger.info("bitmap", "valid rect -> $validRect")

            val resultBitmap = Bitmap.createBitmap(validBitmapWidth, validBitmapHeight, Bitmap.Config.ARGB_8888)
            resultBitmap.setPixels(validPixels, 0, validBitmapWidth, 0, 0, validBitmapWidth, validBitmapHeight)
            if (targetFile.exists()) {
                targetFile.delete()
            }
            val fileOutputStream = FileOutputStream(targetFile)
            // PNG is lossless, so the quality argument of 0 does not reduce the image.
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream)
            fileOutputStream.close()
        }
    }
}
