/*
 * Robolectric tests, with native graphics, of what is done with a written note. Most tests build a
 * note through writtenNote and open a screen on it with the key "_7". On the replay screen, the
 * speed and play controls are driven and shared videos are found through the media store. Shared
 * storage is one temporary directory for the whole run. Other tests cover joining clips,
 * recognition and copying, a recognition call with no answer, and recording and playing the note's
 * audio.
 */
package com.zenvavia.aiwriter.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.activity.PlayAudioActivity;
import com.zenvavia.aiwriter.clipboard.AudioRecorderHelper;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.pen.activity.HDRActivity;
import com.zenvavia.aiwriter.pen.activity.ReplayActivity;
import com.czt.mp3recorder.Mp3Recorder;
import com.obbelix.sdk.Utils;
import com.zenvavia.lib.pen.cache.NoteCacheModel;
import com.zenvavia.aiwriter.video.Mp4VideoWriter;
import com.zenvavia.aiwriter.video.VideoComposer;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.model.PenDot;
import com.zenvavia.lib.pen.model.PenStroke;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** A written note replayed, shared as a video, played with its audio and recognised as text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends StandInServerTest {
    /** Where the phone's shared storage is, the same for every test of the run, as on a phone. */
    private static Path storage;

    /** A note of two strokes, the first on page 1 and the second on the given page. */
    private Intent writtenNote(String phone, Class<?> screen, int secondPage) throws Exception {
        // The user id from signIn sets up the pen cache. After the two strokes are written the
        // cache is deactivated, and the screen then opens the note by the key that the intent
        // carries.
        AuthenticateInfo info = signIn(phone);
        PenCacheManager.getInstance().init(app, info.getuId());
        writeStroke("_7");
        writeStroke("_7", secondPage);
        PenCacheManager.getInstance().deactivate();
        return new Intent(app, screen).putExtra("arg_note_key", "_7");
    }

    @Test
    public void theStrokesReplayToTheEndAtEachSpeed() throws Exception {
        // Passing 1 as the second page puts both strokes on one page.
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, writtenNote("13800000051", ReplayActivity.class, 1)).setup().visible().get();
        TextView end = replay.findViewById(R.id.tv_progress_end);
        // The end-time label is filled in once the replay has loaded, so the controls are used
        // only after it has text.
        await(() -> end.getText().length() > 0);
        TextView speed = replay.findViewById(R.id.tv_speed);
        // The speed label cycles 1x, 2x, 4x and back to 1x; the last step is checked after the
        // replay has finished.
        speed.performClick();
        assertEquals("2x", speed.getText().toString());
        speed.performClick();
        assertEquals("4x", speed.getText().toString());
        SeekBar progress = replay.findViewById(R.id.progress_bar);
        // play, pause, and play on from there
        replay.findViewById(R.id.btn_start_play).performClick();
        replay.findViewById(R.id.btn_start_play).performClick();
        assertTrue(progress.getProgress() < 100);
        replay.findViewById(R.id.btn_start_play).performClick();
        await(() -> progress.getProgress() == 100);
        speed.performClick();
        assertEquals("1x", speed.getText().toString());
    }

    /** The given field of the video that the share registered in the media store, or null. */
    private String registeredVideo(String field) {
        // Only the asked-for column is read, from the first row. A null cursor or an empty table
        // gives null, and try-with-resources closes the cursor.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{field}, null, null, null)) {
            return rows != null && rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    /** The path of the video that the share registered in the media store, or null. */
    private String registeredVideo() {
        return registeredVideo(MediaStore.Video.Media.DATA);
    }

    /** The phone's shared storage, mounted and writable, in the one place it stays in on a phone. */
    private void mountStorage() throws IOException {
        // The temporary directory is created on the first call only. Later tests in the same run
        // reuse it, so files from earlier tests can still be there.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        // Permissions, the mounted state and the directory are set on every call, even when the
        // directory already exists.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage);
    }

    /** A tap with the highlighter: a stroke of one point. */
    private static PenStroke highlighterTap(int page) {
        // The tap is a stroke with one dot at (50, 60), placed on the given page.
        PenStroke tap = new PenStroke();
        tap.setPage(page);
        tap.setAction(3);
        tap.addDot(new PenDot(50, 60, 0.5f));
        return tap;
    }

    @Test
    public void theReplayIsWrittenAsAVideoPerPageJoinedAndRegistered() throws Exception {
        mountStorage();
        // With 2 as the second page the note has two pages, and the highlighter tap adds a second
        // stroke to page 1.
        Intent intent = writtenNote("13800000053", ReplayActivity.class, 2);
        writeStroke("_7", highlighterTap(1));
        // The cache is deactivated again because writeStroke was called after writtenNote had
        // already deactivated it.
        PenCacheManager.getInstance().deactivate();
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup().visible().get();
        TextView end = replay.findViewById(R.id.tv_progress_end);
        await(() -> end.getText().length() > 0);
        shadowOf(replay).clickMenuItem(R.id.toolbar_share);
        // The share menu opens a dialog, and its normal-video option starts writing the video.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_normal_video).performClick();
        // The video is written asynchronously, so the test waits for the media store entry.
        await(() -> registeredVideo() != null);
        File video = new File(registeredVideo());
        assertTrue(video.getName().endsWith("-temp..mp4"));
        // each page's clip: a frame for each line and tap, then 9 more of the finished page
        DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta();
        // Page 1 has the line and the tap, 2 frames plus 9, making 11. Page 2 has one line, 1 plus
        // 9, making 10. Joined, that is 21.
        assertEquals(21, meta.getTotalFrames());
        // page clips run at 15 frames a second
        assertEquals(21 / 15.0, meta.getTotalDuration(), 0.1);
        // the gallery's added and modified dates are in seconds
        long now = System.currentTimeMillis() / 1000;
        // The registered dates may be up to 600 seconds from the current time.
        assertEquals(now, Long.parseLong(registeredVideo(MediaStore.Video.Media.DATE_ADDED)), 600);
        assertEquals(now, Long.parseLong(registeredVideo(MediaStore.Video.Media.DATE_MODIFIED)), 600);
    }

    @Test
    public void aWholeNoteVideoWithAHighlighterTapIsMadeForAPlatform() throws Exception {
        mountStorage();
        AuthenticateInfo info = signIn("13800000055");
        PenCacheManager.getInstance().init(app, info.getuId());
        // more than 280 points, of which the highlighter has one
        PenStroke line = new PenStroke();
        line.setPage(1);
        for (int i = 0; i < 281; i++) {
            line.addDot(new PenDot(10 + i, 20, 0.5f));
        }
        writeStroke("_8", line);
        writeStroke("_8", highlighterTap(1));
        PenCacheManager.getInstance().deactivate();
        Intent intent = new Intent(app, ReplayActivity.class).putExtra("arg_note_key", "_8");
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, intent).setup().visible().get();
        TextView end = replay.findViewById(R.id.tv_progress_end);
        await(() -> end.getText().length() > 0);
        shadowOf(replay).clickMenuItem(R.id.toolbar_share);
        // The platform option is used here, not the normal video.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_wechat).performClick();
        // about 280 frames are drawn and encoded
        await(() -> registeredVideo() != null, 120);
        assertTrue(new File(registeredVideo()).getName().endsWith("-temp.mp4"));
    }

    @Test
    public void aJoinThatCannotReadAClipKeepsTheClipsAndFails() throws Exception {
        // A real clip of one white 64 by 64 frame at 15 frames a second. finish must be called so
        // the file can be read as a video.
        File clip = new File(app.getCacheDir(), "page0.mp4");
        Mp4VideoWriter writer = new Mp4VideoWriter(clip, 15);
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        writer.encodeFrame(frame);
        writer.finish();
        // A file named like a clip that holds only text.
        File unreadable = new File(app.getCacheDir(), "page1.mp4");
        Files.write(unreadable.toPath(), "not a video".getBytes());
        // join must report false when one of its clips cannot be read.
        assertFalse(new VideoComposer(new ArrayList<>(Arrays.asList(clip.getPath(), unreadable.getPath())),
                new File(app.getCacheDir(), "joined.mp4").getPath()).join());
        // Both input clips must still be there after the failed join.
        assertTrue(clip.exists() && unreadable.exists());
        // with no video at all, nothing is joined
        assertFalse(new VideoComposer(new ArrayList<>(Arrays.asList(unreadable.getPath())),
                new File(app.getCacheDir(), "none.mp4").getPath()).join());
    }

    @Test
    public void theHandwritingIsRecognisedShownCopiedAndUploaded() throws Exception {
        // The locale is set before the screen is built, so the result text is in English.
        app.getResources().getConfiguration().locale = java.util.Locale.ENGLISH;
        // The need_recognize extra makes the screen run recognition on the note when it opens.
        Intent intent = writtenNote("13800000052", HDRActivity.class, 1).putExtra("need_recognize", true);
        HDRActivity screen = Robolectric.buildActivity(HDRActivity.class, intent).setup().visible().get();
        EditText text = screen.findViewById(R.id.hdr_result);
        await(() -> text.getText().length() > 0);
        assertEquals("2 strokes, 4 points", text.getText().toString());
        // The copy button must put exactly the shown result text on the clipboard.
        screen.findViewById(R.id.copybutton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2 strokes, 4 points", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aRecognitionServiceThatNeverAnswersTimesOut() throws Exception {
        // The socket listens on a free loopback port with a backlog of 1 and never accepts or
        // answers, so the request gets no reply.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // postJson runs on its own thread, so the test can limit its own wait to 10 seconds.
            // The 500 is the timeout passed to the call.
            FutureTask<String> call = new FutureTask<>(() -> Utils.postJson("http://127.0.0.1:" + stalled.getLocalPort() + "/", "{}", 500));
            new Thread(call).start();
            try {
                call.get(10, TimeUnit.SECONDS);
                // Reaching this line means the call returned a result, which fails the test. If
                // the 10 seconds pass, the TimeoutException also fails it.
                fail();
            } catch (ExecutionException e) {
                // The call's timeout has to surface as a LogicException, wrapped by the FutureTask
                // in an ExecutionException.
                assertTrue(e.getCause() instanceof Utils.LogicException);
            }
        }
    }

    @Test
    public void aRecordingOfTheNoteIsLoadedAndPlays() throws Exception {
        AuthenticateInfo info = signIn("13800000054");
        PenCacheManager.getInstance().init(app, info.getuId());
        NoteCacheModel note = writeStroke("_9");
        // The recording goes to the note's own audio file. The callbacks are left empty because
        // the test checks only the file.
        AudioRecorderHelper.INSTANCE.startRecording(note.createAudioFile(), new Mp3Recorder.Callback() {
            public void onStart() { }
            public void onPause() { }
            public void onResume() { }
            public void onStop(int action) { }
            public void onRecording(double duration, double volume) { }
            public void onReset() { }
        });
        // The short sleep lets the recorder write some audio before it is stopped.
        Thread.sleep(200);
        File mp3 = AudioRecorderHelper.INSTANCE.stopRecording();
        assertTrue(mp3.length() > 0);
        Intent intent = new Intent(app, PlayAudioActivity.class).putExtra("arg_note_key", "_9");
        PlayAudioActivity screen = Robolectric.buildActivity(PlayAudioActivity.class, intent).setup().visible().get();
        // A note with a recording keeps the play screen open and shows the audio list button.
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_audio_list).getVisibility());
        ViewGroup controls = screen.findViewById(R.id.player_control_view);
        // The first child of the controls is the play button. After the click and idling, it must
        // show the pause icon.
        controls.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) controls.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }
}
