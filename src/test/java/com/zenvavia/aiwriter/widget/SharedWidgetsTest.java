/*
 * Checks the app's custom widgets on their own, with no server: the verification-code input, the
 * label group, the eraser and palette pickers, the common dialog, the top-crop thumbnail
 * transformation and the pull-to-refresh layout. Widgets are built on the application context.
 * Those that need sizes are measured and laid out through the layout helper before they are
 * touched. Gestures are fed to onTouchEvent as built MotionEvents. Dialogs need an activity's
 * fragment manager and an idle main looper before their views can be found.
 */
package com.zenvavia.aiwriter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.adapter.TopCropTransformation;
import com.zenvavia.aiwriter.widget.smartrefresh.SmartRefreshLayout;
import com.zenvavia.lib.pen.constants.PaletteColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screens rest on, through the widgets as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs force the given size, so children get real positions and a RecyclerView binds
     * its items during this pass.
     */
    private static void layout(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    @Test
    public void theVerifyCodeViewReportsCompletionAtTheLastDigit() {
        VerifyCodeView view = new VerifyCodeView(context);
        List<String> events = new ArrayList<>();
        view.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                events.add("complete " + view.getEditContent());
            }

            @Override
            public void inputChanged() {
                events.add("changed");
            }

            @Override
            public void inputFinished() {
                events.add("finished");
            }
        });
        // The second child is the EditText that receives the typed digits.
        EditText input = (EditText) view.getChildAt(1);
        input.setText("12345");
        // Five digits fire only a change, with no completion.
        assertEquals(Arrays.asList("changed"), events);
        input.append("6");
        // The sixth digit fires a change, then completion with all six digits, then finished, in
        // that order.
        assertEquals(Arrays.asList("changed", "changed", "complete 123456", "finished"), events);
    }

    @Test
    public void labelsKeepTheSelectionLimitAndReturnTheSelectedLabels() {
        LabelsView view = new LabelsView(context);
        List<String> labels = Arrays.asList("a", "b", "c", "d");
        List<String> clicks = new ArrayList<>();
        // The provider maps each datum to the text shown for it, so "a" shows as "A" while the
        // selected data stay lower-case.
        view.setLabels(true, labels, (label, position, data) -> data.toUpperCase());
        view.setOnLabelClickListener((label, data, position, isSelect) -> clicks.add(data + ":" + isSelect));
        // All four labels are clicked, but the group keeps at most three selected.
        for (int i = 0; i < 4; i++) {
            view.getChildAt(i).performClick();
        }
        assertEquals(Arrays.asList("a", "b", "c"), view.getSelectLabelDatas());
        assertEquals("A", ((TextView) view.getChildAt(0)).getText().toString());
        // the fourth label asked to be selected, and was not
        assertEquals("d:true", clicks.get(3));
        assertFalse(view.getChildAt(3).isSelected());
        view.getChildAt(1).performClick();
        // Unselecting b frees a slot, and the remaining data keep their selection order.
        assertEquals(Arrays.asList("a", "c"), view.getSelectLabelDatas());

        // setSelects replaces the selection by position, and the data come back in the order
        // given, 3 and then 0.
        view.setSelects(Arrays.asList(3, 0));
        assertEquals(Arrays.asList("d", "a"), view.getSelectLabelDatas());

        List<String> typed = new ArrayList<>();
        view.setGetEtLabelListener(typed::add);
        // The fifth child, after the four labels, is the input for a new label.
        EditText add = (EditText) view.getChildAt(4);
        add.setText(" new ");
        add.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // On the done action the typed text reaches the listener with its spaces trimmed.
        assertEquals(Arrays.asList("new"), typed);
    }

    @Test
    public void theEraserAndPalettePickersReportThePick() {
        EraserPicker eraser = new EraserPicker(context);
        List<Float> radii = new ArrayList<>();
        eraser.setOnEraserPicked(r -> {
            radii.add(r);
            return kotlin.Unit.INSTANCE;
        });
        // The eraser starts at radius 12, and its third option reports 18.
        assertEquals(12f, eraser.getSelectEraserRadius(), 0f);
        eraser.getChildAt(2).performClick();
        assertEquals(Arrays.asList(18f), radii);

        PaletteView palette = new PaletteView(context, 0);
        List<PaletteColor> picked = new ArrayList<>();
        palette.setOnColorPicked(c -> {
            picked.add(c);
            return kotlin.Unit.INSTANCE;
        });
        // The palette is a RecyclerView, so it must be laid out before a holder exists at position
        // 5.
        layout(palette, 800, 200);
        RecyclerView.ViewHolder holder = palette.findViewHolderForAdapterPosition(5);
        holder.itemView.performClick();
        // Position 5 gives COLOR_5, which is both reported and kept as the selection.
        assertEquals(Arrays.asList(PaletteColor.COLOR_5), picked);
        assertEquals(PaletteColor.COLOR_5, palette.getSelectedColor());
    }

    @Test
    public void theCommonDialogRunsTheLeftAndRightActions() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Integer> pressed = new ArrayList<>();
        CommDialog dialog = new CommDialog.Builder()
                .setTitle("Delete")
                .setMessage("Delete this note?")
                .setLeftButton("Cancel", (d, which) -> pressed.add(which))
                .setRightButton("Delete", (d, which) -> pressed.add(which))
                .build();
        dialog.show(activity.getSupportFragmentManager());
        // Showing commits a fragment transaction, so the looper is idled before the dialog's views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete this note?", ((TextView) dialog.findViewById(R.id.comm_dialog_message)).getText().toString());
        dialog.findViewById(R.id.comm_dialog_left_btn).performClick();
        dialog.findViewById(R.id.comm_dialog_right_btn).performClick();
        // The left button reports BUTTON_NEGATIVE and the right one BUTTON_POSITIVE, in click
        // order.
        assertEquals(Arrays.asList(android.content.DialogInterface.BUTTON_NEGATIVE,
                android.content.DialogInterface.BUTTON_POSITIVE), pressed);
    }

    @Test
    public void aCommonDialogMadeAgainWithoutItsBuilderCloses() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        new CommDialog.Builder().setMessage("Delete this note?").setRightButton("Delete", null).build()
                .show(host.get().getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        // Right after showing, the dialog is found under the tag CommDialog.
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("CommDialog"));
        // turning the phone makes the screen, and the dialog, again
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog rebuilt after recreation has none of its builder's settings and closes, so no
        // fragment with that tag remains.
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("CommDialog"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWideThumbnailIsCroppedToFillItsPlace() {
        // The native graphics mode lets pixels be drawn and read back; this 200 by 50 blue bitmap
        // is wider than the 100 by 100 target.
        Bitmap wide = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Resource<Bitmap> resource = BitmapResource.obtain(wide, Glide.get(context).getBitmapPool());
        Bitmap cropped = new TopCropTransformation().transform(context, resource, 100, 100).get();
        // To fill 100 by 100 the 200 by 50 image scales by 2 to 400 by 100, so after cropping even
        // row 95 near the bottom is blue, with no empty band.
        assertEquals(Color.BLUE, cropped.getPixel(50, 95));
    }

    private static MotionEvent touch(int action, float y) {
        // Every event has down time 0 and x 100, so only the action and y differ between touches.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
    }

    @Test
    public void pullingTheListDownRefreshesItUntilFinished() {
        // Distances are scaled by the density rounded to whole pixels per dp, so each pull is the
        // same length in dp on any screen.
        int dp = Math.round(context.getResources().getDisplayMetrics().density);
        SmartRefreshLayout refresh = new SmartRefreshLayout(context);
        FrameLayout list = new FrameLayout(context);
        refresh.addView(list);
        layout(refresh, 400 * dp, 800 * dp);
        int[] refreshed = {0};
        refresh.setOnRefreshListener(() -> {
            refreshed[0]++;
            return kotlin.Unit.INSTANCE;
        });
        refresh.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100 * dp));
        // A 300 dp pull passes the refresh threshold, and the release fires the listener once.
        refresh.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 400 * dp));
        refresh.onTouchEvent(touch(MotionEvent.ACTION_UP, 400 * dp));
        assertEquals(1, refreshed[0]);
        // Laying out again applies the offset, so while refreshing the content stays pushed down.
        layout(refresh, 400 * dp, 800 * dp);
        assertTrue(list.getTop() > 0);
        refresh.finishRefresh();
        // finishRefresh brings the content back to the top on the next layout.
        layout(refresh, 400 * dp, 800 * dp);
        assertEquals(0, list.getTop());

        // a short pull does not refresh
        refresh.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100 * dp));
        // A 20 dp pull stays below the threshold, so the refresh count stays at one.
        refresh.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120 * dp));
        refresh.onTouchEvent(touch(MotionEvent.ACTION_UP, 120 * dp));
        assertEquals(1, refreshed[0]);
    }
}
