/*
 * Robolectric tests that drive the app's start-up, Room database, server API and OSS file upload
 * end to end against the local server the base class provides. Most server tests first call signIn
 * with their own phone number. They then build each request from session(), adding only the fields
 * that call needs. API calls are made synchronous with blockingFirst, while start-up and upload
 * wait for background work through await or a CountDownLatch.
 */
package com.zenvavia.aiwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zenvavia.aiwriter.api.BaseObserver;
import com.zenvavia.aiwriter.constants.FileType;
import com.zenvavia.aiwriter.model.BaseEntity;
import com.zenvavia.aiwriter.model.EditNoteResult;
import com.zenvavia.aiwriter.model.NoteListBean;
import com.zenvavia.aiwriter.model.jbean.NoteLabelEditBean;
import com.zenvavia.aiwriter.oss.OssCredentialProvider;
import com.zenvavia.aiwriter.oss.OssFileManager;
import com.zenvavia.aiwriter.oss.UploadTask;
import com.zenvavia.aiwriter.room.bean.LabelEntity;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.aiwriter.room.bean.PenEntity;
import com.zenvavia.aiwriter.room.bean.RecognizeEntity;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.user.note.RecognizeApiKeyStore;
import com.zenvavia.aiwriter.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The application's start, the database, every server call and the file transfers, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends StandInServerTest {


    /**
     * Start-up runs twice by calling onTerminate then onCreate. The first pass, with nobody signed
     * in, must fetch the recognition key. The second, after sign-in, must replace the bucket with
     * the server's "aiwrite".
     */
    @Test
    public void theStartFetchesTheRecognitionKeyBeforeAnyoneSignsInAndTheOssPaths() throws Exception {
        app.onTerminate();
        app.onCreate();
        // The key need not be present when onCreate returns, so the test waits on the condition
        // instead of asserting at once.
        await(() -> RecognizeApiKeyStore.getRecognizeApiKey(app) != null);
        signIn("13800000001");
        // Storing a stale bucket first means the later check can pass only if the second start
        // overwrote it.
        AppPrefs.INSTANCE.setOssBucket("old");
        app.onTerminate();
        app.onCreate();
        await(() -> "aiwrite".equals(AppPrefs.INSTANCE.getOssBucket()));
        assertEquals("aiwrite/app/record/", AppPrefs.INSTANCE.getOssAudioFilePrefix());
    }

    /**
     * Each DAO is exercised on its own rows with insert, query, update and delete in turn, all in
     * the one database.
     */
    @Test
    public void theDatabaseKeepsNotesLabelsUsersPensRecognitionAndUploadTasks() {
        NoteEntity older = new NoteEntity("1");
        older.setModifyTime(1000);
        older.setLabel(Collections.singletonList(new LabelEntity("7", "work")));
        NoteEntity newer = new NoteEntity("2");
        newer.setModifyTime(2000);
        db.noteDao().insert(Arrays.asList(older, newer));
        // With modify times 1000 and 2000, getLastNote is expected to return note "2", the more
        // recently modified one.
        assertEquals("2", db.noteDao().getLastNote().get(0).getNoteId());
        // The label list stored in the note's column must come back with its content intact.
        assertEquals("work", db.noteDao().getNote("1").get(0).getLabel().get(0).getContent());
        // Raising the older note to 3000 makes it the latest, so the renamed name must now come
        // first from getLastNote.
        older.setModifyTime(3000);
        older.setNoteName("renamed");
        db.noteDao().update(older);
        assertEquals("renamed", db.noteDao().getLastNote().get(0).getNoteName());
        db.noteDao().delete("1");
        // Deleting note "1" leaves one of the two inserted notes.
        assertEquals(1, db.noteDao().getNotes().size());

        db.labelDao().insert(Arrays.asList(new LabelEntity("7", "work"), new LabelEntity("8", "home")));
        assertEquals("8", db.labelDao().getLabelByContent("home").getId());
        db.labelDao().delete(new LabelEntity("8", "home"));
        // A lookup after deleting the label returns null rather than throwing.
        assertNull(db.labelDao().getLabelByContent("home"));

        UserEntity user = new UserEntity();
        user.setUid("42");
        user.setNickname("Ann");
        db.userDao().insert(user);
        assertEquals("Ann", db.userDao().getAll().get(0).getNickname());

        PenEntity pen = new PenEntity();
        pen.setPenId("AA:BB");
        pen.setMacAddress("AA:BB");
        pen.setName("My pen");
        db.penDao().insert(pen);
        // The pen is found by its MAC address, which here holds the same value as penId.
        assertEquals("My pen", db.penDao().getPenByMacAddress("AA:BB").getName());

        RecognizeEntity recognition = new RecognizeEntity();
        recognition.setNoteId("2");
        recognition.setRecognizeResult("hello");
        recognition.setNeedUpload(true);
        db.recognizeDao().insert(recognition);
        // The needUpload flag must be persisted along with the recognition text.
        assertTrue(db.recognizeDao().getRecognizeByNoteId("2").isNeedUpload());

        UploadTask dots = new UploadTask("_5", FileType.DOT_FILE, 0);
        dots.setFileName("u-_5.txt");
        UploadTask audio = new UploadTask("_5", FileType.AUDIO_FILE, 1);
        // Both tasks are filed under the temporary note id "_5", one for dot data and one for
        // audio.
        db.uploadTaskDao().insert(Arrays.asList(dots, audio));
        // The type filter picks out only the audio task, so 1 of the 2 rows matches.
        assertEquals(1, db.uploadTaskDao().getCacheFilesByType("_5", FileType.AUDIO_FILE.getValue()).size());
        // Re-keying to "900" moves both tasks, so "_5" then has none and the dot task keeps its
        // file name under the new id.
        db.uploadTaskDao().updateNoteId("_5", "900");
        assertTrue(db.uploadTaskDao().getTasksById("_5").isEmpty());
        assertEquals("u-_5.txt", db.uploadTaskDao().getCacheFilesByType("900", FileType.DOT_FILE.getValue()).get(0).getFileName());
    }

    /**
     * A single signed-in user adds a label and creates three notes. The test then pages, filters
     * by label and reads back a deletion. It also submits feedback, stores and fetches recognition
     * text, and lists both stores.
     */
    @Test
    public void notesLabelsFeedbackRecognitionAndShopsGoThroughTheServer() {
        signIn("13800000002");
        HashMap<String, String> label = session();
        label.put("editType", "0");
        label.put("labelName", "work");
        BaseEntity<NoteLabelEditBean> added = api.noteLabelEdit(label).blockingFirst();
        String labelId = added.getResult().getLabelId();
        assertEquals("work", api.getNoteLabel(session()).blockingFirst().getResult().getList().get(0).getLabelName());

        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HashMap<String, String> edit = session();
            edit.put("noteOperate", "0");
            edit.put("noteName", "note " + i);
            // Only the first note carries the label, sent as a JSON array of ids, so the label
            // filter later must return "note 0".
            edit.put("labelList", i == 0 ? "[\"" + labelId + "\"]" : "[]");
            BaseEntity<EditNoteResult> created = api.editNote(edit).blockingFirst();
            assertTrue(created.isSuccess());
            ids.add(created.getResult().getNoteId());
        }
        HashMap<String, String> page = session();
        page.put("number", "2");
        page.put("listType", "0");
        // With number "2" and three notes, the first page holds 2 and reports a total of 3.
        NoteListBean first = api.getNoteList(page).blockingFirst().getResult();
        assertEquals(3, first.getTotalCount());
        assertEquals(2, first.getList().size());
        // Passing the last id of the first page as beforeNoteId asks for what follows it, which is
        // the 1 remaining note.
        page.put("beforeNoteId", first.getList().get(1).getNoteId());
        assertEquals(1, api.getNoteList(page).blockingFirst().getResult().getList().size());
        HashMap<String, String> byLabel = session();
        byLabel.put("number", "10");
        byLabel.put("listType", "2");
        byLabel.put("filterContent", labelId);
        // With the label id as filterContent, the first result is "note 0", the one note created
        // with that label.
        assertEquals("note 0", api.getNoteList(byLabel).blockingFirst().getResult().getList().get(0).getNoteName());

        HashMap<String, String> delete = session();
        delete.put("noteOperate", "2");
        delete.put("noteId", ids.get(1));
        api.editNote(delete).blockingFirst();
        HashMap<String, String> refresh = session();
        refresh.put("number", "10");
        refresh.put("latestGetTime", "1");
        // A refresh with latestGetTime "1" must report the deletion as an increment whose list is
        // exactly the second note's id.
        NoteListBean changes = api.getNoteList(refresh).blockingFirst().getResult();
        assertEquals("increment", changes.getDeleteInfo().getDeleteType());
        assertEquals(Collections.singletonList(ids.get(1)), changes.getDeleteInfo().getDeleteList());

        HashMap<String, String> feedback = session();
        feedback.put("opinion", "works");
        feedback.put("contact", "ann@example.org");
        assertTrue(api.submitFeedback(feedback).blockingFirst().isSuccess());

        HashMap<String, String> upload = session();
        upload.put("noteId", ids.get(0));
        upload.put("language", "1");
        upload.put("recgData", "hello world");
        upload.put("uploadTime", "1234");
        assertTrue(api.recognizeUpload(upload).blockingFirst().isSuccess());
        HashMap<String, String> get = session();
        get.put("noteId", ids.get(0));
        // Recognition data uploaded for the first note is read back by the same note id.
        assertEquals("hello world", api.getRecognizeResult(get).blockingFirst().getResult().getRecgData());

        assertEquals(3, api.getStoreListCn(session()).blockingFirst().getResult().getGoodsList().size());
        // These counts come from the store data the test server returns, 3 goods and 1 banner.
        assertEquals(1, api.getStoreListEn(session()).blockingFirst().getResult().getBannerList().size());
    }

    /**
     * Two failure paths must both end in handleError. One is an error code in a server reply, and
     * the other is a request that gets no reply at all.
     */
    @Test
    public void aServerErrorCodeOrAFailedRequestReachesHandleError() {
        // A one-element array lets the anonymous observers write a result the test can read.
        // onSuccess writes -1 so a wrong success shows up.
        int[] handled = {0};
        HashMap<String, String> p = new HashMap<>();
        p.put("uId", "nobody");
        p.put("accessToken", "wrong");
        // The assert right after subscribe relies on the call finishing on the subscribing thread;
        // otherwise handled[0] would still be 0.
        api.getNoteLabel(p).subscribe(new BaseObserver<Object>(app) {
            @Override
            protected void onSuccess(Object o) {
                handled[0] = -1;
            }

            @Override
            protected void handleError(int errorCode) {
                handled[0] = errorCode;
            }
        });
        // The server's error code reaches handleError unchanged.
        assertEquals(1001, handled[0]);

        // no answer at all (no network, a timeout): the wait closes and the screen is told
        Activity screen = Robolectric.setupActivity(Activity.class);
        // A loading dialog is shown on a real activity so the test can check that the observer's
        // error path closes it.
        LoadingDialog.show(screen, 0, "wait");
        Dialog wait = ShadowDialog.getLatestDialog();
        new BaseObserver<Object>(app) {
            @Override
            protected void onSuccess(Object o) {
            }

            @Override
            protected void handleError(int errorCode) {
                handled[0] = errorCode;
            }
        }.onError(new IOException("no network"));
        assertFalse(wait.isShowing());
        // A failure without a server reply reaches handleError as -1.
        assertEquals(-1, handled[0]);
    }

    @Test
    public void theUserStaysSignedInWhenTheDatabaseIsUpgradedFromVersionOne() throws Exception {
        // the database of this run's app, with a user in it
        Field instance = RoomAiWriterDatabase.class.getDeclaredField("INSTANCE");
        // Clearing the private singleton lets getInstance open a fresh database. The old one is
        // closed first so no connection to the file stays open.
        instance.setAccessible(true);
        db.close();
        instance.set(null, null);
        db = RoomAiWriterDatabase.getInstance(app);
        signIn("13800000009");
        // The file path is taken while the database is open, because it is needed after close to
        // rewrite the schema by hand.
        String path = db.getOpenHelper().getWritableDatabase().getPath();
        db.close();
        instance.set(null, null);
        // the user table as version 1 made it, without openid
        try (SQLiteDatabase v1 = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            // The user table is rebuilt without the openid column and its rows are copied over.
            // Setting the version to 1 means the next open must migrate it.
            v1.execSQL("ALTER TABLE UserEntity RENAME TO v2_user");
            v1.execSQL("CREATE TABLE UserEntity (uid TEXT NOT NULL, accessToken TEXT, expireTime TEXT, refreshToken TEXT, phoneNum TEXT, password TEXT, unionid TEXT, nickname TEXT, nickImage TEXT, PRIMARY KEY(uid))");
            v1.execSQL("INSERT INTO UserEntity SELECT uid, accessToken, expireTime, refreshToken, phoneNum, password, unionid, nickname, nickImage FROM v2_user");
            v1.execSQL("DROP TABLE v2_user");
            v1.setVersion(1);
        }
        // The signed-in user's phone number must survive that migration.
        assertEquals("13800000009", RoomAiWriterDatabase.getInstance(app).userDao().getAll().get(0).getPhoneNum());
    }

    @Test
    public void storageCredentialsThatCannotBeHadFailTheRequestWithoutEndingTheApp() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        // Any exception escaping on this thread is collected instead of ending the run. The
        // finally block removes the handler again.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // nobody is signed in, so the server refuses the credentials
            assertEquals("", new OssCredentialProvider().getFederationToken().getTempAK());
            assertTrue(uncaught.isEmpty());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void noteFilesUploadWithStsCredentials() throws Exception {
        signIn("13800000003");
        HashMap<String, String> edit = session();
        edit.put("noteOperate", "0");
        edit.put("noteName", "with files");
        String noteId = api.editNote(edit).blockingFirst().getResult().getNoteId();

        // The dot file is named from the note id, "u-" + noteId + ".txt", and holds one JSON line.
        File dots = new File(app.getCacheDir(), "u-" + noteId + ".txt");
        Files.write(dots.toPath(), "{\"action\":0}\n".getBytes());
        UploadTask task = new UploadTask(noteId, FileType.DOT_FILE, 0);
        task.setFileName(dots.getName());
        task.setFilePath(dots.getPath());
        task.setTime(99);
        CountDownLatch done = new CountDownLatch(1);
        float[] progress = {0};
        // The listener is a Kotlin function type called from Java, so it must return Unit. Here it
        // records the progress and releases the latch when finished is true.
        OssFileManager.Companion.getInstance().uploadFiles(Collections.singletonList(task), (t, body, p, finished) -> {
            progress[0] = p;
            if (finished) {
                done.countDown();
            }
            return kotlin.Unit.INSTANCE;
        });
        // A 20 second bound makes a stalled upload fail the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Progress must be exactly 1.0 when the upload reports it is finished.
        assertEquals(1.0f, progress[0], 0f);
        // the object is in the stand-in's store
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:18080/aiwrite/app/dotData//" + dots.getName()).openStream()) {
            assertEquals("{\"action\":0}", new java.io.BufferedReader(new java.io.InputStreamReader(in)).readLine());
        }

        // the upload callback attached the file to the note
        HashMap<String, String> page = session();
        page.put("number", "10");
        // The note created above is expected first in this user's list, with a dot file URL ending
        // in the uploaded name.
        NoteEntity stored = api.getNoteList(page).blockingFirst().getResult().getList().get(0);
        assertTrue(stored.getDotFiles().getFileUrl().endsWith(dots.getName()));
    }
}
