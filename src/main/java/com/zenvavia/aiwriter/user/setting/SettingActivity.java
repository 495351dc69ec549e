/*
 * Settings hub. Rows open the pen-name editor, the language picker and the user agreement, and a
 * logout row raises a bottom dialog. The pen is fetched once when the activity is constructed; the
 * pen-name row and onResume both use that value. The language label reflects the configuration
 * locale, while the agreement page follows the stored "lauType" preference.
 */
package com.zenvavia.aiwriter.user.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.LoginActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.user.CommonWebviewActivity;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.lib.pen.PenManager;
import com.zenvavia.lib.pen.model.PenInfo;

import java.util.Locale;

public class SettingActivity extends BaseToolbarActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.setting_main);
    super.onCreate(savedInstanceState);

    setToolbarStyle();
    setStatusBarOffset(R.color.color_00bad2);

    penNameLayout = findViewById(R.id.ai_pen_name_layout);
    penNameLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // pen is fetched only at construction, so connecting a pen while this screen stays open
        // does not enable the row until the activity is created again.
        if (pen == null) {
          ToastHelper.showCustomToast(SettingActivity.this, getResources().getString(R.string.pls_connect_pen));
          return;
        }
        startActivity(new Intent(SettingActivity.this, PenNameModifyActivity.class));
      }
    });

    languageLayout = findViewById(R.id.setting_language_layout);
    languageLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(SettingActivity.this, LanguageActivity.class));
      }
    });

    agreementLayout = findViewById(R.id.user_agreement_layout);
    agreementLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          SharedPreferences sharedPreferences = getSharedPreferences("app_language", Context.MODE_PRIVATE);
          // Same lookup and device-default fallback as on the profile page. The English page gets
          // an English title, and every other language gets the Chinese title.
          String language = sharedPreferences.getString("lauType", Locale.getDefault().getLanguage());
          if ("en".equals(language)) {
              CommonWebviewActivity.start(SettingActivity.this, "https://app.penhelp.example/static/protocol.html?language=en", "Agreement");
          } else {
              CommonWebviewActivity.start(SettingActivity.this, "https://app.penhelp.example/static/protocol.html", "用户协议");
          }

      }
    });

    logoutLayout = findViewById(R.id.logout_layout);
    logoutLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showLogoutDialog();
      }
    });

    penNameText = findViewById(R.id.ai_pen_name);

    languageText = findViewById(R.id.setting_language);
    // Only "zh" or "en" sets the label; any other language keeps the layout's text.
    if ("zh".equals(getResources().getConfiguration().locale.getLanguage())) {
      languageText.setText(getResources().getString(R.string.setting_language_chinese));
    } else if ("en".equals(getResources().getConfiguration().locale.getLanguage())) {
      languageText.setText(getResources().getString(R.string.setting_language_english));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The name is refreshed on every resume rather than once in onCreate. This way the label
    // follows changes to this pen's name made while another screen was in front.
    if (pen != null) {
      penNameText.setText(pen.getName());
    }
  }

  private void showLogoutDialog() {
    final Dialog dialog = new Dialog(this, R.style.BottomDialog);
    View view = LayoutInflater.from(this).inflate(R.layout.logout_pop, null);
    dialog.setContentView(view);
    // The params are read after setContentView, because inflating with a null root attaches none
    // and the dialog's window supplies them.
    ViewGroup.LayoutParams params = view.getLayoutParams();
    // On a 1080-pixel-wide display, the dialog content becomes 1080 pixels wide.
    params.width = getResources().getDisplayMetrics().widthPixels;
    view.setLayoutParams(params);

    dialog.getWindow().setGravity(Gravity.BOTTOM);
    dialog.show();

    Button logoutButton = view.findViewById(R.id.pop_logout);
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is dismissed first. The user row and all notes are then deleted before the
        // login screen starts.
        dialog.cancel();
        // Clear the local user and notes, then return to login in a fresh task
        RoomAiWriterDatabase roomAiWriterDatabase = RoomAiWriterDatabase.getInstance(SettingActivity.this);
        roomAiWriterDatabase.userDao().clearTable();
        roomAiWriterDatabase.noteDao().deleteAll();
        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
        // setFlags replaces any existing flags and addFlags then ORs in NEW_TASK. Together they
        // clear the task, so Back cannot return to settings after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    });

    Button cancelButton = view.findViewById(R.id.pop_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
  }

  View penNameLayout;
  View languageLayout;
  View agreementLayout;
  View logoutLayout;

  TextView penNameText;
  TextView languageText;

  /**
   * This is initialised when the activity is constructed, before onCreate. A null value is treated
   * as no pen, as the pen-name row shows.
   */
  PenInfo pen = PenManager.Companion.getInstance().getPenInfo();
}
