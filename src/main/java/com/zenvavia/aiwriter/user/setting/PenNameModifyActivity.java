/*
 * Edits the name of the pen that PenManager reports. The field is prefilled with the current name.
 * On back press, a non-empty name is set on that PenInfo and written to the pen table, matched by
 * MAC address.
 */
package com.zenvavia.aiwriter.user.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.PenEntity;
import com.zenvavia.aiwriter.widget.ClearEditText;
import com.zenvavia.lib.pen.PenManager;
import com.zenvavia.lib.pen.model.PenInfo;

public class PenNameModifyActivity extends BaseToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.pen_name_modify);
    super.onCreate(savedInstanceState);

    setToolbarStyle();
    setStatusBarOffset(R.color.color_00bad2);
    // SettingActivity opens this screen only when its own getPenInfo() result was non-null.
    pen = PenManager.Companion.getInstance().getPenInfo();

    nameEdit = findViewById(R.id.edit_pen_name);
    nameEdit.setPhoneInput(false);
    nameEdit.setText(pen.getName());
  }

  // Saves the edited name when leaving the screen
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    String name = nameEdit.getText().toString();
    // An empty field is ignored, so clearing the text keeps the previous name.
    if (TextUtils.isEmpty(name)) {
      return;
    }
    pen.setName(name);
    RoomAiWriterDatabase db = RoomAiWriterDatabase.getInstance(this);
    PenEntity penEntity = db.penDao().getPenByMacAddress(pen.getMacAddress());
    // With no row for this MAC address, a new row is inserted whose pen ID is also the MAC
    // address. Otherwise only the name of the existing row is updated.
    if (penEntity == null) {
      penEntity = new PenEntity();
      penEntity.setPenId(pen.getMacAddress());
      penEntity.setMacAddress(pen.getMacAddress());
      penEntity.setName(name);
      db.penDao().insert(penEntity);
    } else {
      penEntity.setName(name);
      db.penDao().update(penEntity);
    }
  }

  ClearEditText nameEdit;
  PenInfo pen;
}
