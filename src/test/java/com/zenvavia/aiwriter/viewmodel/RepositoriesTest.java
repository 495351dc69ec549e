/*
 * Runs the note repositories and view models end to end against the server api and the Room
 * database, observing their LiveData the way the screens do. setUp signs in a new user for each
 * test and points the pen cache at that user's id, so each test works under its own user and
 * stroke folder. The local await observes a LiveData and moves the main looper's clock in 10 ms
 * steps until a predicate holds. It fails with the last value seen. Notes made locally carry ids
 * beginning with an underscore, and the save tests check that the server id replaces it everywhere
 * the id is kept.
 */
package com.zenvavia.aiwriter.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.arch.paging.PagedList;
import android.os.Looper;

import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.UserSession;
import com.zenvavia.aiwriter.constants.FileType;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.oss.UploadTask;
import com.zenvavia.aiwriter.repository.NetworkState;
import com.zenvavia.aiwriter.repository.NoteRepository;
import com.zenvavia.aiwriter.repository.Status;
import com.zenvavia.aiwriter.api.NoteRemoteSource;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.lib.pen.cache.NoteCacheModel;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.model.PenDot;
import com.zenvavia.lib.pen.model.PenStroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/** The repositories and view models as the screens use them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest extends StandInServerTest {

    @Before
    public void setUp() {
        // The remainder of nanoTime by 100000000 has up to eight digits and is not zero-padded, so
        // a remainder of 12345678 gives 13912345678 and a remainder of 5 gives 1395; either way,
        // tests run at different times sign in with different numbers.
        AuthenticateInfo info = signIn("139" + System.nanoTime() % 100000000L);
        // The pen cache must know the signed-in user's id before any stroke file is written or
        // looked up.
        PenCacheManager.getInstance().init(app, info.getuId());
    }

    /** Waits, letting the main looper's clock move on, until the LiveData holds a matching value. */
    private static <T> T await(LiveData<T> data, Predicate<T> test) throws InterruptedException {
        // observeForever needs no lifecycle owner, and this observer is never removed; each value
        // posted replaces the one held.
        AtomicReference<T> last = new AtomicReference<>();
        data.observeForever(last::set);
        // Up to 1000 rounds of 10 ms real sleep plus 10 ms of looper time, so about 10 s at most,
        // ending early once a non-null value passes the test.
        for (int i = 0; i < 1000 && (last.get() == null || !test.test(last.get())); i++) {
            Thread.sleep(10);
            // The real sleep gives background threads time to work, and idleFor then runs the
            // main-looper tasks due within the next 10 ms, where LiveData delivers its values.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The failure message shows the last value, or only its size when it is a list, for
        // example "still 24 items".
        assertTrue("still " + (last.get() instanceof List ? ((List<?>) last.get()).size() + " items" : last.get()), last.get() != null && test.test(last.get()));
        return last.get();
    }

    /** Lets the list's own server requests finish. */
    private static void settle(NoteListViewModel model) throws InterruptedException {
        // SUCCESS alone can arrive while the list's follow-up requests still run, so 100 more
        // rounds of about 10 ms, about 1 s in all, let them finish.
        await(model.getNetworkState(), state -> state.getStatus() == Status.SUCCESS);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }



    @Test
    public void theNoteListShowsTheServersNotesAndAppliesDeletions() throws Exception {
        for (int i = 0; i < 25; i++) {
            serverNote("server " + i, null);
        }
        NoteListViewModel model = new NoteListViewModel(app);
        model.refresh();
        // the refresh loads the server's first page into the empty database, the list's first
        // note then fetches what changed since the last fetch: none yet, so every note
        await(model.getPagedList(), list -> list.size() == 25);
        // After settling, the list is read again to prove the follow-up fetch did not change the
        // 25 notes.
        settle(model);
        PagedList<NoteEntity> first = await(model.getPagedList(), list -> list.size() == 25);
        // The newest note leads the list, and server 24 was created last.
        assertEquals("server 24", first.get(0).getNoteName());

        // a note deleted on the server goes from the list on the next refresh
        String gone = db.noteDao().getNotes().get(3).getNoteId();
        HashMap<String, String> delete = session();
        // With noteOperate 2 the edit call deletes the given note on the server, as the check
        // after the refresh shows.
        delete.put("noteOperate", "2");
        delete.put("noteId", gone);
        api.editNote(delete).blockingFirst();
        model.refresh();
        // The refreshed list must lose exactly that note: 25 minus 1 gives 24, with none left
        // under its id.
        await(model.getPagedList(), list -> list.size() == 24 && list.stream().noneMatch(n -> n.getNoteId().equals(gone)));
    }

    @Test
    public void searchPagesByKeywordAndByLabelAndCounts() throws Exception {
        HashMap<String, String> label = session();
        label.put("editType", "0");
        label.put("labelName", "work");
        // Creating the label on the server first gives the id that one note is tagged with.
        String labelId = api.noteLabelEdit(label).blockingFirst().getResult().getLabelId();
        for (int i = 0; i < 3; i++) {
            // Only meeting 0 carries the label, so the keyword search must find all three meetings
            // while the label search finds one note.
            serverNote("meeting " + i, i == 0 ? labelId : null);
        }
        serverNote("shopping", null);
        SearchViewModel model = new SearchViewModel(app);
        assertTrue(model.search("meeting"));
        // shopping does not match meeting, so 3 of the 4 notes come back, and the item count must
        // agree with the page.
        await(model.getPagedList(), list -> list.size() == 3 && list.get(0).getNoteName().startsWith("meeting"));
        assertEquals(3, (int) await(model.getItemCount(), count -> count == 3));
        assertTrue(model.searchByLabel(labelId));
        await(model.getPagedList(), list -> list.size() == 1 && list.get(0).getNoteName().equals("meeting 0"));
    }


    /**
     * Reads up to 50 of the user's notes straight from the server, past the repositories, to check
     * what they sent.
     */
    private List<NoteEntity> serverNotes() {
        HashMap<String, String> p = session();
        p.put("number", "50");
        return api.getNoteList(p).blockingFirst().getResult().getList();
    }

    @Test
    public void savingANewNoteCreatesItOnTheServerRekeysItAndUploadsItsFiles() throws Exception {
        // The underscore id marks a note the server does not hold yet; its stroke file and
        // dot-file upload task are made under that id before saving.
        NoteEntity note = new NoteEntity("_1");
        NoteCacheModel cache = writeStroke("_1");
        UploadTask dots = new UploadTask("_1", FileType.DOT_FILE, 0);
        dots.setFileName(cache.getCacheFile().getName());
        dots.setFilePath(cache.getCacheFile().getPath());
        db.uploadTaskDao().insert(dots);

        EditNoteViewModel model = new EditNoteViewModel(note, app);
        // The note is marked dirty so that saveIfDirty has work to do and returns true.
        model.setDirty(true);
        assertTrue(model.saveIfDirty());
        await(model.getResult(), state -> state.getStatus() == Status.SUCCESS);

        // The save changes the id on this same NoteEntity object, so the server id is read from
        // it.
        String serverId = note.getNoteId();
        assertFalse(serverId.startsWith("_"));
        // The new id must reach every place the id is kept: the note row, the cache folder and the
        // upload tasks, with nothing left under _1.
        assertEquals(1, db.noteDao().getNote(serverId).size());
        assertTrue(db.noteDao().getNote("_1").isEmpty());
        assertTrue(PenCacheManager.getInstance().getNoteFolder(serverId).exists());
        assertFalse(PenCacheManager.getInstance().getNoteFolder("_1").exists());
        // No upload task may remain under the new id once the files are sent.
        assertTrue(db.uploadTaskDao().getTasksById(serverId).isEmpty());
        NoteEntity onServer = serverNotes().get(0);
        assertEquals(serverId, onServer.getNoteId());
        // The server's dot file name carries the new id, so the file went up after the note was
        // given its server id.
        assertTrue(onServer.getDotFiles().getName().contains(serverId));

        // a note the server holds is deleted there and here
        NoteRepository repository = new NoteRepository(db, NoteRemoteSource.Companion.getInstance());
        // Action 2 deletes through the repository; the note must then be gone from both the server
        // and the database.
        await(repository.dispatchAction(2, note), state -> state.getStatus() == Status.SUCCESS);
        assertTrue(serverNotes().isEmpty());
        assertTrue(db.noteDao().getNotes().isEmpty());
    }

    @Test
    public void aNoteMissingItsFilesDownloadsThem() throws Exception {
        NoteEntity note = new NoteEntity("_2");
        NoteCacheModel cache = writeStroke("_2");
        UploadTask dots = new UploadTask("_2", FileType.DOT_FILE, 0);
        dots.setFileName(cache.getCacheFile().getName());
        dots.setFilePath(cache.getCacheFile().getPath());
        db.uploadTaskDao().insert(dots);
        EditNoteViewModel saving = new EditNoteViewModel(note, app);
        saving.setDirty(true);
        saving.saveIfDirty();
        await(saving.getResult(), state -> state.getStatus() == Status.SUCCESS);

        // another device: the note comes from the server, its strokes file is not here
        NoteEntity fromServer = serverNotes().get(0);
        // The folder is kept for the later check, and the note's local cache is removed so the
        // strokes file really is absent.
        File folder = PenCacheManager.getInstance().getNoteFolder(fromServer.getNoteId());
        PenCacheManager.getInstance().removeNote(fromServer.getNoteId(), true);
        EditNoteViewModel model = new EditNoteViewModel(fromServer, app);
        // The model must report that it started fetching, since the strokes file is not on this
        // device.
        assertTrue(model.downloadMissingFiles());
        await(model.getMutableResult(), state -> state.getStatus() == Status.SUCCESS);
        File strokes = new File(folder, fromServer.getDotFiles().getName());
        assertTrue(strokes.exists());
        // Reading the cache for this user and note gives back the one stroke written at the start,
        // proving the downloaded content and not only its name.
        assertEquals(1, new NoteCacheModel(UserSession.INSTANCE.getUid(), fromServer.getNoteId(),
                app.getExternalFilesDir(null).getAbsolutePath()).readStrokes().size());
    }

    @Test
    public void offlineStrokesBecomeANewNoteOrJoinTheLastOne() throws Exception {
        OfflineDataViewModel model = new OfflineDataViewModel(app);
        // A new model makes its own note, and the offline strokes are written under that note's id
        // before saving.
        writeStroke(model.getNote().getNoteId());
        model.save();
        await(model.getNetworkState(), state -> state.getStatus() == Status.SUCCESS);
        assertEquals(1, serverNotes().size());
        // The last stored note is the one the next model must offer as the note to join.
        NoteEntity last = db.noteDao().getLastNote().get(0);

        OfflineDataViewModel merging = new OfflineDataViewModel(app);
        assertEquals(last.getNoteId(), merging.getExistingNote().getNoteId());
        writeStroke(merging.getNote().getNoteId());
        // With setNewNote(false) the strokes join the existing note, so the server still holds one
        // note and that note now reads back two strokes.
        merging.setNewNote(false);
        merging.save();
        await(merging.getNetworkState(), state -> state.getStatus() == Status.SUCCESS);
        assertEquals(1, serverNotes().size());
        assertEquals(2, PenCacheManager.getInstance().openNote(last.getNoteId(), null).readStrokes().size());
        // The temporary note's folder must be gone once its strokes have moved over.
        assertFalse(PenCacheManager.getInstance().getNoteFolder(merging.getNote().getNoteId()).exists());
    }

    @Test
    public void aRefusedServerCallEndsInTheFailedState() throws Exception {
        // With the user table empty the save has no signed-in user, so the server refuses it.
        db.userDao().clearTable();
        EditNoteViewModel model = new EditNoteViewModel(new NoteEntity("_3"), app);
        writeStroke("_3");
        model.setDirty(true);
        model.saveIfDirty();
        // Waiting for any state other than RUNNING catches success too, so the test fails plainly
        // if the save went through.
        NetworkState state = await(model.getResult(), s -> s.getStatus() != Status.RUNNING);
        assertEquals(Status.FAILED, state.getStatus());
        // The failure message carries the refused call's code in this form.
        assertEquals("errorCode:1001", state.getMsg());
    }
}
