/*
 * Builds shareable images and PDFs from page images stored on external storage. generateShareImage
 * decodes up to ten image files and stacks them top to bottom with combineVertically. It paints
 * the result over white, saves it as source.jpg, and passes the same bitmap to composeShareImage.
 * composeShareImage frames it with a header view (title, time, and the first stored user's name
 * and avatar) and a footer view with a small scaled image, then saves it as share.jpg. The header
 * text comes from the static shareTitle and shareTime, so setShareTitle and setShareTime must run
 * before generateShareImage, and exportPdf also uses shareTitle as its file name.
 */
package com.zenvavia.aiwriter.user.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.widget.CircleImageView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.PageSize;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareExporter {
    /**
     * Static state shared by every call: fillShareHeader reads both fields when it draws the
     * header, and exportPdf also reads shareTitle; each stays null until its setter runs.
     */
    private static String shareTitle;
    private static String shareTime ;

    /**
     * All three paths are fixed once, when the class loads, from the external storage root;
     * saveBitmap creates shareDir, and the other methods create rootDir and pdfDir before they
     * write.
     */
    public static final String shareDir =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/aiwirte/share/";
    public static final String pdfDir =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/aiwirte/pdf/";
    public static final String rootDir =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/aiwirte/";

    /**
     * generateShareImage deletes both files at its start and then rewrites them, so each one holds
     * only the latest share.
     */
    public static final String sourceImagePath = shareDir + "source.jpg";
    public static final String shareImagePath = shareDir + "share.jpg";

    /**
     * Renders the share_small_bottom layout off-screen at a fixed 400dp by 40dp size, converted to
     * pixels for the current screen density.
     */
    public static Bitmap createSmallBottomBitmap(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = (int) context.getResources().getDimension(R.dimen.dp400);
        int height = (int) context.getResources().getDimension(R.dimen.dp40);
        View view = LayoutInflater.from(context).inflate(R.layout.share_small_bottom, null);
        Bitmap bitmap = viewToBitmap(view, width, height);
        return bitmap;
    }

    /**
     * Draws the source over a white-filled ARGB_8888 canvas so transparent pixels become white
     * before saveBitmap compresses to JPEG, a format with no alpha channel.
     */
    private static Bitmap flattenOnWhite(Bitmap source) {
        Bitmap flattened = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flattened);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, null);
        return flattened;
    }

    /**
     * Measures the view with EXACTLY specs and lays it out at 0,0 so it can be drawn without being
     * attached to a window; a view that is never measured and laid out has zero size and draws
     * nothing.
     */
    public static Bitmap viewToBitmap(View view, int width, int height) {
        // 让视图重新测量
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // 创建位图
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 给视图重新布局
        view.layout(0, 0, width, height);
        // 把视图及其子视图绘制在canvas上
        view.draw(canvas);

        return bitmap;
    }



    /**
     * Stacks the bitmaps top to bottom, left-aligned, on one canvas. The canvas height is the sum
     * of all heights and its width is the widest bitmap, so narrower bitmaps leave a transparent
     * strip on the right. The list must be non-empty with no null entries, because get(0) and the
     * getWidth calls dereference each element.
     */
    private static Bitmap combineVertically(ArrayList<Bitmap> bitmaps) {
        int w = bitmaps.get(0).getWidth();
        int h = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            if (i < bitmaps.size() - 1) {
                // Comparing each neighbouring pair against the running maximum covers every width;
                // for widths 720, 1080 and 720 the result is 1080.
                w = Math.max(w, bitmaps.get(i).getWidth() > bitmaps.get(i + 1).getWidth() ? bitmaps.get(i).getWidth() : bitmaps.get(i + 1).getWidth());
            }
            h += bitmaps.get(i).getHeight();
        }

        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);

        // Each bitmap is drawn where the previous one ended: heights 500, 300 and 400 give tops of
        // 0, 500 and 800 on a 1200-pixel canvas.
        int top = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            Log.d("ViewToBitmapUtil", "Combine: " + i + "/" + bitmaps.size() + "1");
            if (i == 0) {
                top = 0;
            } else {
                top += bitmaps.get(i - 1).getHeight();
            }
            canvas.drawBitmap(bitmaps.get(i), 0, top, null);
        }

        return temp;
    }

    /**
     * Formats the millisecond timestamp with the pattern from the share_time_patten resource in
     * the default locale, and keeps the text for the next header that is drawn.
     */
    public static void setShareTime(long value){
        shareTime = new SimpleDateFormat(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.share_time_patten)).format(new Date(value));
    }

    /**
     * Builds the final share image. The header sits on top at dp106 tall, the content bitmap is in
     * the middle, and the footer is below it at dp68 tall, all at the content's width. The code
     * image is then scaled to 40dp square and placed in the footer, and the result is written to
     * shareImagePath.
     */
    private static void composeShareImage(Context context, Bitmap bitmap) {
        int head_height = (int) context.getResources().getDimension(R.dimen.dp106);
        int bottom_height = (int) context.getResources().getDimension(R.dimen.dp68);

        Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + head_height + bottom_height, Bitmap.Config.ARGB_8888);
        LayoutInflater inflater = LayoutInflater.from(context);

        View head_view = inflater.inflate(R.layout.share_head, null);
        head_view.setMinimumWidth(bitmap.getWidth());
        fillShareHeader(context, head_view);

        // The header is rendered only after fillShareHeader has set its texts, because
        // viewToBitmap draws the view as it is at that moment.
        Bitmap head_bitmap = viewToBitmap(head_view, bitmap.getWidth(), head_height);

        View bottom_view = inflater.inflate(R.layout.share_bottom, null);

        Bitmap bottom_bitmap = viewToBitmap(bottom_view, bitmap.getWidth(), bottom_height);

        Canvas canvas = new Canvas(temp);
        canvas.drawBitmap(head_bitmap, 0, 0, null);
        canvas.drawBitmap(bitmap, 0, head_height, null);
        canvas.drawBitmap(bottom_bitmap, 0, bitmap.getHeight() + head_height, null);
        Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.code);
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // 设置想要的大小
        float newWidth = context.getResources().getDimension(R.dimen.dp40);
        float newHeight = context.getResources().getDimension(R.dimen.dp40);
        // 计算缩放比例
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, true);
        // The image is placed dp54 in from the content's right edge and dp14 below the top of the
        // footer, so a 40dp image leaves dp14 of margin on its right.
        canvas.drawBitmap(newBitmap, bitmap.getWidth()- (int) context.getResources().getDimension(R.dimen.dp54), bitmap.getHeight() + head_height + (int) context.getResources().getDimension(R.dimen.dp14), null);

        saveBitmap(temp, shareImagePath);
    }

    /**
     * Sets the title and time from the static fields, then the nickname and avatar from the first
     * row the user DAO returns. With no stored user, or a null nickname, the layout's own defaults
     * stay. The database query runs on the calling thread.
     */
    private static void fillShareHeader(Context context, View head_view) {
        TextView user_nickname = head_view.findViewById(R.id.user_nickname);
        CircleImageView user_imageView = head_view.findViewById(R.id.user_imageView);
        TextView title = head_view.findViewById(R.id.title);
        title.setText(shareTitle);
        TextView time = head_view.findViewById(R.id.time);
        time.setText(shareTime);
        RoomAiWriterDatabase roomDatabase = RoomAiWriterDatabase.getInstance(context);
        List<UserEntity> userEntityList = roomDatabase.userDao().getAll();
        //可能没有数据,请注意健壮性
        if (userEntityList != null && userEntityList.size() > 0) {
            UserEntity userEntity = userEntityList.get(0);
            Log.d("ViewToBitmapUtil","user = " + userEntity);
            if(userEntity.getNickname() != null){
                user_nickname.setText(userEntity.getNickname());
            }
            loadAvatar(user_imageView, userEntity.getNickImage());

        }
    }

    public static void generateShareImage(Context context, ArrayList<String> bitmapPathList) {

        // The older outputs are removed first, so a null or empty list ends with neither file on
        // disk.
        File sourceFile = new File(sourceImagePath);
        if(sourceFile.exists()){
            sourceFile.delete();
        }
        File shareFile = new File(shareImagePath);
        if(shareFile.exists()){
            shareFile.delete();
        }

        Log.d("ViewToBitmapUtil","bitmapPathList"+bitmapPathList);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (bitmapPathList != null && bitmapPathList.size() > 0) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            // Only the first ten paths are used, and each is decoded at full size with default
            // options.
            for (int i=0;i<bitmapPathList.size() && i<10;i++){
                Bitmap bitmap = BitmapFactory.decodeFile(bitmapPathList.get(i),options);
                bitmaps.add(bitmap);
            }

            Bitmap combineBitmap = combineVertically(bitmaps);

            Bitmap finalbitmap = flattenOnWhite(combineBitmap);

            // source.jpg holds the stacked pages without header or footer; composeShareImage draws
            // from the same bitmap, so it is recycled only after both have used it.
            saveBitmap(finalbitmap,sourceImagePath);

            composeShareImage(context, finalbitmap);

            if (!finalbitmap.isRecycled()) {
                finalbitmap.recycle();
            }
        }
    }

    /**
     * Writes a JPEG at quality 100, creating shareDir first whatever the target path is; a null
     * bitmap returns before the file is opened, and write errors are only printed.
     */
    private static void saveBitmap(Bitmap mBitmap, String filePath) {
        File file = new File(shareDir);
        if(!file.exists()){
            file.mkdirs();
        }
        File f = new File(filePath);

        if (mBitmap == null) {
            return;
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The avatar is stored as a Base64 string; empty text or zero decoded bytes leave the view's
     * current image in place.
     */
    private static void loadAvatar(CircleImageView userImageView, String nickImage) {
        if(TextUtils.isEmpty(nickImage))
            return;
        byte[] bytes = Base64.decode(nickImage, Base64.DEFAULT);
        if(bytes.length == 0)
            return;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
        userImageView.setImageBitmap(bitmap);
    }

    public static void setShareTitle(String title) {
        shareTitle = title;
    }

    /**
     * Copies in 1 KB chunks; returns true once both streams are closed, and false on any
     * exception.
     */
    public static boolean copyFile(String fromFile,String toFile){
        try{
            InputStream fosfrom = new FileInputStream(fromFile);
            OutputStream fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c); //将内容写到新文件当中
            }
            fosfrom.close();
            fosto.close();
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    public static boolean saveShareToGallery(Context context){
        File file = new File(rootDir);
        if(!file.exists()){
            file.mkdirs();
        }
        // A timestamp in the name gives each save its own file; the media-scan broadcast is sent
        // whether or not the copy succeeded, and the copy's result is returned.
        File copyFile = new File(file,"爱笔记_"+System.currentTimeMillis()+".jpg");
        boolean result = copyFile(shareImagePath,copyFile.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(copyFile));
        context.sendBroadcast(intent);
        return result;
    }

    /**
     * Writes one image per path into an A4 document with margins 50, 50, 30 and 20, saved at
     * pdfDir plus shareTitle plus .pdf, which replaces any file of that name. Returns false for a
     * null or empty list or on any exception.
     */
    public static boolean exportPdf(Context context, ArrayList<String> pathList){
        if(pathList == null || pathList.size() == 0)
            return false;

        Document doc = new Document(PageSize.A4, 50, 50, 30, 20);

        String pdfPath = pdfDir+shareTitle+".pdf";
        File copyFile = new File(pdfPath);
        try {
            File file = new File(pdfDir);
            if(!file.exists()){
                file.mkdirs();
            }
            PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdfPath));
            doc.open();
            for(String path : pathList){
                Image image = Image.getInstance(path);

                // Scales each image to the width between the side margins, as a percentage. On A4,
                // which is 595 points wide, with 50-point margins, a 990-wide image gets (495 /
                // 990) * 100 = 50.
                float scaler = ((doc.getPageSize().getWidth() - doc.leftMargin()
                        - doc.rightMargin() - 0) / image.getWidth()) * 100;
                image.scalePercent(scaler);
                image.setAlignment(5);
                doc.add((Element) image);
            }
            // The document is closed before the scan broadcast, so the file is fully written when
            // it is indexed.
            doc.close();
            writer.close();

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(copyFile));
            context.sendBroadcast(intent);
            return true;
        } catch (Exception de) {
            de.printStackTrace();
            return false;
        }
    }
}
