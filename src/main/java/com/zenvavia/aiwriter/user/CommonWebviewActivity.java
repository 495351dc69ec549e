/*
 * Shows one web page inside the app. start packs a URL and a title into an Intent, and onCreate
 * reads them back through initViews, sets the title and loads the page into the Html5Webview. It
 * then reapplies the saved app language to the resources. The back key steps back through web
 * history before closing the screen, and the web view is paused and resumed along with the
 * activity.
 */
package com.zenvavia.aiwriter.user;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.widget.Html5Webview;

import java.util.Locale;

public class CommonWebviewActivity extends BaseToolbarActivity {
    private Html5Webview webView;

    private String url;
    private String title;

    /**
     * The extras use the keys url_key and title_key, the same keys readIntentExtras reads.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, CommonWebviewActivity.class);
        intent.putExtra("url_key", url);
        intent.putExtra("title_key", title);
        context.startActivity(intent);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url_key");
        title = intent.getStringExtra("title_key");
    }

    public void initViews() {
        readIntentExtras();
        webView = (Html5Webview) findViewById(R.id.h5_webview);
        TextView titleView = findViewById(cn.smssdk.gui.R.id.tv_title);
        titleView.setText(title);
        // With no URL the title is still shown, but no page is loaded.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before initViews runs, so the findViewById calls there search
        // this layout.
        setContentView(R.layout.activity_common_webview);
        super.onCreate(savedInstanceState);
        initViews();

        // The language code comes from the app_language preferences under lauType and defaults to
        // the device language. For example, en gives Locale("en", "").
        String language = getSharedPreferences("app_language", Context.MODE_PRIVATE)
                .getString("lauType", Locale.getDefault().getLanguage());
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(language, "");
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        AIWriteApplication.Companion.getInstance().applyLanguage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity only once the web view has no earlier page; returning true
        // consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Activity 暂停
     */
    @Override
    protected void onPause() {
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    /**
     * Activity 恢复
     */
    @Override
    protected void onResume() {
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

}
