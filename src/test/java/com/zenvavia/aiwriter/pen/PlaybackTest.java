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
import com.zenvavia.lib.pen.cache.PenCacheManager;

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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** A written note replayed, shared as a video, played with its audio and recognised as text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends StandInServerTest {

    /** A note of two strokes, the first on page 1 and the second on the given page. */
    private Intent writtenNote(String phone, Class<?> screen, int secondPage) throws Exception {
        AuthenticateInfo info = signIn(phone);
        PenCacheManager.getInstance().init(app, info.getuId());
        writeStroke("_7");
        writeStroke("_7", secondPage);
        PenCacheManager.getInstance().deactivate();
        return new Intent(app, screen).putExtra("arg_note_key", "_7");
    }

    @Test
    public void theStrokesReplayToTheEndAtEachSpeed() throws Exception {
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, writtenNote("13800000051", ReplayActivity.class, 1)).setup().visible().get();
        TextView end = replay.findViewById(R.id.tv_progress_end);
        await(() -> end.getText().length() > 0);
        TextView speed = replay.findViewById(R.id.tv_speed);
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

    /** The path of the video that the share registered in the media store, or null. */
    private String registeredVideo() {
        try (Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            return rows != null && rows.moveToFirst() ? rows.getString(0) : null;
        }
    }

    @Test
    public void theReplayIsWrittenAsAVideoPerPageJoinedAndRegistered() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, writtenNote("13800000053", ReplayActivity.class, 2)).setup().visible().get();
        TextView end = replay.findViewById(R.id.tv_progress_end);
        await(() -> end.getText().length() > 0);
        shadowOf(replay).clickMenuItem(R.id.toolbar_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_normal_video).performClick();
        await(() -> registeredVideo() != null);
        File video = new File(registeredVideo());
        assertTrue(video.getName().endsWith("-temp..mp4"));
        // each page's clip: a frame for its one line, then 9 more of the finished page
        assertEquals(20, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalFrames());
    }

    @Test
    public void theHandwritingIsRecognisedShownCopiedAndUploaded() throws Exception {
        app.getResources().getConfiguration().locale = java.util.Locale.ENGLISH;
        Intent intent = writtenNote("13800000052", HDRActivity.class, 1).putExtra("need_recognize", true);
        HDRActivity screen = Robolectric.buildActivity(HDRActivity.class, intent).setup().visible().get();
        EditText text = screen.findViewById(R.id.hdr_result);
        await(() -> text.getText().length() > 0);
        assertEquals("2 strokes, 4 points", text.getText().toString());
        screen.findViewById(R.id.copybutton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2 strokes, 4 points", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aRecognitionServiceThatNeverAnswersTimesOut() throws Exception {
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<String> call = new FutureTask<>(() -> Utils.postJson("http://127.0.0.1:" + stalled.getLocalPort() + "/", "{}", 500));
            new Thread(call).start();
            try {
                call.get(10, TimeUnit.SECONDS);
                fail();
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof Utils.LogicException);
            }
        }
    }

    @Test
    public void aRecordingOfTheNoteIsLoadedAndPlays() throws Exception {
        AuthenticateInfo info = signIn("13800000054");
        PenCacheManager.getInstance().init(app, info.getuId());
        NoteCacheModel note = writeStroke("_9");
        AudioRecorderHelper.INSTANCE.startRecording(note.createAudioFile(), new Mp3Recorder.Callback() {
            public void onStart() { }
            public void onPause() { }
            public void onResume() { }
            public void onStop(int action) { }
            public void onRecording(double duration, double volume) { }
            public void onReset() { }
        });
        Thread.sleep(200);
        File mp3 = AudioRecorderHelper.INSTANCE.stopRecording();
        assertTrue(mp3.length() > 0);
        Intent intent = new Intent(app, PlayAudioActivity.class).putExtra("arg_note_key", "_9");
        PlayAudioActivity screen = Robolectric.buildActivity(PlayAudioActivity.class, intent).setup().visible().get();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_audio_list).getVisibility());
        ViewGroup controls = screen.findViewById(R.id.player_control_view);
        controls.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageView) controls.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }
}
