/*
 * Robolectric tests of the pen screens, driven by a StandInPen that advertises, accepts a
 * connection and reports its battery. The first test runs a scan on the connect screen and
 * connects to the found pen. A pen-down dot then opens the editor, and the status screen shows the
 * pen's address and battery. Another test checks that a name saved in the pen table replaces the
 * scanned name on every rescan. The last test feeds offline dots through the TqlPenConnection
 * singleton, saves them as a note, and checks the note list's tip for more offline data.
 */
package com.zenvavia.aiwriter.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.midera.tqlpencomm.Dot;
import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.activity.EditNoteActivity;
import com.zenvavia.aiwriter.activity.NoteListActivity;
import com.zenvavia.aiwriter.activity.OfflineDataActivity;
import com.zenvavia.aiwriter.model.jbean.AuthenticateInfo;
import com.zenvavia.aiwriter.pen.activity.ConnectPenActivity;
import com.zenvavia.aiwriter.pen.activity.PenStatusActivity;
import com.zenvavia.aiwriter.room.bean.PenEntity;
import com.zenvavia.lib.pen.PenManager;
import com.zenvavia.lib.pen.cache.PenCacheManager;
import com.zenvavia.lib.pen.connection.TqlPenConnection;
import com.zenvavia.stubs.pen.StandInPen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Finding and connecting a pen, its status, and the strokes it stored offline. */
@RunWith(RobolectricTestRunner.class)
public class PenScreensTest extends StandInServerTest {

