package com.zenvavia.aiwriter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.midera.tqlpencomm.Dot;
import com.zenvavia.aiwriter.api.ApiService;
import com.zenvavia.aiwriter.api.RetrofitFactory;
import com.zenvavia.aiwriter.model.BaseEntity;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase;
import com.zenvavia.aiwriter.room.bean.UserEntity;
import com.zenvavia.lib.pen.cache.NoteCacheModel;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.model.PenDot;
import com.zenvavia.lib.pen.model.PenStroke;
import com.zenvavia.stubs.server.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Tests against the stand-in server, started for each test class, with an empty database. */
public abstract class StandInServerTest {
    private static Process server;
    protected AIWriteApplication app;
    protected ApiService api;
    protected RoomAiWriterDatabase db;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startProcess(new File("stubs/server"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** A dot on book 6, page 3, as the pen's SDK hands it to the connection. */
    protected static Dot penDot(int x, int y, Dot.DotType type) {
        Dot dot = new Dot();
        dot.BookID = 6;
        dot.PageID = 3;
        dot.x = x;
        dot.y = y;
        dot.force = 200;
        dot.type = type;
        dot.timelong = System.currentTimeMillis();
        return dot;
    }

    /** The class of the screen the activity started last, taken off the list, or null. */
    protected static String nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Waits for the server's answer, running the main looper as its clock moves on with the time waited. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 10);
    }

    /** Waits up to the given seconds, as {@link #await(BooleanSupplier)} does. */
    protected static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUpApp() {
        app = (AIWriteApplication) RuntimeEnvironment.getApplication();
        api = RetrofitFactory.getApiService();
        db = RoomAiWriterDatabase.getInstance(app);
        db.clearAllTables();
    }

    /** The signed-in user's session parameters, as the app sends them. */
    protected HashMap<String, String> session() {
        HashMap<String, String> p = new HashMap<>();
        p.put("uId", UserSession.INSTANCE.getUid());
        p.put("accessToken", UserSession.INSTANCE.getAccessToken());
        return p;
    }

    /** Creates a note on the server, as another phone of the user would. */
    protected String serverNote(String name, String labelId) {
        HashMap<String, String> p = session();
        p.put("noteOperate", "0");
        p.put("noteName", name);
        p.put("labelList", labelId == null ? "[]" : "[\"" + labelId + "\"]");
        return api.editNote(p).blockingFirst().getResult().getNoteId();
    }

    /** Signs in as a phone user and stores the user as the app does. */
    protected AuthenticateInfo signIn(String phone) {
        BaseEntity<AuthenticateInfo> reply = api.authenticate("111", phone, "123456", "robolectric", "en").blockingFirst();
        assertTrue(reply.isSuccess());
        AuthenticateInfo info = reply.getResult();
        UserEntity user = new UserEntity();
        user.setUid(info.getuId());
        user.setAccessToken(info.getAccessToken());
        user.setPhoneNum(phone);
        db.userDao().insert(user);
        return info;
    }

    /** Writes a stroke into the note's cache, as the pen would, and returns the cache. */
    protected static NoteCacheModel writeStroke(String noteId) throws InterruptedException {
        return writeStroke(noteId, 1);
    }

    /** Writes a stroke on the given page of the note's cache, as the pen would, and returns the cache. */
    protected static NoteCacheModel writeStroke(String noteId, int page) throws InterruptedException {
        PenStroke stroke = new PenStroke();
        stroke.setPage(page);
        stroke.addDot(new PenDot(10, 20, 0.5f));
        stroke.addDot(new PenDot(30, 40, 0.5f));
        return writeStroke(noteId, stroke);
    }

    /** Writes the stroke into the note's cache, as the pen would, and returns the cache. */
    protected static NoteCacheModel writeStroke(String noteId, PenStroke stroke) throws InterruptedException {
        NoteCacheModel cache = PenCacheManager.getInstance().activateNote(noteId, null);
        cache.addStroke(stroke);
        boolean[] flushed = {false};
        cache.flushStrokes(() -> {
            flushed[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        for (int i = 0; i < 500 && !flushed[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(flushed[0]);
        return cache;
    }
}
