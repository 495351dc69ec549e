/*
 * Drives PenScanner and PenManager through whole pen sessions under Robolectric. In the first test
 * a StandInPen advertises, is scanned and connected, then reports battery, strokes and offline
 * data, drops and is reconnected. In the second test the connection is refused. Before each test,
 * setUp wires two kinds of observer that append to lists: an RxBus subscriber for connect_state
 * and battery_achieved events, and PenManager's dot callback and PenListener for dots, offline
 * counts and progress. The assertions read those lists, so an entry's position is the order in
 * which its event was delivered.
 */
package com.zenvavia.lib.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.hwangjr.rxbus.RxBus;
import com.midera.tqlpencomm.PenUuids;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.zenvavia.lib.pen.callback.PenListener;
import com.zenvavia.lib.pen.constants.PenConnectState;
import com.zenvavia.lib.pen.model.BatteryLevelWrapper;
import com.zenvavia.lib.pen.model.DotUnit;
import com.zenvavia.lib.pen.model.PenInfo;
import com.zenvavia.stubs.pen.StandInPen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Finding, connecting and listening to a pen through PenScanner and PenManager, with the stand-in pen. */
@RunWith(RobolectricTestRunner.class)
public class PenConnectionTest {
    /**
     * Every connect_state event, in the order posted. Tests read the last entry or find a
     * transition with lastIndexOf.
     */
    private final List<PenConnectState> states = new ArrayList<>();
    private final List<Integer> batteries = new ArrayList<>();
    private final List<DotUnit> dots = new ArrayList<>();
    private final List<Integer> offlineCounts = new ArrayList<>();
    private final List<Integer> offlineProgress = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe(thread = EventThread.TRAMPOLINE, tags = {@Tag("connect_state")})
        public void onState(PenConnectState state) {
            states.add(state);
        }

