/*
 * Splash screen that applies the saved interface language, shows a loading layout for 2.5 seconds
 * and then opens either the login screen or the tabbed main screen. The choice depends only on
 * whether the local database holds at least one user row. The splash finishes itself once the next
 * screen starts, and the first press of Back is held back during the wait.
 */
package com.zenvavia.aiwriter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.LoginActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.UserEntity;

import java.util.List;
import java.util.Locale;

public class LoadingActivity extends AppCompatActivity {
    private final Handler handler = new Handler();

    /**
     * finish() takes the splash off the back stack, so pressing Back on the next screen does not
     * return here.
     */
    private void navigateNext() {
        Intent startIntent = null;
        if (!isLoggedIn()) {
            startIntent = new Intent(this, LoginActivity.class);
        } else {
            startIntent = new Intent(this, BottomBarActivity.class);
        }

        startActivity(startIntent);
        finish();
    }

    /**
     * Counts as logged in when the user table holds any row; a null or empty result means not
     * logged in.
     */
    private boolean isLoggedIn() {
        RoomAiWriterDatabase _appDatabase = RoomAiWriterDatabase.getInstance(this);
        List<UserEntity> userEntityList = _appDatabase.userDao().getAll();
        return userEntityList != null && userEntityList.size() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the language code saved under "lauType" and falls back to the device language when
        // nothing is stored. A code such as "en" becomes a locale with no country part.
        SharedPreferences sharedPreferences = this.getSharedPreferences("app_language", MODE_PRIVATE);
        String currentLauType = sharedPreferences.getString("lauType", Locale.getDefault().getLanguage());
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = new Locale(currentLauType, "");
        resources.updateConfiguration(config, dm);
        AIWriteApplication.Companion.getInstance().applyLanguage();

        setContentView(R.layout.activity_loading);
        // navigateNext runs 2500 ms later through this activity's handler.
        handler.postDelayed(new Runnable(){
            public void run() {
                navigateNext();
            }
        }, 2500);
    }

    @Override
    protected void onDestroy() {
        // A screen made again (a rotation) posts its own delay, so this one's is dropped.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of Back returns false without reaching the default handling, while
        // repeats and all other keys go on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
