/*
 * Exercises the label, feedback and pen-name screens the way a user would, against the api and the
 * Room database the base class holds. The label tests add and delete through the screen and then
 * check both the local label table and the label list the server returns. A delete always passes
 * through a confirmation DialogFragment whose right button confirms it. Asynchronous server work
 * is waited on with await and a condition, not a fixed delay. The pen-name test connects a pen
 * through the PenManager singleton before the screen is built, because the screen shows that pen's
 * name.
 */
package com.zenvavia.aiwriter.user.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.model.jbean.LabelInfo;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.lib.pen.PenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The screens behind My info: labels, feedback and the pen's name. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends StandInServerTest {

    @Test
    public void aFirstLabelIsAddedOnTheServerAndLocallyThenDeletedFromItsRow() throws Exception {
        signIn("13800000002");
        LabelAvtivity screen = Robolectric.buildActivity(LabelAvtivity.class).setup().visible().get();
        ListView list = screen.findViewById(R.id.list_view_label);
        ((EditText) screen.findViewById(R.id.add_label_edit)).setText("Work");
        screen.findViewById(R.id.add_label).performClick();
        // The add finishes asynchronously, so the test polls until the list has an adapter showing
        // exactly one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertNotNull(db.labelDao().getLabelByContent("Work"));
        // The server's own label list, read through the api with the session parameters, must hold
        // the same name.
        assertEquals("Work", api.getNoteLabel(session()).blockingFirst().getResult().getList().get(0).getLabelName());

        // a label already stored is refused before any server call
        ((EditText) screen.findViewById(R.id.add_label_edit)).setText("Work");
        // The local count staying at one shows that the repeated name was not stored a second
        // time.
        screen.findViewById(R.id.add_label).performClick();
        assertEquals(1, db.labelDao().getLabels().size());

        // The row is built through the adapter with no view to reuse, and its delete control is
        // clicked as a user would.
        list.getAdapter().getView(0, null, list).findViewById(R.id.label_delete).performClick();
        // Idling lets the fragment transaction that shows the confirmation dialog commit, so the
        // dialog is then the first fragment in the manager.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The right button of the common dialog confirms the delete.
        dialog.getDialog().findViewById(R.id.comm_dialog_right_btn).performClick();
        await(() -> db.labelDao().getLabelByContent("Work") == null);
        List<LabelInfo> left = api.getNoteLabel(session()).blockingFirst().getResult().getList();
        // With no labels left the server may send a null list or an empty one, and both count as
        // deleted.
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void aLabelTheServerDoesNotDeleteStaysOnItsNotes() throws Exception {
        signIn("13800000005");
        // a label this phone holds that the server no longer knows
        LabelEntity label = new LabelEntity("deleted-elsewhere", "Old");
        // The label exists only on this phone, under an id the server does not hold, and one note
        // is tagged with it.
        db.labelDao().insert(label);
        NoteEntity note = new NoteEntity("tagged");
        note.setLabel(new ArrayList<>(Collections.singletonList(label)));
        db.noteDao().insert(note);
        LabelAvtivity screen = Robolectric.buildActivity(LabelAvtivity.class).setup().visible().get();
        ListView list = screen.findViewById(R.id.list_view_label);
        list.getAdapter().getView(0, null, list).findViewById(R.id.label_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.comm_dialog_right_btn).performClick();
        // The screen shows a toast once the server has answered the delete, so waiting for the
        // first toast waits for that answer.
        await(() -> ShadowToast.shownToastCount() > 0);
        // The refused delete must leave both the local label and the note's single tag in place.
        assertNotNull(db.labelDao().getLabelByContent("Old"));
        assertEquals(1, db.noteDao().getNotes().get(0).getLabel().size());
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws Exception {
        signIn("13800000003");
        FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().visible().get();
        ((EditText) screen.findViewById(R.id.editText_feedback)).setText("The pen is great");
        EditText contact = screen.findViewById(R.id.edit_telphone);
        // the field groups a phone number's digits, so its hint asks for nothing else
        assertFalse(contact.getHint().toString().toLowerCase().contains("mail"));
        contact.setText("13800000003");
        // A RoboMenuItem carrying the send id is handed straight to onOptionsItemSelected, as a
        // toolbar tap would be.
        MenuItem send = new RoboMenuItem(R.id.menu_feed_back);
        screen.onOptionsItemSelected(send);
        // The screen finishes itself once the feedback is sent, so finishing is the condition
        // awaited.
        await(screen::isFinishing);
    }

    @Test
    public void thePenNameIsStoredForItsAddressWhenLeaving() {
        // Connecting through the PenManager singleton gives the screen a pen named T111 at this
        // address to show and rename.
        PenManager.getInstance().connect("T111", "AA:BB:CC:DD:EE:01");
        PenNameModifyActivity screen = Robolectric.buildActivity(PenNameModifyActivity.class).setup().get();
        assertEquals("T111", ((EditText) screen.findViewById(R.id.edit_pen_name)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_pen_name)).setText("Desk pen");
        // Leaving with back is what saves the name: the pen row for that address must then hold
        // the new name, and the screen must be finishing.
        screen.onBackPressed();
        assertEquals("Desk pen", db.penDao().getPenByMacAddress("AA:BB:CC:DD:EE:01").getName());
        assertTrue(screen.isFinishing());
    }
}
