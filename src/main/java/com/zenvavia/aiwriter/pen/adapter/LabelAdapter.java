/*
 * Backs the label list screen: each row shows a label's name and, in edit mode, delete and rename
 * icons. Both icons open a dialog and send the change through NoteLabelLogic.editNoteLabel. Only
 * inside its callback does the adapter update the Room label table, ask the activity to refresh,
 * and then rewrite every stored note that carries the label. The context must be a LabelAvtivity,
 * because the adapter casts it to call refreshLabels.
 */
package com.zenvavia.aiwriter.pen.adapter;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.model.jbean.NoteLabelEditBean;
import com.zenvavia.aiwriter.pen.dialog.InputDialog;
import com.zenvavia.aiwriter.pen.dialog.TipDialog;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.aiwriter.room.dao.LabelDao;
import com.zenvavia.aiwriter.room.dao.NoteDao;
import com.zenvavia.aiwriter.user.note.NoteLabelLogic;
import com.zenvavia.aiwriter.user.setting.LabelAvtivity;
import com.zenvavia.aiwriter.widget.CommDialog;

import java.util.List;

public class LabelAdapter extends BaseAdapter {
    private AppCompatActivity context;
    /**
     * Held by reference from the constructor, so getView, the delete bounds check and
     * updateNotesLabel all see the list as it stands at that moment.
     */
    private List<LabelEntity> labels;
    //标签编辑状态
    private boolean editMode = false;

    public LabelAdapter(AppCompatActivity context, List<LabelEntity> labels) {
        this.context = context;
        this.labels = labels;
    }

    /**
     * 标签改名，刷新与标签相关联笔记的标签
     */
    private void updateNotesLabel(LabelEntity labelEntity) {
        // Loads every note and walks each note's own label list, copying the new name onto entries
        // with the same id.
        NoteDao dao = RoomAiWriterDatabase.getInstance(context).noteDao();
        List<NoteEntity> notes = dao.getNotes();
        for (NoteEntity note : notes) {
            boolean shouldUpdateDb = false;
            if(note.getLabel() == null){
                continue;
            }
            for (int i = 0 ; i < note.getLabel().size() ; i ++) {
                if(note.getLabel().get(i).getId().equals(labelEntity.getId())) {
                    note.getLabel().get(i).setContent(labelEntity.getContent());
                    shouldUpdateDb = true;
                }
                // Any note label not found in this adapter's list is dropped too; contains relies
                // on LabelEntity.equals, so an entry survives only if it compares equal to an
                // element of labels.
                if(!labels.contains(note.getLabel().get(i))) {
                    note.getLabel().remove(i);
                    // Stepping i back keeps the loop on the element that slid into slot i: with
                    // labels [A, B, C] and B removed at i = 1, i becomes 0, the loop raises it to
                    // 1, and C is checked next.
                    i-- ;
                    shouldUpdateDb = true;
                }
            }

            if(shouldUpdateDb) {
                // The modify time rises by exactly one so the stored note differs from its earlier
                // state; only notes that actually changed are written.
                note.setModifyTime(note.getModifyTime() + 1);
                dao.update(note);
            }
        }
    }

    /**
     * 标签删除，刷新与标签相关联的笔记标签
     */
    private void removeLabelFromNotes(LabelEntity labelEntity) {
        NoteDao dao = RoomAiWriterDatabase.getInstance(context).noteDao();
        List<NoteEntity> notes = dao.getNotes();
        for (NoteEntity note : notes) {
            boolean shouldUpdateDb = false;
            if(note.getLabel() == null){
                continue;
            }
            for (int i = 0 ; i < note.getLabel().size() ; i ++){
                LabelEntity noteLabel = note.getLabel().get(i);
                // Matches by id, so the note's entry need not be the same object as labelEntity.
                if(noteLabel.getId().equals(labelEntity.getId())){
                    // remove(noteLabel) removes by equals, not by index.
                    note.getLabel().remove(noteLabel);
                    // stay on the same index after removal
                    i--;
                    shouldUpdateDb = true;
                }
            }

            if(shouldUpdateDb) {
                note.setModifyTime(note.getModifyTime() + 1);
                dao.update(note);
            }

        }
    }

    /**
     * Rows read editMode only when they are built, so the refresh through LabelAvtivity is what
     * makes the icons appear or hide.
     */
    public void setEditMode(boolean edit){
        editMode = edit;
        ((LabelAvtivity) context).refreshLabels();
    }
    @Override
    public int getCount() {
        return labels.size();
    }

