/*
 * Permission flow that checks and reports but never requests. The setters store the permissions in
 * c and the callbacks in d and e, and return this for chaining. h_() then collects each permission
 * for which a.a(b.a(), permission) returns false. An empty result sends the full list to d;
 * otherwise e gets the denied list. The rationale argument is ignored.
 */
package com.yanzhenjie.permission.d;

import com.yanzhenjie.permission.a.l;
import com.yanzhenjie.permission.a.v;
import com.yanzhenjie.permission.e_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class a_2 implements e {

    /**
     * Static, so a single instance is shared by every a_2 object.
     */
    private static final l a = new v();

    private com.yanzhenjie.permission.e.b b;
    private com.yanzhenjie.permission.a_2<List<String>> d;
    private com.yanzhenjie.permission.a_2<List<String>> e;
    private String[] c;

    a_2(com.yanzhenjie.permission.e.b source) {
        this.b = source;
    }

    @Override
    public e a(String... permissions) {
        this.c = permissions;
        return this;
    }

    @Override
    public e a(e_2<List<String>> rationale) {
        return this;
    }

    @Override
    public e a(com.yanzhenjie.permission.a_2<List<String>> granted) {
        this.d = granted;
        return this;
    }

    @Override
    public e b(com.yanzhenjie.permission.a_2<List<String>> denied) {
        this.e = denied;
        return this;
    }

    @Override
    public void h_() {
        // c must have been set through a(String...) first; a null array makes the loop in
        // a(source, permissions) throw NullPointerException.
        List<String> deniedList = a(b, c);
        if (deniedList.isEmpty()) {
            b();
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
    private static List<String> a(com.yanzhenjie.permission.e.b source, String... permissions) {
        // Keeps the request order, so a permission that is given twice and fails the check appears
        // twice.
        List<String> permissionList = new ArrayList<>(1);
        for (String permission : permissions) {
            if (!a.a(source.a(), permission)) {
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
        // With no e set, the denied result is dropped.
        if (e != null)
            e.a(deniedPermissions);
    }

    /**
     * The permissions have been granted.
     */
    private void b() {
        if (d != null) {
            // Arrays.asList returns a fixed-size list backed by c.
            final List<String> permissionList = Arrays.asList(c);
            try {
                // If d throws, e receives every requested permission, not only the denied ones.
                // With d unset, nothing is called even when e is set.
                d.a(permissionList);
            } catch (Exception ex) {
                if (e != null) {
                    e.a(permissionList);
                }
            }
        }
    }
}
