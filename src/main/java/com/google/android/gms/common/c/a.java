/*
 * Wraps a Context and looks up a package's PackageInfo through its PackageManager, throwing
 * NameNotFoundException when no package has the given name.
 */
package com.google.android.gms.common.c;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class a {
    private final Context a;

    public a(Context context) {
        this.a = context;
    }

    public PackageInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }
}
