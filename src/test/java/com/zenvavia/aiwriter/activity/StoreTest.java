/*
 * Robolectric tests of three screens, run on StandInServerTest, whose app, db, signIn and await
 * the tests use. The store grid gets a banner header and goods rows, and a tap on a row starts a
 * browser view intent. The debug screen's button empties the note table. On the pen test screen,
 * buttons switch the stroke view to the eraser and toggle the pen cache singleton. Each test
 * builds its activity through Robolectric, clicks views, then checks the database, the recorded
 * intent or singleton state.
 */
package com.zenvavia.aiwriter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.pen.activity.PenMainActivity;
import com.zenvavia.aiwriter.room.bean.NoteEntity;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.ui.view.StrokeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store tab, and the debug screen that empties the local notes. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends StandInServerTest {

    @Test
    public void theStoreListsTheGoodsByWeightUnderTheBannerAndATapOpensTheLink() throws Exception {
        signIn("13800000001");
        // The language preference is written before the activity is built, so the store starts
        // with "zh" and picks the list that the next assertions count.
        app.getSharedPreferences("app_language", 0).edit().putString("lauType", "zh").commit();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().visible().get();
        RecyclerView grid = store.findViewById(R.id.recyclerview);
        // The adapter is attached after the goods arrive, so the test polls for it instead of
        // reading it straight after setup.
        await(() -> grid.getAdapter() != null);
        // the banner header, then the three goods of the Chinese list
        assertEquals(4, grid.getAdapter().getItemCount());
        // The grid is measured and laid out by hand at 1080 by 4000 pixels, so the RecyclerView
        // creates the child rows that getChildAt reads below.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        // The banner header is 180 dp tall, compared in pixels: at a density of 2.0 it must be 360
        // pixels.
        assertEquals(Math.round(180 * app.getResources().getDisplayMetrics().density), grid.getChildAt(0).getHeight());
        ImageView picture = grid.getChildAt(1).findViewById(R.id.goods_image);
        // Waiting for the goods picture gives the row its loaded image before it is tapped.
        await(() -> picture.getDrawable() != null);
        grid.getChildAt(1).performClick();
        // The shadow records the started intent instead of launching it, so its action and address
        // can be checked.
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // the lightest goods come first
        assertEquals("http://127.0.0.1:18080/shop/refills.html", opened.getDataString());
    }

    @Test
    public void theDebugScreenDeletesEveryLocalNote() {
        // One note is stored first, so the count of zero shows that the button deleted it.
        db.noteDao().insert(new NoteEntity("a note"));
        TestApiActivity screen = Robolectric.buildActivity(TestApiActivity.class).setup().get();
        screen.findViewById(R.id.fab).performClick();
        assertEquals(0, db.noteDao().getNotes().size());
    }

    @Test
    public void thePenTestScreenCachesAndSwitchesToTheEraser() {
        PenMainActivity screen = Robolectric.buildActivity(PenMainActivity.class).setup().get();
        StrokeView strokes = screen.findViewById(R.id.stroke_view);
        // One click on the draw-type button is expected to leave the stroke view in eraser mode.
        screen.findViewById(R.id.btn_draw_type).performClick();
        assertEquals(StrokeView.EditMode.ERASER, strokes.getEditMode());
        // The cache button toggles the shared PenCacheManager: the first click makes it active and
        // the second makes it inactive again.
        screen.findViewById(R.id.btn_cache).performClick();
        assertTrue(PenCacheManager.getInstance().isActive());
        screen.findViewById(R.id.btn_cache).performClick();
        assertFalse(PenCacheManager.getInstance().isActive());
    }
}
