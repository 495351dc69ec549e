/*
 * Robolectric tests, with native graphics, of ShareExporter, ShareHelper's popup and
 * PermissionHelper. Pages are solid blue PNGs in the cache directory. One test combines them into
 * a source image and a share image, then uses the popup to export a PDF, save a copy to the
 * gallery and send to a platform. The others cover view layout, a null page list, the storage
 * permission request, and failed exports and copies.
 */
package com.zenvavia.aiwriter.user.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.yanzhenjie.permission.PermissionActivity;
import com.zenvavia.aiwriter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Sharing a note: the share image, the gallery copy, the PDF and the platforms. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * Each test gets its own activity, because JUnit makes a new instance for every test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Writes a solid blue PNG of w by h pixels to the cache directory and returns its path.
     */
    private String page(String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Shows the popup, clicks the given option and idles the looper, so the option's posted work
     * is done before the caller checks it.
     */
    private Dialog clickInSharePopup(ArrayList<String> pages, int option) {
        ShareHelper.showSharePopup(activity, pages);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aNoteIsSharedAsAnImageSavedToTheGalleryExportedAsPdfAndSentToAPlatform() throws Exception {
        // The pages are 300 by 200 and 400 by 100 pixels.
        ArrayList<String> pages = new ArrayList<>(Arrays.asList(page("p1.png", 300, 200), page("p2.png", 400, 100)));
        // A fixed title and time make the output predictable: the title names the PDF
        // "Minutes.pdf".
        ShareExporter.setShareTitle("Minutes");
        ShareExporter.setShareTime(0);
        ShareExporter.generateShareImage(activity, pages);

        Bitmap source = BitmapFactory.decodeFile(ShareExporter.sourceImagePath);
        // The pages are stacked: the width is the widest page, 400, and the height is 200 + 100 =
        // 300.
        assertEquals(400, source.getWidth());
        assertEquals(300, source.getHeight());
        // the narrower first page is flattened onto white
        assertEquals(Color.WHITE, source.getPixel(350, 10) | 0x0f0f0f);
        Bitmap share = BitmapFactory.decodeFile(ShareExporter.shareImagePath);
        int head = (int) activity.getResources().getDimension(R.dimen.dp106);
        int bottom = (int) activity.getResources().getDimension(R.dimen.dp68);
        // The share image adds the head and bottom heights to the 300 pixels of pages.
        assertEquals(300 + head + bottom, share.getHeight());

        Dialog dialog = clickInSharePopup(pages, R.id.share_pdf);
        // Choosing an option must close the popup.
        assertFalse(dialog.isShowing());
        File pdf = new File(ShareExporter.pdfDir + "Minutes.pdf");
        byte[] magic = new byte[4];
        try (FileInputStream in = new FileInputStream(pdf)) {
            // The PDF is recognised by its first four bytes, which must read "%PDF".
            assertEquals(4, in.read(magic));
        }
        assertArrayEquals("%PDF".getBytes(), magic);
        // The first broadcast must be the media scanner request for the exported file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());

        clickInSharePopup(pages, R.id.share_download);
        File[] saved = new File(ShareExporter.rootDir).listFiles((d, name) -> name.endsWith(".jpg"));
        // Saving to the gallery must leave exactly one .jpg in rootDir, the same size as the share
        // image.
        assertEquals(1, saved.length);
        assertEquals(new File(ShareExporter.shareImagePath).length(), saved[0].length());

        clickInSharePopup(pages, R.id.share_wechat);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The platform option starts a chooser whose inner send intent streams the share image's
        // file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(ShareExporter.shareImagePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aViewIsLaidOutAtTheBitmapsSizeAndNoPagesWriteNoImage() {
        View head = LayoutInflater.from(activity).inflate(R.layout.share_head, null);
        TextView title = head.findViewById(R.id.title);
        title.setText("Minutes of the long meeting about the new notebooks, the pens and the paper");
        // The view is laid out at the bitmap's 400-pixel width, so the long title must wrap onto
        // more than one line inside it.
        Bitmap bitmap = ShareExporter.viewToBitmap(head, 400, 318);
        assertEquals(400, bitmap.getWidth());
        assertTrue(title.getRight() <= 400);
        assertTrue(title.getLineCount() > 1);

        // Null pages must not write a share image.
        ShareExporter.generateShareImage(activity, null);
        assertFalse(new File(ShareExporter.shareImagePath).exists());
    }

    @Test
    public void storageIsAskedForBeforeSharing() {
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        shadowOf(activity.getApplication()).denyPermissions(storage);
        // With the permission denied, the helper returns false and the request screen is started.
        assertFalse(PermissionHelper.requestStoragePermission(activity, granted -> { }, denied -> { }));
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());

        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Once the permission is granted, the helper returns true at once.
        assertTrue(PermissionHelper.requestStoragePermission(activity, granted -> { }, denied -> { }));
    }

    @Test
    public void aFailedExportReportsFalse() throws Exception {
        // An empty page list cannot be exported.
        assertFalse(ShareExporter.exportPdf(activity, new ArrayList<>()));
        File notAnImage = new File(activity.getCacheDir(), "page.txt");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("no image".getBytes());
        }
        ShareExporter.setShareTitle("Broken");
        // A page that is not an image makes the export return false.
        assertFalse(ShareExporter.exportPdf(activity, new ArrayList<>(Arrays.asList(notAnImage.getPath()))));
        // Copying returns false when the source is missing and true when it exists.
        assertFalse(ShareExporter.copyFile(new File(activity.getCacheDir(), "missing.jpg").getPath(), notAnImage.getPath() + ".copy"));
        assertTrue(ShareExporter.copyFile(notAnImage.getPath(), notAnImage.getPath() + ".copy"));
    }
}
