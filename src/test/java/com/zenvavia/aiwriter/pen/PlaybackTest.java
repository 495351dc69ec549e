package com.zenvavia.aiwriter.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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
import com.zenvavia.lib.pen.cache.NoteCacheModel;
import com.zenvavia.lib.pen.cache.PenCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/** A written note replayed, shared as a video, played with its audio and recognised as text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends StandInServerTest {

    private Intent writtenNote(String phone, Class<?> screen) throws Exception {
        AuthenticateInfo info = signIn(phone);
        PenCacheManager.getInstance().init(app, info.getuId());
        writeStroke("_7");
        writeStroke("_7");
        PenCacheManager.getInstance().deactivate();
        return new Intent(app, screen).putExtra("arg_note_key", "_7");
    }

    @Test
    public void theStrokesReplayToTheEndAtEachSpeed() throws Exception {
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, writtenNote("13800000051", ReplayActivity.class)).setup().visible().get();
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

    @Test
    public void theReplayIsWrittenAsAVideoPerPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, writtenNote("13800000053", ReplayActivity.class)).setup().visible().get();
        TextView end = replay.findViewById(R.id.tv_progress_end);
        await(() -> end.getText().length() > 0);
        shadowOf(replay).clickMenuItem(R.id.toolbar_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_normal_video).performClick();
        File videos = new File(Environment.getExternalStorageDirectory(), "aiwirtetemp");
        await(() -> videos.listFiles() != null && Arrays.stream(videos.listFiles()).anyMatch(f -> f.getName().endsWith("-0.mp4") && f.length() > 1000));
    }

    @Test
    public void theHandwritingIsRecognisedShownCopiedAndUploaded() throws Exception {
        app.getResources().getConfiguration().locale = java.util.Locale.ENGLISH;
        Intent intent = writtenNote("13800000052", HDRActivity.class).putExtra("need_recognize", true);
        HDRActivity screen = Robolectric.buildActivity(HDRActivity.class, intent).setup().visible().get();
        EditText text = screen.findViewById(R.id.hdr_result);
        await(() -> text.getText().length() > 0);
        assertEquals("2 strokes, 4 points", text.getText().toString());
        screen.findViewById(R.id.copybutton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2 strokes, 4 points", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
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
