/*
 * Offers a bottom sheet of share targets for pen strokes, builds a video from a copy of the
 * strokes, and afterwards helps the user open the chosen app. Each target stores its platform in
 * the static sharePlatform and calls StrokeVideoMaker with a new progress bar. onVideoSaved later
 * posts to the main thread: a non-null path registers the file in MediaStore and shows the
 * platform dialog, and null shows a failure toast. The static appContext and sharePlatform are
 * shared by these calls, so showShareDialog must run first, and a later call overwrites what an
 * earlier share will read.
 */
package com.zenvavia.aiwriter.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.widget.CirclePgBar;
import com.zenvavia.aiwriter.widget.ProgressBarFactory;
import com.zenvavia.lib.pen.model.PenStroke;
import com.tencent.stat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoShare {
    /**
     * Context from the latest showShareDialog call; the later callbacks use it for dialogs,
     * toasts, app launches and the content resolver.
     */
    private static Context appContext;
    /**
     * Platform of the last tapped target, or null for the plain and VIP videos. It is read when
     * the video is saved and again when the go-share button is tapped.
     */
    private static  String sharePlatform;
    public static void showShareDialog(Context ctx, ArrayList<PenStroke> dataStroke, Boolean isVip, int pageNumber) {
        // Stored first, because onVideoSaved and showPlatformDialog read it after this method has
        // returned.
        appContext = ctx;
        final Context shareContext = appContext;
        final Dialog dialog = new Dialog(appContext, R.style.BottomDialog);  //加载自定义样式dialog
        View contentView = LayoutInflater.from(appContext).inflate(R.layout.share_video_pop, null);  //填充dialog布局
        dialog.setContentView(contentView);  //将布局设置给dialog

        // Full screen width together with bottom gravity makes the dialog a bottom sheet.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams(); //获取布局参数
        //设置宽度
        layoutParams.width = appContext.getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);

        // Showing the dialog before the listeners are set works, because taps are handled on the
        // main thread only after this method returns.
        dialog.show();//显示dialog
        contentView.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each platform button follows the same order: record the platform, create a
                // progress bar starting at 0, close the sheet, then build the video from a copy of
                // the strokes so later changes to the caller's list do not affect it.
                sharePlatform = Wechat.NAME;
                CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                dialog.dismiss();
                StrokeVideoMaker.getInstance().generateVideo(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
            }
        });
        contentView.findViewById(R.id.share_wechat_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moments uses the same text and the same launch path as Wechat in
                // showPlatformDialog.
                sharePlatform = WechatMoments.NAME;
                CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                dialog.dismiss();
                StrokeVideoMaker.getInstance().generateVideo(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
            }
        });
        contentView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePlatform = QQ.NAME;
                CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                dialog.dismiss();
                StrokeVideoMaker.getInstance().generateVideo(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
            }
        });
        contentView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePlatform = SinaWeibo.NAME;
                CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                dialog.dismiss();
                StrokeVideoMaker.getInstance().generateVideo(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
            }
        });
        contentView.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email is the one target that ends in a mail chooser rather than an app launch.
                sharePlatform = Email.NAME;
                CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                dialog.dismiss();
                StrokeVideoMaker.getInstance().generateVideo(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
            }
        });
        /*
        * 普通视频
        * */
        contentView.findViewById(R.id.share_normal_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null platform makes the saved callback show only a success toast; this button
                // is the only one that uses generatePageVideos.
                sharePlatform = null;
                CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                dialog.dismiss();
                StrokeVideoMaker.getInstance().generatePageVideos(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
            }
        });

        // isVip must not be null, because it is unboxed here.
        if(isVip) {
            contentView.findViewById(R.id.share_ten).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The VIP video uses generateVideo like the platform targets but has no
                    // platform, so it also ends in a success toast only.
                    sharePlatform = null;
                    CirclePgBar circlePgBar = ProgressBarFactory.createProgressBar(shareContext, 0);
                    dialog.dismiss();
                    StrokeVideoMaker.getInstance().generateVideo(copyStrokes(dataStroke), shareContext, circlePgBar, pageNumber);
                }
            });
        } else {
            // For non-VIP users the button gets no listener and is only greyed out, so taps on it
            // do nothing.
            ImageView imgTen = contentView.findViewById(R.id.iv_tenvideo);
            imgTen.setImageDrawable(appContext.getResources().getDrawable(R.drawable.share_ten_unuse));
            TextView tvTen = contentView.findViewById(R.id.tv_tenvideo);
            tvTen.setTextColor(appContext.getResources().getColor(R.color.connect_pen_tip_low_battery));
        }
    }

    public static void onVideoSaved(final String path) {
        // Posted to the main looper so the dialog and toasts run on the main thread, whatever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    showPlatformDialog();
                    // The file stays where it is; the new row points at its absolute path.
                    insertIntoMediaStore(path);
                } else {
                    ToastHelper.showMidToast(appContext, AIWriteApplication.Companion.getInstance().getResources().getString(R.string.video_save_fail));
                }
            }
        });
    }

    private static ArrayList<PenStroke> copyStrokes(ArrayList<PenStroke> dataStroke) {
        // A shallow copy: the list is new, but its PenStroke objects are shared with the caller's
        // list.
        ArrayList<PenStroke> strokes = new ArrayList<>();
        strokes.addAll(dataStroke);
        return strokes;
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        // Scans every installed package, fetched with flags 0, and matches the exact package name.
        List<PackageInfo> pInfo = packageManager.getInstalledPackages(0);
        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                String pn = pInfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void showPlatformDialog() {
        View selectPlatform= View.inflate(appContext,R.layout.select_platform, null);
        View goShare= selectPlatform.findViewById(R.id.btn_go_share);
        View close= selectPlatform.findViewById(R.id.btn_close);
        TextView tvText2= selectPlatform.findViewById(R.id.tv_text_2);

        // Plain videos end here with a toast, and the inflated layout is discarded.
        if (sharePlatform == null) {//普通视频
            ToastHelper.showMidToast(appContext,AIWriteApplication.Companion.getInstance().getResources().getString(R.string.video_save_success));
            return;
        } else if (sharePlatform.equals(Wechat.NAME)||sharePlatform.equals(WechatMoments.NAME)) {
            tvText2.setText(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.open_wechat_share));
        } else if (sharePlatform.equals(QQ.NAME)) {
            tvText2.setText(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.open_qq_share));
        } else if (sharePlatform.equals(SinaWeibo.NAME)) {
            tvText2.setText(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.open_weibo_share));
        } else if (sharePlatform.equals(Email.NAME)) {
            tvText2.setText(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.open_email_share));
        }

        // Created before the listeners so that both of them can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(appContext).setView(selectPlatform).create();
        goShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // sharePlatform is read again at tap time, so a share started in between changes
                // which app opens.
                if (sharePlatform != null) {
                    if (sharePlatform.equals(Wechat.NAME)||sharePlatform.equals(WechatMoments.NAME)) {
                        // When the app is missing, a toast is shown and the method returns before
                        // the dialog is dismissed, leaving the dialog open.
                        if (!isAppInstalled(appContext, "com.tencent.mm")) {
                            ToastHelper.showMidToast(appContext,AIWriteApplication.Companion.getInstance().getResources().getString(R.string.download_wechat_first));
                            return;
                        }
                        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK lets the launch work when appContext is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(componentName);
                        appContext.startActivity(intent);
                    } else if (sharePlatform.equals(QQ.NAME)) {
                        try {
                            PackageManager packageManager = appContext.getPackageManager();
                            // Any exception from the lookup or the launch shows the install-first
                            // toast instead.
                            intent = packageManager.getLaunchIntentForPackage("com.tencent.mobileqq");
                            appContext.startActivity(intent);
                        } catch (Exception e) {
                            ToastHelper.showMidToast(appContext,AIWriteApplication.Companion.getInstance().getResources().getString(R.string.download_qq_first));
                            e.printStackTrace();
                        }
                    } else if (sharePlatform.equals(SinaWeibo.NAME)) {
                        try {
                            PackageManager packageManager = appContext.getPackageManager();
                            intent = packageManager.getLaunchIntentForPackage("com.sina.weibo");
                            appContext.startActivity(intent);
                        } catch (Exception e) {
                            ToastHelper.showMidToast(appContext,AIWriteApplication.Companion.getInstance().getResources().getString(R.string.download_weibo_first));
                            e.printStackTrace();
                        }
                    } else if (sharePlatform.equals(Email.NAME)) {
                        Uri uri = Uri.parse("mailto:share@mailbox.example");
                        String[] email = {"share@mailbox.example"};
                        // SENDTO with a mailto URI targets mail apps. The same address is also set
                        // as CC, and the subject and body come from string resources.
                        intent = new Intent(Intent.ACTION_SENDTO, uri);
                        intent.putExtra(Intent.EXTRA_CC, email); // 抄送人
                        intent.putExtra(Intent.EXTRA_SUBJECT, AIWriteApplication.Companion.getInstance().getResources().getString(R.string.email_theme)); // 主题
                        intent.putExtra(Intent.EXTRA_TEXT, AIWriteApplication.Companion.getInstance().getResources().getString(R.string.email_content)); // 正文
                        // The chooser lets the user pick the mail app each time.
                        appContext.startActivity(Intent.createChooser(intent, AIWriteApplication.Companion.getInstance().getResources().getString(R.string.choose_email_application)));
                    }
                    // Counted for every platform branch that does not return early, including a
                    // failed QQ or Weibo launch.
                    StatService.trackCustomEvent(null, "noteShare", null);
                }else {
                    // Reached only if sharePlatform became null after the dialog was built, since
                    // a null platform returns earlier.
                    ToastHelper.showMidToast(appContext,AIWriteApplication.Companion.getInstance().getResources().getString(R.string.video_save_success));
                }
                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * Builds the MediaStore row for a video file from its name, path and size and from one
     * timestamp in milliseconds.
     */
    private static ContentValues buildVideoValues(File file, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, timestamp);
        // The added and modified dates are in seconds; the date taken is in milliseconds.
        values.put(MediaStore.Video.Media.DATE_MODIFIED, timestamp / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, timestamp / 1000);
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        // The size is read when the row is built, so the file must be fully written by then.
        values.put(MediaStore.Video.Media.SIZE, file.length());

        return values;
    }

    private static void insertIntoMediaStore(String path) {
        File file = new File(path);

        ContentResolver contentResolver = appContext.getContentResolver();

        // The current time serves as the taken, added and modified dates; for example, 5,500 ms is
        // stored as 5 s in the last two.
        ContentValues values = buildVideoValues(file, System.currentTimeMillis());

        // Inserted into the external video table so that gallery apps can list the video.
        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
