/*
 * Shows the profile page. loadUserInfo reads the local user table once and fills the nickname, ID
 * and avatar views. The other rows each start another screen. The help and video tutorial rows
 * pick an English or default page from the "lauType" preference that LanguageActivity writes.
 */
package com.zenvavia.aiwriter.user.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.user.CommonWebviewActivity;
import com.zenvavia.aiwriter.user.VideoWebViewActivity;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;

public class MyInfoActivity extends BaseToolbarActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.my_info_main);
    super.onCreate(savedInstanceState);

    avatarView = findViewById(R.id.user_imageView);
    nicknameView = findViewById(R.id.user_nickname);
    uidView = findViewById(R.id.tv_userid);

    labelLayout = findViewById(R.id.label_setting);
    labelLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(MyInfoActivity.this, LabelAvtivity.class));
      }
    });

    settingLayout = findViewById(R.id.my_info_setting);
    settingLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(MyInfoActivity.this, SettingActivity.class));
      }
    });

    feedBackLayout = findViewById(R.id.feed_back_setting);
    feedBackLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(MyInfoActivity.this, FeedBackActivity.class));
      }
    });

    helperLayout = findViewById(R.id.helper_setting);
    helperLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          SharedPreferences sharedPreferences = getSharedPreferences("app_language", Context.MODE_PRIVATE);
          // If nothing was stored, this falls back to the device default language. Only exactly
          // "en" selects the English page, so "fr" or "zh" opens the default page.
          String language = sharedPreferences.getString("lauType", Locale.getDefault().getLanguage());
          if ("en".equals(language)) {
              CommonWebviewActivity.start(MyInfoActivity.this, "https://app.penhelp.example/static/help.html?language=en", "");
          } else {
              CommonWebviewActivity.start(MyInfoActivity.this, "https://app.penhelp.example/static/help.html", "");
          }
      }
    });

    videoTutorialLayout = findViewById(R.id.video_tutorial);
    videoTutorialLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          SharedPreferences sharedPreferences = getSharedPreferences("app_language", Context.MODE_PRIVATE);
          // This uses the same preference lookup and fallback as the help row, and here the title
          // comes from string resources.
          String language = sharedPreferences.getString("lauType", Locale.getDefault().getLanguage());
          if ("en".equals(language)) {
              VideoWebViewActivity.start(MyInfoActivity.this, "https://www.penhelp.example/static/en_helpvideo.html", getString(R.string.MyVideos));
          } else {
              VideoWebViewActivity.start(MyInfoActivity.this, "https://app.penhelp.example/static/helpvideo.html", getString(R.string.MyVideos));
          }

      }
    });

    // User data is loaded only here, so profile changes made elsewhere appear only when this
    // activity is created again.
    loadUserInfo();
  }

  /**
   * Only the first entry returned by getAll() is shown. A null or empty list leaves every view at
   * its layout default.
   */
  private void loadUserInfo() {
    RoomAiWriterDatabase db = RoomAiWriterDatabase.getInstance(this);
    List<UserEntity> users = db.userDao().getAll();
    if (users != null && users.size() > 0) {
      UserEntity user = users.get(0);
      Log.d("MyInfoActivity", "user = " + user);
      // Null fields are skipped rather than cleared, so the layout's placeholder text stays.
      if (user.getNickname() != null) {
        nicknameView.setText(user.getNickname());
      }
      if (user.getUid() != null) {
        // A uid of "1024" is displayed as "ID:1024".
        uidView.setText("ID:" + user.getUid());
      }
      showAvatar(user.getNickImage());
    }
  }

  // The avatar is stored as a Base64-encoded image
  private void showAvatar(String nickImage) {
    if (TextUtils.isEmpty(nickImage)) {
      return;
    }
    // Base64.DEFAULT tolerates line breaks in the input. Malformed Base64 makes decode throw
    // IllegalArgumentException.
    byte[] avatarData = Base64.decode(nickImage, Base64.DEFAULT);
    if (avatarData.length == 0) {
      return;
    }
    ByteArrayInputStream avatarInputStream = new ByteArrayInputStream(avatarData);
    // decodeStream returns null when the bytes are not a recognised image format, and
    // setImageBitmap(null) then leaves the view with no image.
    Bitmap avatar = BitmapFactory.decodeStream(avatarInputStream);
    avatarView.setImageBitmap(avatar);
  }

  ImageView avatarView;
  TextView nicknameView;
  TextView uidView;

  View labelLayout;
  View settingLayout;
  View feedBackLayout;
  View helperLayout;
  View videoTutorialLayout;
}