    /**
     * Runs before every test. It gives the phone Bluetooth LE, grants the location and storage
     * permissions and turns on the GPS provider, so the scan setup is the same in every test.
     */
    @Before
    public void phoneWithBluetoothAndLocation() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void aScannedPenConnectsAndItsFirstStrokeOpensTheEditor() throws Exception {
        // The pen is given the model "T111" and an address, and is not found by a scan until
        // advertise is called.
        StandInPen pen = new StandInPen("T111", "AA:BB:CC:DD:EE:61");
        ConnectPenActivity connect = Robolectric.buildActivity(ConnectPenActivity.class).setup().visible().get();
        connect.findViewById(R.id.btn_next).performClick();
        // Idling the main looper runs the work that the next-button click posted, before the pen
        // starts advertising.
        shadowOf(Looper.getMainLooper()).idle();
        // the pen is switched on while the list shows, and found by searching again
        pen.advertise();
        connect.findViewById(R.id.btn_rescan).performClick();
        RecyclerView pens = connect.findViewById(R.id.pen_list);
        // The scan delivers results asynchronously, so the test waits for exactly one row.
        await(() -> pens.getAdapter().getItemCount() == 1);
        pens.measure(0, 0);
        pens.layout(0, 0, 1080, 2000);
        // With no saved name, the row shows "AIWrite-" and the last two bytes of the address:
        // "AA:BB:CC:DD:EE:61" gives "AIWrite-EE61".
        assertEquals("AIWrite-EE61", ((TextView) pens.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        pens.getChildAt(0).performClick();
        // The click asks for a connection and acceptConnection completes it; idling then delivers
        // the connection callbacks to the screen.
        pen.acceptConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(connect.getString(R.string.label_connect_pen_hint_3), ((TextView) connect.findViewById(R.id.tv_hint)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:61", ((TextView) connect.findViewById(R.id.tv_mac_address)).getText().toString());

        // A pen-down dot at (20, 30) is passed straight to the connection singleton, as if the pen
        // had written. The connect screen must then open the editor and finish itself.
        TqlPenConnection.Companion.getInstance().onReceiveDot(penDot(20, 30, Dot.DotType.PEN_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditNoteActivity.class.getName(), nextScreen(connect));
        assertTrue(connect.isFinishing());

        // The battery is sent before the status screen exists, so the screen must read the
        // connected state when it is created.
        pen.sendBattery(80, false);
        PenStatusActivity status = Robolectric.buildActivity(PenStatusActivity.class).setup().get();
        assertEquals(View.VISIBLE, status.findViewById(R.id.ll_pen_isconnect).getVisibility());
        assertEquals("AA:BB:CC:DD:EE:61", ((TextView) status.findViewById(R.id.tv_mac_address)).getText().toString());
        // A later report of 75 has to reach the already open screen once the looper idles, and
        // shows as "75%".
        pen.sendBattery(75, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("75%", ((TextView) status.findViewById(R.id.tv_battery_level)).getText().toString());
    }

    @Test
    public void aPenRenamedOnThePhoneKeepsItsNameInEveryScan() throws Exception {
        // A saved pen whose address matches the scanned one, named "Desk pen", which the list must
        // show instead of "AIWrite-EE63".
        PenEntity saved = new PenEntity();
        saved.setPenId("AA:BB:CC:DD:EE:63");
        saved.setName("Desk pen");
        saved.setMacAddress("AA:BB:CC:DD:EE:63");
        db.penDao().insert(saved);
        StandInPen pen = new StandInPen("T111", "AA:BB:CC:DD:EE:63");
        ConnectPenActivity connect = Robolectric.buildActivity(ConnectPenActivity.class).setup().visible().get();
        connect.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pen.advertise();
        RecyclerView pens = connect.findViewById(R.id.pen_list);
        // Two rescans, because the stored name must still be shown after the list is rebuilt, not
        // only on the first scan.
        for (int scan = 0; scan < 2; scan++) {
            connect.findViewById(R.id.btn_rescan).performClick();
            await(() -> pens.getAdapter().getItemCount() == 1);
            pens.measure(0, 0);
            pens.layout(0, 0, 1080, 2000);
            assertEquals("Desk pen", ((TextView) pens.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        }
    }

    @Test
    public void thePensOfflineStrokesAreShownAndSavedAsANewNote() throws Exception {
        // The user id from signIn sets up the pen cache for that user before any offline strokes
        // arrive.
        AuthenticateInfo info = signIn("13800000062");
        PenCacheManager.getInstance().init(app, info.getuId());
        StandInPen pen = new StandInPen("T111", "AA:BB:CC:DD:EE:62");
        pen.advertise();
        // The connection goes through PenManager directly, which skips the connect screen.
        PenManager.getInstance().connect("T111", "AA:BB:CC:DD:EE:62");
        pen.acceptConnection();
        // The note list is set up and then paused, so it stays behind the offline screen and is
        // resumed later in the test.
        ActivityController<NoteListActivity> list = Robolectric.buildActivity(NoteListActivity.class).setup().visible().pause();
        ActivityController<OfflineDataActivity> screen = Robolectric.buildActivity(OfflineDataActivity.class).setup().visible();
        OfflineDataActivity offline = screen.get();
        TqlPenConnection connection = TqlPenConnection.Companion.getInstance();
        // Down, move and up dots make one offline stroke of three points. Ending the transfer with
        // true lets the create button become enabled.
        connection.onReceiveOfflineDot(penDot(20, 30, Dot.DotType.PEN_DOWN));
        connection.onReceiveOfflineDot(penDot(24, 36, Dot.DotType.PEN_MOVE));
        connection.onReceiveOfflineDot(penDot(28, 40, Dot.DotType.PEN_UP));
        connection.onOfflineTransferEnd(true);
        await(() -> offline.findViewById(R.id.btn_create_new).isEnabled());
        offline.findViewById(R.id.btn_create_new).performClick();
        // Saving finishes the offline screen, so the test waits for that before it counts the
        // notes.
        await(offline::isFinishing);
        assertEquals(1, db.noteDao().getNotes().size());
        // The same note must also be on the server, read back through the API with the current
        // session.
        assertEquals(1, api.getNoteList(session()).blockingFirst().getResult().getList().size());

        // back on the list, which still hears the pen: it holds more notes
        list.resume();
        // The offline screen is destroyed after the list resumes, so only the list is left to
        // react to the count of 2.
        screen.pause().stop().destroy();
        connection.onReceiveOfflineDataCount(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.offline_data_tip_layout).getVisibility());
    }
}