    /**
     * getItem and getItemId return fixed values, so a caller must reach labels through the
     * position instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call; convertView is not reused and no parent is given
        // to the inflater.
        View viewTemp = LayoutInflater.from(context).inflate(R.layout.label_item,null);
        // label supplies the rename dialog's starting text, while both click handlers reread
        // labels.get(position) when they run.
        final LabelEntity label = labels.get(position);
        TextView name = viewTemp.findViewById(R.id.label_name);
        name.setText(label.getContent());

        ImageView delete = viewTemp.findViewById(R.id.label_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommDialog.Builder builder = new CommDialog.Builder();
                builder.setTitle(context.getResources().getString(R.string.label_delete_dialog_title))
                        .setMessage(context.getResources().getString(R.string.label_name_delete))
                        .setLeftButton(context.getResources().getString(R.string.comm_dialog_btn_cancel), null)
                        .setRightButton(context.getResources().getString(R.string.comm_dialog_btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list may have shrunk since this row was built, so the
                                // position is checked first; when it is out of range nothing is
                                // sent and the dialog stays open.
                                if (position >= 0 && position < labels.size()) {
                                    final LabelEntity entity = labels.get(position);
                                    // The id and the name sent are both read from the list at
                                    // click time.
                                    NoteLabelLogic.editNoteLabel(context, NoteLabelLogic.EDIT_DELETE, String.valueOf(entity.getId()), entity.getContent(), new NoteLabelLogic.NoteLabelEditCallback() {
                                        @Override
                                        public void onLabelEdited(NoteLabelEditBean bean) {
                                            // The local row is deleted only once editNoteLabel
                                            // reports back; then the list is refreshed and the
                                            // label is stripped from every note.
                                            RoomAiWriterDatabase.getInstance(context).labelDao().delete(entity);
                                            ((LabelAvtivity) context).refreshLabels();
                                            // Notes lose the label once the server has deleted it.
                                            removeLabelFromNotes(entity);
                                        }
                                    });
                                    dialog.dismiss();
                                }
                            }
                        });
                // Showing through the support fragment manager needs the context to be an
                // AppCompatActivity.
                builder.build().show(context.getSupportFragmentManager());

            }
        });

        final ImageView edit = viewTemp.findViewById(R.id.label_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.showInput(context, context.getResources().getString(R.string.rename_label),
                        label.getContent(), new InputDialog.OnInputConfirmListener() {
                            @Override
                            public void onInput(final String text) {
                                Log.d("LabelBaseAdapter", "onClickEdit  text=" + text);
                                if(!TextUtils.isEmpty(text)) {
                                    final LabelDao dao = RoomAiWriterDatabase.getInstance(context).labelDao();
                                    // A label that already has the typed content stops the rename
                                    // with a tip before any request is sent.
                                    LabelEntity labelEntity = dao.getLabelByContent(text);
                                    if (labelEntity != null) {
                                        TipDialog.showTip(context, null, context.getResources().getString(R.string.label_name_exist), true, null);
                                        return;
                                    }
                                    final LabelEntity entity = labels.get(position);
                                    // The rename goes out as EDIT_ADD with the label's existing id
                                    // and the new text.
                                    NoteLabelLogic.editNoteLabel(context, NoteLabelLogic.EDIT_ADD, String.valueOf(entity.getId()), text, new NoteLabelLogic.NoteLabelEditCallback() {
                                        @Override
                                        public void onLabelEdited(NoteLabelEditBean bean) {
                                            // The updated row is built from the id returned in
                                            // bean plus the typed text; this local entity shadows
                                            // the outer one and also drives the note rewrite.
                                            LabelEntity entity = new LabelEntity(bean.getLabelId(), text);
                                            dao.update(entity);
                                            ((LabelAvtivity) context).refreshLabels();
                                            updateNotesLabel(entity);
                                        }
                                    });
                                } else {
                                    TipDialog.showTip(context, null, context.getResources().getString(R.string.label_name_not_null), true, null);
                                }
                            }
                        });
            }
        });

        // Delete and rename icons stay GONE, taking no space, unless edit mode is on.
        int visibility = View.GONE;
        if(editMode) {
            visibility = View.VISIBLE;
        }
        delete.setVisibility(visibility);
        edit.setVisibility(visibility);

        return viewTemp;
    }
}
