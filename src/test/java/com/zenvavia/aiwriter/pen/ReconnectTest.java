/*
 * Robolectric test of reconnecting the pen saved as last connected, while a plain activity is in
 * the foreground. A toolbar action provider is registered on RxBus so it can follow the connection
 * state. The test checks the provider's icon for a connection and for low battery, the click
 * through to the pen status screen, the connected toast and the stored pen name. It then
 * backgrounds the activity, powers the pen off, and checks the disconnect toast.
 */
package com.zenvavia.aiwriter.pen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.zenvavia.aiwriter.R;
import com.zenvavia.aiwriter.StandInServerTest;
import com.zenvavia.aiwriter.menu.MenuConnectActionProvider;
import com.zenvavia.aiwriter.pen.activity.PenStatusActivity;
import com.hwangjr.rxbus.RxBus;
import com.zenvavia.aiwriter.room.bean.PenEntity;
import com.zenvavia.lib.pen.PenManager;
import com.zenvavia.lib.pen.constants.PenConnectState;
import com.zenvavia.stubs.pen.StandInPen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app coming to the foreground reconnects the last pen; the toolbar indicator and toasts follow it. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends StandInServerTest {

    @Test
    public void theLastPenReconnectsInTheForegroundUnderItsStoredNameAndItsDropIsToasted() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StandInPen pen = new StandInPen("T111", "AA:BB:CC:DD:EE:63");
        // Saving the address as last connected tells PenManager which pen to reconnect when the
        // app comes to the foreground.
        PenManager.getInstance().saveLastConnectedAddress("AA:BB:CC:DD:EE:63");
        PenEntity named = new PenEntity();
        named.setPenId("AA:BB:CC:DD:EE:63");
        named.setMacAddress("AA:BB:CC:DD:EE:63");
        named.setName("Desk pen");
        db.penDao().insert(named);
        pen.advertise();
        // A plain activity, set up, stands for the app being in the foreground when the pen
        // accepts the connection.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // The provider is built with the app theme around the activity and registered on RxBus, so
        // it receives the connection and battery events.
        MenuConnectActionProvider indicator = new MenuConnectActionProvider(new ContextThemeWrapper(screen.get(), R.style.AppTheme));
        RxBus.get().register(indicator);
        ImageView icon = (ImageView) indicator.onCreateActionView();
        pen.acceptConnection();
        shadowOf(Looper.getMainLooper()).idle();
        // After the connection completes and the looper idles, the icon shows the connected image.
        assertEquals(R.mipmap.ic_pen_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A battery report of 10 switches the icon to the low-battery image.
        pen.sendBattery(10, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.ic_pen_connected_low_battery, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(PenStatusActivity.class.getName(), nextScreen(screen.get()));
        assertEquals(PenConnectState.CONNECTED, PenManager.getInstance().getConnectState());
        assertEquals(app.getString(R.string.label_pen_status_connected), ShadowToast.getTextOfLatestToast());
        // The connected pen takes the name saved in the pen table, not a name made from its
        // address.
        assertEquals("Desk pen", PenManager.getInstance().getPenInfo().getName());

        // The activity is paused and stopped before the pen goes off, so the disconnect toast is
        // shown while the app is in the background.
        screen.pause().stop();
        pen.powerOff();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_pen_disconnected), ShadowToast.getTextOfLatestToast());
    }
}
