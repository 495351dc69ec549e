/*
 * Decodes, downsamples and re-compresses bitmaps, and writes them out as JPEG files or PNG bytes.
 * decodeScaledFile and compressOversized choose a sample size against a 400 by 40 bound and then
 * pass the result to compressToLimit. compressToLimit lowers JPEG quality until the encoded size
 * is about 100 KB, and it recycles the bitmap it was given. Callers must therefore not use a
 * bitmap again after passing it to compressToLimit or compressOversized.
 */
package com.zenvavia.aiwriter.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    public static Bitmap decodeScaledFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        int w = 400;
        int h = 40;
        int be = 1;
        // Landscape images are scaled by width and portrait images by height, with the fraction
        // truncated: 1600x900 gives 1600/400 = 4, and 300x600 gives 600/40 = 15. Square images
        // keep a sample size of 1.
        if (options.outWidth > options.outHeight && options.outWidth > w) {
            be = (int) (options.outWidth / (float) w);
        } else if (options.outWidth < options.outHeight && options.outHeight > h) {
            be = (int) (options.outHeight / (float) h);
        }
        options.inSampleSize = be > 0 ? be : 1;
        return compressToLimit(BitmapFactory.decodeFile(filePath, options));
    }

    public static Bitmap decodeBytes (byte[] bytes, BitmapFactory.Options options) {
        // Null bytes give null, and null options decode with the defaults.
        return bytes != null ? (options != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options) : BitmapFactory.decodeByteArray(bytes, 0, bytes.length)) : null;
    }

    /**
     * Resolved once, when the class loads.
     */
    public static final String tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/aiwirtetemp/";
    public static void saveJpeg(Context mContext, Bitmap bmp,String fileName) {
        String savePath = "";
        // Falls back to the app's private files directory when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            savePath = tempDir;
        } else {
            savePath = mContext.getApplicationContext().getFilesDir()
                    .getAbsolutePath() + "/";
        }
        try {

            File file = new File(savePath + fileName+".jpg");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            // An existing file with the same name is truncated and overwritten.
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

        } catch (IOException e) {
            // Write failures are only printed, and the caller is not told.
            e.printStackTrace();
        }
    }

    //将图片转成PNG格式的byte数组
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 质量压缩方法
     */
    public static Bitmap compressToLimit(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        int maxFileSize = 100;//KB


        // The loop compares whole kilobytes by integer division, so 103,000 bytes counts as 100 KB
        // and ends it. Its first pass re-encodes at 100 again before quality starts dropping by
        // 10.
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        //循环判断如果压缩后图片是否大于指定大小（所存储的流大于100KB），大于继续压缩
        // Quality 0 is the lowest JPEG takes, so the loop stops there whatever the size.
        while ((baos.toByteArray().length / 1024 > maxFileSize) && quality >= 0) {
            baos.reset(); // 清空baos
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里按质量quality压缩，把压缩后的数据存放到baos中
            quality -= 10;
        }

        //压缩好后从流中解码出图片
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // The result is a new bitmap decoded from the last JPEG bytes, so it keeps their
        // compression artefacts.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        if (!image.isRecycled()) {
            image.recycle();
        }
        return bitmap;
    }

    /**
     * 先压缩质量，再按比例缩放图片
     */
    public static Bitmap compressOversized(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Output over 1 MB at quality 100 is re-encoded once at quality 50.
        if (baos.toByteArray().length / 1024 > 1024) {//判断如果图片大于1M,进行压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);//这里压缩50%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        if (!image.isRecycled()){
            // Recycling is allowed here because the encoded bytes already hold the image.
            image.recycle();
        }

        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 40f;//这里设置高度为40f
        float ww = 400f;//这里设置宽度为400f
        //缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // Same rule as decodeScaledFile: for example, 1000x3000 gives 3000/40 = 75.
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0){
            be = 1;
        }
        newOpts.inSampleSize = be;//设置缩放比例
        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        return compressToLimit(BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts));
    }
}
