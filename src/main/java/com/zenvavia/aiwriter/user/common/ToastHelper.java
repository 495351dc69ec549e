/*
 * Builds and shows custom-view toasts. The centred ones inflate a fixed layout, and showMidToast
 * fills in its text. showCustomToast is a top banner whose content width is set to the full screen
 * width, taken from getWidthHeight.
 */
package com.zenvavia.aiwriter.user.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavia.aiwriter.R;

public class ToastHelper {

    public static void showOkToast(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_ok, null);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    public static void showCustomToast(Context context, String strMsg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.custom_toast, null);
        Toast toast = new Toast(context);
        LinearLayout llTopContent = layout.findViewById(R.id.content);
        TextView text = layout.findViewById(R.id.message);
        text.setText(strMsg);

        // 顶部提示占满屏幕宽度
        llTopContent.setLayoutParams(new LinearLayout.LayoutParams(getWidthHeight(context)[0], LinearLayout.LayoutParams.MATCH_PARENT));
        toast.setView(layout);
        // The fullscreen layout flag lets the top-gravity toast lay out as if the status bar were
        // absent.
        toast.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    public static void showRecordToast(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_mid_record, null);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * The message goes into the tv_toast TextView of toast_mid. Duration is short and the toast is
     * centred.
     */
    public static void showMidToast(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_mid, null);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        TextView tvToast = view.findViewById(R.id.tv_toast);
        tvToast.setText(msg);
        toast.show();
    }

    /**
     * Returns {widthPixels, heightPixels} of the default display. Only index 0 is read in this
     * class.
     */
    private static int[] getWidthHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int[] res = new int[2];
        res[0] = outMetrics.widthPixels;
        res[1] = outMetrics.heightPixels;
        return res;
    }
}
