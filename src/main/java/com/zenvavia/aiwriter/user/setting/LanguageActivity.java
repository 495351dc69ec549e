/*
 * Lets the user pick Chinese or English. On creation it highlights whichever of the two rows
 * matches the language of the current configuration locale, and tapping the other row calls
 * switchLanguage. switchLanguage stores the choice under "lauType" in the "app_language"
 * preferences, rewrites the resource configuration locale, reloads the static header texts and
 * relaunches the main screen. MyInfoActivity and SettingActivity read the same preference key to
 * choose page languages.
 */
package com.zenvavia.aiwriter.user.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.activity.BottomBarActivity;
import com.zenvavia.aiwriter.widget.smartrefresh.header.ClassicsHeader;

import java.util.Locale;

public class LanguageActivity extends BaseToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.setting_language);
        super.onCreate(savedInstanceState);

        setToolbarStyle();
        setStatusBarOffset(R.color.color_00bad2);

        zhText = findViewById(R.id.language_zh_text);
        enText = findViewById(R.id.language_en_text);


        // Only the language code is kept, so a zh_CN locale gives "zh". Any language other than
        // "zh" or "en" leaves both rows unhighlighted.
        currentLanguage = getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(currentLanguage)) {
            zhText.setTextColor(getResources().getColor(R.color.color_00b29a));
            ((ImageView) findViewById(R.id.language_zh_select)).setVisibility(View.VISIBLE);
        } else if ("en".equals(currentLanguage)) {
            enText.setTextColor(getResources().getColor(R.color.color_00b29a));
            ((ImageView) findViewById(R.id.language_en_select)).setVisibility(View.VISIBLE);
        }

        zhLayout = findViewById(R.id.language_zh_layout);
        zhLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is re-read on each tap rather than taken from onCreate, so tapping the
                // language that is already active does nothing.
                currentLanguage = getResources().getConfiguration().locale.getLanguage();
                if (!"zh".equals(currentLanguage)) {
                    switchLanguage("zh");
                }

            }
        });

        enLayout = findViewById(R.id.language_en_layout);
        enLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentLanguage = getResources().getConfiguration().locale.getLanguage();
                if (!"en".equals(currentLanguage)) {
                    switchLanguage("en");
                }

            }
        });

    }
    //修改语言
    public void switchLanguage(String language) {
        // commit() writes synchronously, so the stored choice is saved before the task is cleared
        // below.
        SharedPreferences sharedPreferences = getSharedPreferences("app_language", Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = sharedPreferences.edit();
        pEdit.putString("lauType",language);
        pEdit.commit();

        // The locale carries only a language; new Locale("en", "") has an empty country.
        Locale locale = new Locale(language, "");
        Resources resources = getResources();
        android.util.DisplayMetrics dm = resources.getDisplayMetrics();
        android.content.res.Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        AIWriteApplication.Companion.getInstance().applyLanguage();
        resources.updateConfiguration(conf, dm);
        finish();
        // This runs after updateConfiguration, so getString returns texts for the new locale.
        // finish() only schedules the close, so this activity's resources are still usable here.
        applyClassicsHeaderStrings();
        // Restart the main screen in a fresh task so the new locale is applied
        Intent intent = new Intent(LanguageActivity.this, BottomBarActivity.class);
        // CLEAR_TASK combined with NEW_TASK removes every activity in the current task, including
        // this one and the settings screens, so no screen is left showing strings from the old
        // locale.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Reloads the pull-to-refresh header texts for the current locale
    public void applyClassicsHeaderStrings() {
        // These are static fields, so they keep the texts of whatever locale was active when they
        // were last assigned, across all screens in the process.
        ClassicsHeader.headerPulling = getResources().getString(R.string.srl_header_pulling);
        ClassicsHeader.headerRefreshing = getResources().getString(R.string.srl_header_refreshing);
        ClassicsHeader.headerLoading = getResources().getString(R.string.srl_header_loading);
        ClassicsHeader.headerRelease = getResources().getString(R.string.srl_header_release);
        ClassicsHeader.headerFinish = getResources().getString(R.string.srl_header_finish);
        ClassicsHeader.headerFailed = getResources().getString(R.string.srl_header_failed);
        ClassicsHeader.headerUpdate = getResources().getString(R.string.srl_header_update);
        ClassicsHeader.headerSecondary = getResources().getString(R.string.srl_header_secondary);
    }

    TextView zhText;
    TextView enText;

    /**
     * Language code of the configuration locale, set in onCreate and refreshed on every row tap.
     */
    String currentLanguage;

    View zhLayout;
    View enLayout;
}
