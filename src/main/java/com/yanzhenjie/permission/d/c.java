/*
 * Permission flow that checks, optionally explains, requests and then re-checks. h_() finds the
 * permissions that fail check b and keeps them in i. Those for which d.a(permission) is true go to
 * the rationale f with this object as executor, and the default f calls b() at once. b() passes i
 * and this object to PermissionActivity.a, and the later a() callback leads to c(), which
 * re-checks every requested permission with c_3 and calls g or h. When nothing fails the first
 * check, c() runs directly.
 */
package com.yanzhenjie.permission.d;

import android.content.Context;
import android.util.Log;

import com.yanzhenjie.permission.PermissionActivity;
import com.yanzhenjie.permission.a.i;
import com.yanzhenjie.permission.a.l;
import com.yanzhenjie.permission.a.s;
import com.yanzhenjie.permission.e_2;
import com.yanzhenjie.permission.f.a;
import com.yanzhenjie.permission.f_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class c implements PermissionActivity.a, e, f_2 {

    private static final a a = new a();
    private static final l b = new s();
    /**
     * The first check uses b and the final one uses c_3, so the two checks can disagree about the
     * same permission.
     */
    private static final l c_3 = new i();

    private com.yanzhenjie.permission.e.b d;
    /**
     * The default rationale skips any explanation and goes straight to b().
     */
    private e_2<List<String>> f = new e_2<List<String>>() {
        @Override
        public void a(Context context, List<String> data, f_2 executor) {
            executor.b();
        }
    };
    private com.yanzhenjie.permission.a_2<List<String>> g;
    private com.yanzhenjie.permission.a_2<List<String>> h;

    private String[] e;
    private String[] i;

    c(com.yanzhenjie.permission.e.b source) {
        this.d = source;
    }

    @Override
    public e a(String... permissions) {
        this.e = permissions;
        return this;
    }

    @Override
    public e a(e_2<List<String>> rationale) {
        this.f = rationale;
        return this;
    }

    @Override
    public e a(com.yanzhenjie.permission.a_2<List<String>> granted) {
        this.g = granted;
        return this;
    }

    @Override
    public e b(com.yanzhenjie.permission.a_2<List<String>> denied) {
        this.h = denied;
        return this;
    }

    @Override
    public void h_() {
        List<String> deniedList = a(b, d, e);

        // i is shared with b(), which must not run before this assignment. Example: e = {P1, P2,
        // P3}, b fails P2 and P3, and d.a is true only for P3. Then i = {P2, P3}, f receives [P3],
        // and b() later passes both P2 and P3.
        i = deniedList.toArray(new String[deniedList.size()]);
        if (i.length > 0) {
            List<String> grantedList = a(d, i);
            if (grantedList.size() > 0) {
                f.a(d.a(), grantedList, this);
            } else {
                b();
            }
        } else {
            c();
        }
    }

    @Override
    public void b() {
        // This object is passed as the PermissionActivity.a callback, so a() below is where that
        // path resumes.
        PermissionActivity.a(d.a(), i, this);
    }

    @Override
    public void a() {
        // c() runs inside a Runnable that is handed to a.a together with 100L, rather than being
        // called here.
        a.a(new Runnable() {
            @Override
            public void run() {
                c.this.c();
            }
        }, 100L);
    }

    /**
     * Check the permissions again and dispatch the result.
     */
    private void c() {
        // Re-checks all of e, not just i, so the denied list also covers any permission that
        // passed the first check but fails c_3.
        List<String> deniedList = a(c_3, d, e);
        if (deniedList.isEmpty()) {
            d();
        } else {
            a(deniedList);
        }
    }

    /**
     * Get the permissions that the user refused.
     *
     * @param source      the permission source.
     * @param permissions need to request permission collection.
     * @return the denied permission list.
     */
    private static List<String> a(l checker, com.yanzhenjie.permission.e.b source, String... permissions) {
        List<String> permissionList = new ArrayList<>(1);
        for (String permission : permissions) {
            if (!checker.a(source.a(), permission)) {
                permissionList.add(permission);
            }
        }
        return permissionList;
    }

    /**
     * Get the permissions to explain to the user before requesting them.
     *
     * @param source      the permission source.
     * @param permissions need to request permission collection.
     * @return the permission list for the rationale.
     */
    private static List<String> a(com.yanzhenjie.permission.e.b source, String... permissions) {
        List<String> permissionList = new ArrayList<>(1);
        for (String permission : permissions) {
            if (source.a(permission)) {
                permissionList.add(permission);
            }
        }
        return permissionList;
    }

    /**
     * The authority to callback.
     *
     * @param deniedPermissions denied permission list.
     */
    private void a(List<String> deniedPermissions) {
        if (h != null)
            h.a(deniedPermissions);
    }

    /**
     * The permissions have been granted.
     */
    private void d() {
        if (g != null) {
            final List<String> permissionList = Arrays.asList(e);
            try {
                g.a(permissionList);
            } catch (Exception ex) {
                // If g throws, the error is logged and h gets the whole requested list as if every
                // permission were denied.
                Log.e("AndPermission", "Please check the onGranted() method body for bugs.", ex);
                if (h != null) {
                    h.a(permissionList);
                }
            }
        }
    }
}
