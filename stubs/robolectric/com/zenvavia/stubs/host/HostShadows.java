/*
 * Stand-in: parts of the Android host that Robolectric 4.18.1 leaves out. Registered for every run in
 * src/test/resources/robolectric.properties (shadows=...).
 * - TabHost, TabHost.TabSpec and TabActivity run the platform's own code (Robolectric's shadows of them
 *   only record the tab specs, so no tab shows).
 * - LocalActivityManager builds a tab's activity with Robolectric (created, started, resumed, in no
 *   window of its own) and hands its window to the tab host.
 * - A service that the manifest runs in a process of its own is made when the app starts, and its own
 *   binder is handed to the connection that binds it (Robolectric hands over a null binder).
 */
package com.zenvavia.stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

public class HostShadows {

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivityManagerShadow {
        private final Map<String, Activity> activities = new HashMap<>();

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity activity = activities.get(id);
            if (activity == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
                activities.put(id, activity);
            }
            return activity.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return activities.get(id);
        }
    }

    @Implements(Application.class)
    public static class ApplicationShadow extends ShadowApplication {
        private static final Map<ComponentName, IBinder> binders = new HashMap<>();
        @RealObject
        private Application application;

        /**
         * A service in a process of its own runs from that process's start, after the app's onCreate
         * there: it is made once, as the library's singletons are, and its binder handed to each bind.
         */
        @Implementation
        protected void onCreate() {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
                try {
                    for (ServiceInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES).services) {
                        ComponentName component = new ComponentName(info.packageName, info.name);
                        if (!info.processName.equals(application.getPackageName()) && !binders.containsKey(component)) {
                            Service service = Robolectric.setupService(Class.forName(info.name).asSubclass(Service.class));
                            binders.put(component, service.onBind(new Intent().setComponent(component)));
                        }
                        if (binders.containsKey(component)) {
                            setComponentNameAndServiceForBindService(component, binders.get(component));
                        }
                    }
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
