/*
 * Shows a bottom dialog of share targets and carries out the option the user picks. Each platform
 * button calls shareTo with a ShareSDK platform name. shareTo builds a OnekeyShare with the app's
 * share string and the image at ShareExporter.shareImagePath. The save and PDF buttons go to
 * ShareExporter instead and show a centred toast only on success. Every button dismisses the
 * dialog after its action. shareTo reads the static image path, so that path must be set before
 * any share.
 */
package com.zenvavia.aiwriter.user.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.R;
import com.tencent.stat.StatService;

import java.util.ArrayList;

public class ShareHelper {
    public static void shareTo(Context context, String type) {
        // A custom analytics event is recorded on every share, before anything is configured, so
        // cancelled shares are counted too.
        StatService.trackCustomEvent(null, "noteShare", null);
        OnekeyShare oks = new OnekeyShare();
        if (type != null) {
            oks.setPlatform(type);
        }
        oks.disableSSOWhenAuthorize();

        // 分享到QQ时不设置标题和文本
        if (!QQ.NAME.equals(type)) {
            oks.setTitle(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.app_share));
            oks.setTitleUrl(null);
            oks.setText(AIWriteApplication.Companion.getInstance().getResources().getString(R.string.app_share));
        }

        // This reads shared static state and does not check it. If the path was never set, it is
        // passed to setImagePath unchanged.
        String path = ShareExporter.shareImagePath;
        Log.d("ShareHelper", "path = " + path);
        oks.setImagePath(path);
        oks.show(context);
    }

    public static void showSharePopup(final Context context, final ArrayList<String> notePaths) {
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.share_pop, null);
        dialog.setContentView(contentView);
        // The layout params are set after setContentView, so the inflated root has params to
        // modify. The width is forced to the screen width so the sheet spans the display. Bottom
        // gravity anchors it to the lower edge.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        contentView.findViewById(R.id.share_wechat).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                shareTo(context, Wechat.NAME);
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.share_wechat_time).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                shareTo(context, WechatMoments.NAME);
                dialog.dismiss();
            }

        });

        contentView.findViewById(R.id.share_qq).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                shareTo(context, QQ.NAME);
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.share_weibo).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                shareTo(context, SinaWeibo.NAME);
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.share_email).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                shareTo(context, Email.NAME);
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.share_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed save shows no message here. The dialog still closes.
                boolean successful = ShareExporter.saveShareToGallery(context);
                if (successful) {
                    ToastHelper.showMidToast(context, context.getString(R.string.save_img_success));
                }
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.share_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notePaths is used only by this PDF export. The platform shares always send the
                // single share image.
                boolean successful = ShareExporter.exportPdf(context, notePaths);
                if (successful) {
                    ToastHelper.showMidToast(context, context.getString(R.string.save_pdf_success));
                }
                dialog.dismiss();
            }
        });
    }
}
