/*
 * Screen for listing and adding note labels and for switching the list into edit mode. Labels are
 * read from the local LabelDao into the labels list that LabelAdapter displays. Adding a label
 * checks for empty input, a limit of ten and an existing label with the same text, then asks
 * NoteLabelLogic to create it and stores it locally only in the callback. The menu item flips
 * editMode, passes it to the adapter and changes its own title to match.
 */
package com.zenvavia.aiwriter.user.setting;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.model.jbean.NoteLabelEditBean;
import com.zenvavia.aiwriter.pen.adapter.LabelAdapter;
import com.zenvavia.aiwriter.pen.dialog.TipDialog;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.room.dao.LabelDao;
import com.zenvavia.aiwriter.user.common.ToastHelper;
import com.zenvavia.aiwriter.user.note.NoteLabelLogic;
import com.zenvavia.aiwriter.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class LabelAvtivity extends BaseToolbarActivity {

    ClearEditText labelEdit;

    Button addButton;
    LabelDao labelDao;
    LabelAdapter adapter;
    private boolean editMode = false;
    /**
     * One list instance lives for the whole activity; loadLabels clears and refills it instead of
     * replacing it, since every adapter is built on this same object.
     */
    List<LabelEntity> labels = new ArrayList<>();

    /**
     * Lists the local labels: at once, and again when getNoteLabels brings the server's.
     */
    private void setupLabelList() {
        // Each call builds a new adapter and sets it on the ListView; edit mode reaches an adapter
        // only when the menu item is tapped.
        ListView listView = findViewById(R.id.list_view_label);

        labelDao = RoomAiWriterDatabase.getInstance(this).labelDao();

        loadLabels();

        adapter = new LabelAdapter(this, labels);
        listView.setAdapter(adapter);
    }

    private void loadLabels() {
        labels.clear();
        labels.addAll(labelDao.getLabels());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
        if (isOpen) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Called after a successful add; the adapter still holds the same list object, so
     * notifyDataSetChanged is enough to show the new row.
     */
    public void refreshLabels() {
        loadLabels();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.label_main);
        super.onCreate(savedInstanceState);
        setToolbarStyle();
        setStatusBarOffset(R.color.color_00bad2);

        addButton = findViewById(R.id.add_label);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!TextUtils.isEmpty(labelEdit.getText())) {

                    // More than nine existing labels blocks the add, so at most ten are kept: with
                    // 10 labels the check 10 > 9 stops the add, and with 9 it goes on.
                    if (labels.size() > 9) {
                        ToastHelper.showMidToast(LabelAvtivity.this, getString(R.string.toast_max_label_count_limit));
                        return;
                    }

                    // Duplicates are found by looking up the typed text in the local table; a
                    // match shows a tip and nothing is sent.
                    LabelEntity labelEntity = labelDao.getLabelByContent(labelEdit.getText().toString());

                    if (labelEntity != null) {
                        //标签已经存在
                        TipDialog.showTip(LabelAvtivity.this, null, getString(R.string.label_name_exist), true, null);
                        return;
                    }

                    // The local insert happens only in the callback, using the id it returns and
                    // the name that was sent.
                    final String name = labelEdit.getText().toString();
                    NoteLabelLogic.editNoteLabel(LabelAvtivity.this, NoteLabelLogic.EDIT_NONE, null, name, new NoteLabelLogic.NoteLabelEditCallback() {
                        @Override
                        public void onLabelEdited(NoteLabelEditBean noteLabelEditBean) {
                            // Stores the id from the server reply with the name captured before
                            // the request, so later edits to the field do not change what is
                            // saved.
                            LabelEntity label = new LabelEntity(noteLabelEditBean.getLabelId(), name);
                            labelDao.insert(label);
                            labelEdit.setText("");
                            refreshLabels();
                            ToastHelper.showMidToast(LabelAvtivity.this, getString(R.string.add_label_success));
                        }
                    });
                } else {
                    TipDialog.showTip(LabelAvtivity.this, null, getString(R.string.label_name_not_null), true, null);
                }
            }
        });
        // The click listener above reads labelEdit only when tapped, by which time this assignment
        // has run.
        labelEdit = findViewById(R.id.add_label_edit);
        labelEdit.setPhoneInput(false);
        setupLabelList();
        // The callback rebuilds both the list contents and the adapter through setupLabelList
        // rather than calling refreshLabels.
        NoteLabelLogic.getNoteLabels(this, new NoteLabelLogic.NoteLabelGetCallback() {
            @Override
            public void onLabelsLoaded() {

                setupLabelList();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_label, menu);
        // The title shows whether a tap will enter or leave edit mode, and the span gives it one
        // fixed colour in both cases.
        if (editMode) {
            menu.getItem(0).setTitle(R.string.menu_edit_complite);
        } else {
            menu.getItem(0).setTitle(R.string.menu_edit);
        }

        MenuItem item = menu.findItem(R.id.menu_eidt);

        SpannableString spanStringDeleteBook = new SpannableString(item.getTitle());
        ForegroundColorSpan deleteBooks = new ForegroundColorSpan(getResources().getColor(R.color.clear_note_dialog_btn_text_color_left));
        spanStringDeleteBook.setSpan(deleteBooks, 0, spanStringDeleteBook.length(), 0);

        item.setTitle(spanStringDeleteBook);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_eidt) {
            // Flips the mode, hands it to the current adapter, and rebuilds the menu so the title
            // matches the new mode.
            editMode = !editMode;
            adapter.setEditMode(editMode);
            invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }


}