        @Subscribe(thread = EventThread.TRAMPOLINE, tags = {@Tag("battery_achieved")})
        public void onBattery(BatteryLevelWrapper battery) {
            batteries.add(battery.getBatteryLevel());
        }
    };
    private PenManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The BLE system feature is declared on the shadow package manager before init, so any
        // feature check made from init onward sees it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // setUp calls init on this instance and replaces its dot callback and listener before
        // every test.
        manager = PenManager.getInstance();
        manager.init(app);
        RxBus.get().register(subscriber);
        manager.setDotCallback(dot -> dots.add(dot));
        manager.setPenListener(new PenListener() {
            @Override
            public void onOfflineDataCount(int count) {
                offlineCounts.add(count);
            }

            // Offline dots are ignored: the tests check only the count and the progress.
            @Override
            public void onOfflineDataReceive(DotUnit dot) {
            }

            @Override
            public void onOfflineDataReceiveProgress(int progress) {
                offlineProgress.add(progress);
            }
        });
    }

    @After
    public void tearDown() {
        // Unregisters so that a finished test's subscriber stops filling its lists.
        RxBus.get().unregister(subscriber);
    }

    /**
     * Runs the work already queued on the main looper, for results that are posted rather than
     * delivered on the spot.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pen must advertise before startScan. onPenFound has to fire during startScan itself,
     * because the list is checked right after stopScan with no idling, and exactly one pen is
     * expected.
     */
    private PenInfo scan(StandInPen pen) {
        List<PenInfo> found = new ArrayList<>();
        pen.advertise();
        assertTrue(PenScanner.getInstance().startScan(new PenScanner.ScanCallback() {
            @Override
            public void onPenFound(PenInfo p) {
                found.add(p);
            }

            @Override
            public void onScanTimeout() {
            }
        }, 10));
        PenScanner.getInstance().stopScan();
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void aScannedPenConnectsReportsAndReconnects() throws Exception {
        StandInPen pen = new StandInPen("T111", "AA:BB:CC:DD:EE:01");
        PenInfo found = scan(pen);
        assertEquals("AA:BB:CC:DD:EE:01", found.getMacAddress());
        // The name the scan reports ends with the MAC's last two octets: EE:01 gives AIWrite-EE01.
        assertEquals("AIWrite-EE01", found.getName());

        // connect returns true once the attempt starts, and acceptConnection on the pen completes
        // it.
        assertTrue(manager.connect(found.getName(), found.getMacAddress()));
        pen.acceptConnection();
        assertEquals(PenConnectState.CONNECTED, manager.getConnectState());
        assertEquals(PenConnectState.CONNECTED, states.get(states.size() - 1));
        assertEquals("AA:BB:CC:DD:EE:01", manager.getPenInfo().getMacAddress());
        assertEquals("AIWrite-EE01", manager.getPenInfo().getName());
        assertEquals("AA:BB:CC:DD:EE:01", manager.getLastConnectedAddress());

        // A level of 15 is posted as the first battery event, and isBatteryLow treats that level
        // as low.
        pen.sendBattery(15, false);
        assertEquals(Integer.valueOf(15), batteries.get(0));
        assertTrue(manager.isBatteryLow());

        // Strokes stop inside PenCommAgent's parser: its event names are blanked, so a dot with
        // force never passes the pen-down check and no DotUnit reaches the callback.
        pen.sendStroke(6, 3, new int[][]{{100, 120}, {104, 126}, {110, 131}});
        idle();
        assertTrue(dots.isEmpty());

        // Offline data: the count and the transfer's progress reach the screen's listener.
        pen.sendOfflineCount(5);
        idle();
        assertEquals(Integer.valueOf(5), offlineCounts.get(0));
        // a notification that is not whole packets holds nothing, and the transfer goes on
        BluetoothGattCharacteristic offline = pen.gatt().getService(PenUuids.SERVICE).getCharacteristic(PenUuids.OFFLINE_NOTIFY);
        offline.setValue(new byte[7]);
        // Delivers the 7-byte value straight to the GATT callback, the path a real notification
        // would take.
        shadowOf(pen.gatt()).getGattCallback().onCharacteristicChanged(pen.gatt(), offline);
        pen.sendOfflineStroke(6, 3, new int[][]{{100, 120}, {104, 126}});
        // Progress arrives asynchronously, so the loop polls up to 200 times at 10 ms, about 2 s,
        // idling the looper each round until 100 appears.
        for (int i = 0; i < 200 && !offlineProgress.contains(100); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Integer.valueOf(100), offlineProgress.get(offlineProgress.size() - 1));
        // Stopping the sync sends the pen its delete command, whose bytes are blanked: nothing is written.
        manager.stopDataSync();
        // A null latest-write shows that stopDataSync wrote no bytes to the pen.
        assertNull(shadowOf(pen.gatt()).getLatestWrittenBytes());

        // The pen drops: DISCONNECTED, then the last pen is found again and reconnected.
        pen.powerOff();
        // The reconnect must follow the drop directly: the state posted right after the last
        // DISCONNECTED has to be CONNECTING, with no call from the test.
        int dropped = states.lastIndexOf(PenConnectState.DISCONNECTED);
        assertTrue(dropped >= 0);
        assertEquals(PenConnectState.CONNECTING, states.get(dropped + 1));
        pen.acceptConnection();
        assertEquals(PenConnectState.CONNECTED, manager.getConnectState());
        manager.stopBleService();
    }

    @Test
    public void aRefusedConnectionPostsConnectFailed() {
        StandInPen pen = new StandInPen("T111", "AA:BB:CC:DD:EE:02");
        PenInfo found = scan(pen);
        manager.connect(found.getName(), found.getMacAddress());
        assertEquals(PenConnectState.CONNECTING, manager.getConnectState());
        pen.refuseConnection();
        // The failure is posted as CONNECT_FAILED on the bus, while getConnectState reports
        // DISCONNECTED afterwards.
        assertEquals(PenConnectState.CONNECT_FAILED, states.get(states.size() - 1));
        assertEquals(PenConnectState.DISCONNECTED, manager.getConnectState());
        // No battery level is sent in this test, so isBatteryLow stays false.
        assertFalse(manager.isBatteryLow());
    }
}
