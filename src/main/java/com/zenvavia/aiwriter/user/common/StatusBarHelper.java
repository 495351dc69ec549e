/*
 * Switches status-bar text and icons to a dark tint, or sets the status-bar colour, depending on
 * the Android version and the ROM. setStatusBarDarkMode tries strategies in order and stops at the
 * first that succeeds. The order is: a reflective setExtraFlags call, then a reflective flag field
 * on WindowManager.LayoutParams, then the standard API 23 light-status-bar flag. Its return value
 * tells the caller which strategy applied.
 */
package com.zenvavia.aiwriter.user.common;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarHelper {

    /**
     * 设置状态栏深色调Helper
     *
     * @return 0表示设置失败
     */
    public static int setStatusBarDarkMode(Activity activity) {
        // Return codes are 0 for nothing applied (below API 19, or every strategy failed below API
        // 23), 1 for the setExtraFlags path, 2 for the LayoutParams field path, and 3 for the
        // plain API 23 flag. The reflective paths run first because they return false quickly on
        // devices lacking those classes or fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }
        // 小米MIUI
        if (setMiuiDarkMode(activity, true)) {
            return 1;
        }
        // 魅族
        if (setMeizuDarkMode(activity.getWindow(), true)) {
            return 2;
        }
        // Android 6
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            return 3;
        }
        return 0;
    }

    /**
     * color is a colour resource ID resolved through getColor, not an ARGB value. Below API 21 the
     * call does nothing.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
        }
    }

    /**
     * 设置Miui 状态栏深色调
     *
     * @param dark     是否把状态栏文字及图标颜色设置为深色?
     * @return boolean 成功执行返回true
     */
    public static boolean setMiuiDarkMode(Activity activity, boolean dark) {
        // Returns false when the window is null or when any reflective lookup or call fails. That
        // failure is what lets setStatusBarDarkMode fall through to the next strategy.
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                // setExtraFlags takes a value and a mask. Passing (flag, flag) sets the bit, and
                // passing (0, flag) clears only that bit.
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
            } catch (Exception e) {
                return false;
            }

            try {
                // On API 23 and above the standard light-status-bar flag is applied as well. Any
                // exception here is ignored, because the reflective call above already succeeded
                // and true is still returned.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (dark) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * 设置魅族 状态栏深色调（状态栏 图标和字体变深色）
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMeizuDarkMode(Window window, boolean dark) {
        if (window != null) {
            try {
                // The static bit is read with getInt(null) and merged into this window's instance
                // field, and the attributes are then written back. Example: field 0b0100 with bit
                // 0b0010 becomes 0b0110 when dark, and 0b0100 (unchanged) when clearing. A missing
                // field throws, and the method returns false.
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {

            }
        }
        return false;
    }
}
