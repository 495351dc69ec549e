/*
 * Covers the note list and search screens, backed by notes created on the server through the base
 * class. Each test signs in, creates notes with serverNote and builds a visible screen. It then
 * awaits the adapter or the database, lays out the RecyclerView by hand, and reads or taps its
 * child rows. The tests check what fetching, delete, share, a pen dot and a keyword search lead to
 * on the server, in the local table, in toasts and in started screens.
 */
package com.zenvavia.aiwriter.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.midera.tqlpencomm.Dot;
import com.zenvavia.lib.pen.PenManager;
import com.zenvavia.lib.pen.connection.TqlPenConnection;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The note list and the search. */
@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest extends StandInServerTest {

    /**
     * measure(0, 0) passes an UNSPECIFIED spec of size 0. The layout then gives the list a box
     * 1080 by 20000 pixels, so rows exist as children to read and tap, with getChildAt(0) being
     * the top row.
     */
    private static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
    }

    @Test
    public void theListShowsTheServersNotesAndATapOpensOne() throws Exception {
        signIn("13800000031");
        for (int i = 0; i < 27; i++) {
            // 27 notes with no label, created in order from note 0 to note 26.
            serverNote("note " + i, null);
        }
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().visible().get();
        RecyclerView notes = list.findViewById(R.id.list_note);
        // Waits for both the local table and the adapter, since the rows are read from the adapter
        // and the count from the database.
        await(() -> db.noteDao().getNotes().size() == 27 && notes.getAdapter() != null && notes.getAdapter().getItemCount() > 0);
        // the list's other fetches finish, and take no note away
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Still 27 afterwards, so the later fetches removed no note.
        assertEquals(27, db.noteDao().getNotes().size());
        assertEquals(View.GONE, list.findViewById(R.id.empty_view).getVisibility());
        layout(notes);
        // The newest note, note 26, comes first. Any text from " -> " on is cut from the title
        // before the comparison.
        assertEquals("note 26", ((TextView) notes.getChildAt(0).findViewById(R.id.tv_title)).getText().toString().replaceAll(" -> .*", ""));
        notes.getChildAt(0).findViewById(R.id.content).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aNoteDeletedFromItsSwipeMenuGoesFromTheServer() throws Exception {
        signIn("13800000034");
        serverNote("keep", null);
        serverNote("delete me", null);
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().visible().get();
        RecyclerView notes = list.findViewById(R.id.list_note);
        await(() -> notes.getAdapter() != null && notes.getAdapter().getItemCount() == 2);
        layout(notes);
        View row = notes.getChildAt(0);
        // Delete on the first row only reveals a confirm button, and the note goes only once that
        // is tapped.
        row.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_sure_delete).getVisibility());
        row.findViewById(R.id.btn_sure_delete).performClick();
        await(() -> api.getNoteList(session()).blockingFirst().getResult().getList().size() == 1);
        // keep is what remains, so the first row was delete me, the note created later.
        assertEquals("keep", api.getNoteList(session()).blockingFirst().getResult().getList().get(0).getNoteName());
        // The local table follows the server down to one note.
        await(() -> db.noteDao().getNotes().size() == 1);
    }

    @Test
    public void sharingOneNoteThenAnotherSharesOnlyTheLast() throws Exception {
        signIn("13800000035");
        serverNote("first", null);
        serverNote("second", null);
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().visible().get();
        RecyclerView notes = list.findViewById(R.id.list_note);
        await(() -> notes.getAdapter() != null && notes.getAdapter().getItemCount() == 2);
        layout(notes);
        // Both shares are tapped before the looper runs, so only the later request can finish with
        // a message.
        notes.getChildAt(0).findViewById(R.id.btn_share).performClick();
        notes.getChildAt(1).findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // neither note has strokes, and only the one tapped last says so
        String empty = list.getString(R.string.toast_replay_empty_stroke);
        // Counts only toasts with a custom view whose tv_toast text is the empty-stroke message,
        // and expects exactly one.
        assertEquals(1, shadowOf(app).getShownToasts().stream().filter(t -> t.getView() != null && t.getView().findViewById(R.id.tv_toast) != null
                && empty.equals(((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString())).count());
    }

    @Test
    public void aPenDotWhileTheListShowsOpensTheEditor() throws Exception {
        signIn("13800000032");
        NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class).setup().visible().get();
        PenManager.getInstance().connect("T111", "AA:BB:CC:DD:EE:32");
        // A single PEN_DOWN dot, with no editor open, must start the editor from the list.
        TqlPenConnection.Companion.getInstance().onReceiveDot(penDot(20, 30, Dot.DotType.PEN_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditNoteActivity.class.getName(), nextScreen(list));
        // the stroke's next dots reach the editor on top rather than open more of it
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(new ComponentName(app, EditNoteActivity.class), 0).launchMode);
    }

    @Test
    public void aKeywordFindsItsNotesCountsAndMarksThem() throws Exception {
        signIn("13800000033");
        serverNote("meeting monday", null);
        serverNote("meeting friday", null);
        serverNote("shopping", null);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        EditText box = search.findViewById(R.id.edt_search);
        shadowOf(search).setCurrentFocus(box);
        box.setText("meeting");
        // GO on the search box starts the search.
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        RecyclerView results = search.findViewById(R.id.list_search_result);
        // Two notes contain meeting and shopping does not, so two results are expected.
        await(() -> results.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, search.findViewById(R.id.empty_view).getVisibility());
        TextView count = search.findViewById(R.id.tv_search_result_count);
        // The count text is set after the results arrive, so it is polled until it starts with 2.
        await(() -> count.getText().toString().startsWith("2"));
        layout(results);
        CharSequence title = ((TextView) results.getChildAt(0).findViewById(R.id.tv_title)).getText();
        // One colour span covering 0 to 7, the length of meeting, marks the keyword at the start
        // of the first title.
        ForegroundColorSpan[] marks = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(0, ((Spanned) title).getSpanStart(marks[0]));
        assertEquals("meeting".length(), ((Spanned) title).getSpanEnd(marks[0]));
    }
}
