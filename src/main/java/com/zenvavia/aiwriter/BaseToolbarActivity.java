/*
 * Base activity that, in onCreate, applies an immersive white status bar with dark icons, installs
 * the layout's toolbar as the action bar with a back arrow that calls onBackPressed, then on API
 * 23 and later switches to a light status bar. Subclasses get all of this by calling
 * super.onCreate.
 */
package com.zenvavia.aiwriter;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zenvavia.aiwriter.user.common.StatusBarHelper;
import com.gyf.barlibrary.ImmersionBar;

public class BaseToolbarActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate; stays null when the layout has no view with id toolbar, and
     * every toolbar step is then skipped.
     */
    private Toolbar toolbar;

    private ImmersionBar statusBarConfig;

    public void setStatusBarOffset(int offset) {
    }

    public void setToolbarStyle() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.toolbar_back);
            toolbar.setTitleTextColor(getResources().getColor(R.color.color_151515));
        }
    }


    /**
     * Runs only on API 23 and later, where the light-status-bar flag exists; the call replaces all
     * system UI flags with just these two.
     */
    public void setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = this.getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            //状态栏颜色
            StatusBarHelper.setStatusBarColor(this, R.color.white);
            StatusBarHelper.setStatusBarDarkMode(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置初始化，支持沉浸式状态栏
        statusBarConfig = ImmersionBar.with(this); //所有子类都将继承这些相同的属性
        statusBarConfig
                .fitsSystemWindows(true)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.2f)
        ;
        statusBarConfig.init();

        // Found only if the subclass set its content view before calling super.onCreate.
        toolbar = findViewById(R.id.toolbar);//在布局文件中，引入Toolbar控件

        if (toolbar != null) {
            this.setSupportActionBar(toolbar);//通过继承AppCompatActivity，来使用
            this.getSupportActionBar().setTitle("");
            toolbar.setNavigationIcon(R.drawable.toolbar_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Called last, so its flags and white color are the final status bar settings.
        setLightStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
