/*
 * Exercises the note editor against the server and an empty database. Tests sign in, set up the
 * list screen, connect a pen and wait for the pen cache, then feed dots straight into the pen
 * connection. They check drawing and undo, the saved note and its uploaded dot files, and a
 * recording. The title screen tests check the three-label limit and how a label added from the
 * screen reaches the local table and the server. Results are read from the database, the
 * EditNoteViewModel, the API and the screen's result intent.
 */
package com.zenvavia.aiwriter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.midera.tqlpencomm.Dot;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.widget.LabelsView;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.aiwriter.viewmodel.EditNoteViewModel;
import com.zenvavia.lib.pen.PenManager;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.connection.TqlPenConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Writing a note with the pen: its strokes, title and labels, recordings, and its saving. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends StandInServerTest {

    /** A stroke as the pen's SDK hands it to the connection: down, moves, up. */
    static void write(int... xy) {
        // Reads the arguments as x,y pairs. For example, write(20, 30, 22, 33, 25, 37) sends
        // PEN_DOWN at (20,30) when i=0 and PEN_MOVE at (22,33) when i=2. At i=4, which equals
        // length minus 2, it sends PEN_UP at (25,37). A single pair gets only PEN_DOWN because i=0
        // is checked first, and an odd count throws on xy[i + 1].
        for (int i = 0; i < xy.length; i += 2) {
            Dot.DotType type = i == 0 ? Dot.DotType.PEN_DOWN : i == xy.length - 2 ? Dot.DotType.PEN_UP : Dot.DotType.PEN_MOVE;
            // Each dot, on book 6 page 3 as penDot builds it, goes straight to the connection's
            // onReceiveDot.
            TqlPenConnection.Companion.getInstance().onReceiveDot(penDot(xy[i], xy[i + 1], type));
        }
    }

    /** Opens the editor for a new note, as the list's new-note button does, ready for the pen. */
    EditNoteActivity openEditor(String phone) throws Exception {
        // Stores a signed-in user first, since the screens below read the session.
        signIn(phone);
        // The list screen is set up once and not kept, so the editor opens after it as it would
        // from the list.
        Robolectric.buildActivity(NoteListActivity.class).setup();
        PenManager.getInstance().connect("T111", "AA:BB:CC:DD:EE:41");
        ActivityController<EditNoteActivity> editor = Robolectric.buildActivity(EditNoteActivity.class).setup().visible();
        // Callers get the editor only once PenCacheManager reports an active note, so the strokes
        // they write next find the cache active.
        await(() -> PenCacheManager.getInstance().isActive());
        return editor.get();
    }

    @Test
    public void penStrokesAreDrawnAndLeavingSavesTheNoteOnTheServerWithItsFiles() throws Exception {
        EditNoteActivity editor = openEditor("13800000041");
        write(20, 30, 22, 33, 25, 37, 28, 40);
        write(40, 30, 42, 35, 44, 40);
        EditNoteViewModel model = ViewModelProviders.of(editor).get(EditNoteViewModel.class);
        // Leaving is tried only once the model reports unsaved changes from the two strokes.
        await(model::isDirty);
        editor.onBackPressed();
        // onBackPressed starts the save, and await polls until the activity is finishing.
        await(editor::isFinishing);

        List<NoteEntity> local = db.noteDao().getNotes();
        assertEquals(1, local.size());
        HashMap<String, String> page = session();
        page.put("number", "10");
        // The server list is requested with the session and number=10. One note there, with the
        // local note's id, shows that the save reached the server.
        List<NoteEntity> server = api.getNoteList(page).blockingFirst().getResult().getList();
        assertEquals(1, server.size());
        assertEquals(local.get(0).getNoteId(), server.get(0).getNoteId());
        // The dot files reach the server after the note itself, so the test polls until the listed
        // note carries them before reading the file URL.
        await(() -> api.getNoteList(page).blockingFirst().getResult().getList().get(0).getDotFiles() != null);
        assertNotNull(api.getNoteList(page).blockingFirst().getResult().getList().get(0).getDotFiles().getFileUrl());
    }

    @Test
    public void undoTakesTheLastStrokeAwayAndWritingIsDrawnAgain() throws Exception {
        EditNoteActivity editor = openEditor("13800000044");
        write(20, 30, 22, 33, 25, 37);
        write(40, 30, 42, 35, 44, 40);
        View undo = editor.findViewById(R.id.eraser_revoke_view);
        // The undo button's listener is attached later, so the click waits until one exists.
        await(undo::hasOnClickListeners);
        undo.performClick();
        // Drawing is suppressed right after undo and must then come back on. Two strokes minus the
        // undone last one leave one in the cache.
        assertTrue(editor.isDrawingSuppressed());
        await(() -> !editor.isDrawingSuppressed());
        assertEquals(1, PenCacheManager.getInstance().getCurrentNote().readStrokes().size());
    }

    @Test
    public void aRecordingIsAddedToTheNote() throws Exception {
        EditNoteActivity editor = openEditor("13800000043");
        // Granted before the tap, so recording starts without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        editor.findViewById(R.id.btn_record_audio).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btn_recording).getVisibility());
        // 300 ms of real time gives the recording some length, so the mp3 checked below is not
        // empty.
        Thread.sleep(300);
        editor.findViewById(R.id.btn_recording).performClick();
        EditNoteViewModel model = ViewModelProviders.of(editor).get(EditNoteViewModel.class);
        // Stopping attaches one file to the note, and its fileUrl is read as a local path.
        assertEquals(1, model.getNote().getRecordFiles().size());
        File mp3 = new File(model.getNote().getRecordFiles().get(0).getFileUrl());
        assertTrue(mp3.getName().endsWith(".mp3") && mp3.length() > 0);
        assertEquals("1", ((TextView) editor.findViewById(R.id.tv_audio_count)).getText().toString());
    }

    @Test
    public void theTitleAndUpToThreeLabelsComeBackAndANewLabelIsAddedOnTheServer() throws Exception {
        signIn("13800000044");
        for (String name : new String[]{"work", "home", "travel", "ideas"}) {
            // Four labels, one more than a note may take, so the fourth click below is refused.
            db.labelDao().insert(new LabelEntity("id-" + name, name));
        }
        Intent intent = new Intent(app, InputTitleActivity.class)
                .putExtra("arg_result_data", new InputTitleActivity.ResultData("Old title", null));
        InputTitleActivity screen = Robolectric.buildActivity(InputTitleActivity.class, intent).setup().visible().get();
        EditText title = screen.findViewById(R.id.edt_note_name);
        assertEquals("Old title", title.getText().toString());
        shadowOf(screen).setCurrentFocus(title);

        LabelsView labels = screen.findViewById(R.id.labels_view);
        // The last child of the labels view is the field for a new label, and DONE on it adds the
        // label.
        EditText add = (EditText) labels.getChildAt(labels.getChildCount() - 1);
        add.setText("books");
        add.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> db.labelDao().getLabelByContent("books") != null);
        // The new label must reach the local table and then come back first in the server's label
        // list.
        assertEquals("books", api.getNoteLabel(session()).blockingFirst().getResult().getList().get(0).getLabelName());

        title.setText("Trip plan");
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 3; i++) {
            labels.getChildAt(i).performClick();
        }
        // The first three choices show no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // the "at most 3" tip when a fourth is refused
        labels.getChildAt(3).performClick();
        // The refusal adds exactly one toast, and the selection stays at three.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(3, labels.getSelectLabels().size());
        // Saving through the menu returns RESULT_OK with the edited title and the three labels in
        // a serializable extra.
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        InputTitleActivity.ResultData result = (InputTitleActivity.ResultData) shadowOf(screen).getResultIntent().getSerializableExtra("arg_result_data");
        assertEquals("Trip plan", result.getNoteName());
        assertEquals(3, result.getLabels().size());
    }

    @Test
    public void aLabelAddedAfterTheTitleIsShortenedKeepsTheTitleAndTheNotesLabels() throws Exception {
        signIn("13800000045");
        LabelEntity work = new LabelEntity("id-work", "work");
        db.labelDao().insert(work);
        Intent intent = new Intent(app, InputTitleActivity.class)
                .putExtra("arg_result_data", new InputTitleActivity.ResultData("Old title", Collections.singletonList(work)));
        InputTitleActivity screen = Robolectric.buildActivity(InputTitleActivity.class, intent).setup().visible().get();
        EditText title = screen.findViewById(R.id.edt_note_name);
        shadowOf(screen).setCurrentFocus(title);
        // The title is shortened before the label is added, to see that relisting the labels does
        // not reset it.
        title.setText("Old");
        LabelsView labels = screen.findViewById(R.id.labels_view);
        EditText add = (EditText) labels.getChildAt(labels.getChildCount() - 1);
        add.setText("books");
        add.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> db.labelDao().getLabelByContent("books") != null);
        // the labels are listed again, the note's own still chosen
        assertEquals(3, labels.getChildCount());
        // Three children means work, books and the add field. Only work stays chosen, and the
        // shortened title survives.
        assertEquals(Collections.singletonList(work), labels.getSelectLabelDatas());
        assertEquals("Old", title.getText().toString());
    }
}
