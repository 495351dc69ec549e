/*
 * Exercises the note cache under Robolectric with native graphics. PenDotCacheHelper turns
 * pen-down, move and up dots into PenStroke objects, and NoteCacheModel queues those strokes and
 * flushes them to a per-note file, one line per stroke. PenCacheManager opens, deactivates, copies
 * and removes notes, BitmapCropSaver crops thumbnails, and StrokeView draws live dots and cached
 * strokes onto per-page bitmaps. setUp inits the manager for user u1, fixes the action and colour,
 * and collects each finished stroke into a list that tests then feed to notes. Disk and redraw
 * work completes asynchronously, so tests poll through await until a flag or a file state appears.
 */
package com.zenvavia.lib.pen.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.midera.tqlpencomm.Dot;
import com.zenvavia.lib.pen.bitmap.BitmapCropSaver;
import com.zenvavia.lib.pen.constants.PaletteColor;
import com.zenvavia.lib.pen.model.DotUnit;
import com.zenvavia.lib.pen.model.PenStroke;
import com.zenvavia.lib.pen.ui.view.StrokePageView;
import com.zenvavia.lib.pen.ui.view.StrokeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Strokes built from dots, kept per note on disk, undone, cleared, and drawn on the pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenCacheTest {
    private Context context;
    /**
     * One entry per finished stroke, appended by the listener set in setUp.
     */
    private final List<PenStroke> strokes = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PenCacheManager.getInstance().init(context, "u1");
        PenDotCacheHelper.INSTANCE.setAction(PenStroke.ACTION_STROKE);
        PenDotCacheHelper.INSTANCE.setColor(PaletteColor.COLOR_2);
        // The listener is a Kotlin function type, so the lambda must return kotlin.Unit.
        PenDotCacheHelper.INSTANCE.setOnStrokeListener(stroke -> {
            strokes.add(stroke);
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Every dot gets force 0.5 on book 6, page 2, so all strokes in these tests land on a single
     * page.
     */
    private static DotUnit dot(Dot.DotType type, int x, int y) {
        DotUnit d = new DotUnit();
        d.setType(type);
        d.setX(x);
        d.setY(y);
        d.setForce(0.5f);
        d.setPageId(2);
        d.setBookId(6);
        return d;
    }

    /**
     * Produces one stroke of three points: (x0, y0), (x0+100, y0+50), (x0+200, y0+80). The PEN_UP
     * at (-1, -1) closes the stroke but is not one of its points.
     */
    private void write(int x0, int y0) {
        PenDotCacheHelper.INSTANCE.onDot(dot(Dot.DotType.PEN_DOWN, x0, y0));
        PenDotCacheHelper.INSTANCE.onDot(dot(Dot.DotType.PEN_MOVE, x0 + 100, y0 + 50));
        PenDotCacheHelper.INSTANCE.onDot(dot(Dot.DotType.PEN_MOVE, x0 + 200, y0 + 80));
        PenDotCacheHelper.INSTANCE.onDot(dot(Dot.DotType.PEN_UP, -1, -1));
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round, then fails the
     * test if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Blocks until flushStrokes reports that its queued strokes have been written.
     */
    private void flush(NoteCacheModel note) throws InterruptedException {
        AtomicBoolean flushed = new AtomicBoolean();
        note.flushStrokes(() -> {
            flushed.set(true);
            return kotlin.Unit.INSTANCE;
        });
        await(flushed::get);
    }

    @Test
    public void dotsBecomeOneStrokeWithActionAndColour() {
        write(100, 200);
        assertEquals(1, strokes.size());
        PenStroke stroke = strokes.get(0);
        assertEquals(PenStroke.ACTION_STROKE, stroke.getAction());
        assertEquals(PaletteColor.COLOR_2.getId(), stroke.getColor());
        assertEquals(2, stroke.getPage());
        assertEquals(3, stroke.getList().size());
        // The third point of write(100, 200) is at 100 + 200 = 300.
        assertEquals(300, stroke.getList().get(2).getX());
    }

    @Test
    public void aNoteKeepsItsStrokesOnDiskAndUndoesAndClearsThem() throws Exception {
        NoteCacheModel note = PenCacheManager.getInstance().activateNote("n1", null);
        write(100, 200);
        write(300, 500);
        strokes.forEach(note::addStroke);
        flush(note);
        // Two strokes give two lines, one per stroke.
        assertEquals(2, Files.readAllLines(note.getCacheFile().toPath()).size());

        // a new model of the same note reads the same strokes back
        NoteCacheModel again = new NoteCacheModel("u1", "n1", context.getExternalFilesDir(null).getAbsolutePath());
        List<PenStroke> back = again.readStrokes();
        assertEquals(2, back.size());
        // Strokes are compared through toString, since the read-back objects are new instances.
        assertEquals(strokes.get(1).toString(), back.get(1).toString());

        // undo of a stroke already on disk removes its line
        note.undoLastStroke();
        assertEquals(1, note.readStrokes().size());
        assertEquals(strokes.get(0).toString(), note.readStrokes().get(0).toString());
        // undo of a queued stroke drops it before it is written
        note.addStroke(strokes.get(1));
        // The stroke is still queued, so undo removes it from the queue and the following flush
        // writes nothing.
        note.undoLastStroke();
        flush(note);
        assertEquals(1, note.readStrokes().size());

        note.deleteAll();
        assertTrue(note.readStrokes().isEmpty());
        // deleteAll removes the thumbnail as well as the strokes.
        assertFalse(note.getThumbnailFile().exists());
    }

    @Test
    public void theThumbnailIsCroppedToTheWrittenArea() throws Exception {
        // The bitmap starts transparent. The black block spans x 20 to 39 and y 50 to 59, which is
        // 20 by 10 pixels.
        Bitmap page = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        for (int x = 20; x <= 39; x++) {
            for (int y = 50; y <= 59; y++) {
                page.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(context.getCacheDir(), "thumb.png");
        BitmapCropSaver.INSTANCE.saveCroppedPng(page, file);
        Bitmap thumb = BitmapFactory.decodeFile(file.getPath());
        assertEquals(20, thumb.getWidth());
        assertEquals(10, thumb.getHeight());
        // Pixel (19, 9) of the thumbnail is the block's corner at (39, 59), so the crop keeps the
        // block edge to edge.
        assertEquals(Color.BLACK, thumb.getPixel(19, 9));
    }

    @Test
    public void theManagerOpensCopiesAndRemovesNotes() throws Exception {
        PenCacheManager manager = PenCacheManager.getInstance();
        NoteCacheModel note = manager.activateNote("_1", null);
        assertTrue(manager.isActive());
        assertEquals(note, manager.getCurrentNote());
        write(100, 200);
        note.addStroke(strokes.get(0));
        manager.deactivate();
        assertFalse(manager.isActive());
        // deactivate writes the queued stroke asynchronously, so the test waits for the file to
        // become non-empty before copying.
        await(() -> note.getCacheFile().length() > 0);

        AtomicBoolean copied = new AtomicBoolean();
        manager.copyNote("_1", "900", ok -> {
            copied.set(ok);
            return kotlin.Unit.INSTANCE;
        });
        await(copied::get);
        // After the copy the old folder is gone, so copyNote moves the note rather than
        // duplicating it.
        assertFalse(manager.getNoteFolder("_1").exists());
        NoteCacheModel moved = manager.openNote("900", null);
        assertEquals(1, moved.readStrokes().size());
        // Only the note-id segment of the file name changes: _1 becomes 900.
        assertEquals("u1-900-0-2-6.png", manager.convertFileName("u1-_1-0-2-6.png", "_1", "900"));

        manager.removeNote("900", true);
        assertFalse(manager.getNoteFolder("900").exists());
    }

    /**
     * Measures and lays the view out at 500 by 707 pixels, so the page maps paper to pixels at the
     * same scale in every test.
     */
    private StrokeView laidOutStrokeView() {
        StrokeView view = new StrokeView(context, Robolectric.buildAttributeSet().build());
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(707, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 707);
        return view;
    }

    @Test
    public void theStrokeViewDrawsDotsWhereTheStrokeRunsAndLoadsACachedNote() throws Exception {
        StrokeView view = laidOutStrokeView();
        view.addDot(dot(Dot.DotType.PEN_DOWN, 200, 400));
        view.addDot(dot(Dot.DotType.PEN_MOVE, 400, 400));
        view.addDot(dot(Dot.DotType.PEN_MOVE, 600, 400));
        // Pages are keyed as book times 10000 plus page: 6 * 10000 + 2 = 60002.
        StrokePageView page = view.getPageMap().get(6 * 10000 + 2);
        assertNotNull(page);
        Bitmap drawn = page.snapshot();
        // paper (400, 400) is pixel (200, 200) on a 500 px wide page
        assertNotEquals(0, drawn.getPixel(200, 200));
        // Pixel (200, 300) is paper y 600, well below the stroke line at y 400.
        assertEquals(0, drawn.getPixel(200, 300));

        // a cached note is redrawn from its stroke lines
        NoteCacheModel note = PenCacheManager.getInstance().activateNote("n2", null);
        write(100, 200);
        note.addStroke(strokes.get(0));
        flush(note);
        StrokeView reader = laidOutStrokeView();
        reader.loadCacheWithCallback("n2", null);
        AtomicBoolean done = new AtomicBoolean();
        // Waits until resetCache reports that the note loaded above has been redrawn.
        reader.resetCache(() -> {
            done.set(true);
            return kotlin.Unit.INSTANCE;
        });
        await(done::get);
        Bitmap loaded = reader.getPageMap().get(6 * 10000 + 2).snapshot();
        // the stroke runs from paper (100, 200) to (300, 280): pixels (50, 100) to (150, 140)
        assertTrue(inked(loaded, 50, 95, 150, 145));
        // This box starts past the stroke's end at x 150, so it must stay blank.
        assertFalse(inked(loaded, 200, 300, 400, 400));
    }

    /**
     * Scans the half-open box, excluding right and bottom, and stops at the first non-zero pixel.
     */
    private static boolean inked(Bitmap b, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (b.getPixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
