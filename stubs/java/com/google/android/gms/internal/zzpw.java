// Stand-in for a Play services internal (package ownership by uid) that zzx calls; no served
// play-services artifact has it at a matching version. It asks the PackageManager instead of
// AppOpsManager: a uid owns a package when getPackagesForUid(uid) lists it.
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public class zzpw {
    private final Context context;

    private zzpw(Context context) {
        this.context = context;
    }

    public static zzpw zzaH(Context context) {
        return new zzpw(context);
    }

    public boolean zzg(int uid, String packageName) {
        if (packageName == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        String[] packages = pm == null ? null : pm.getPackagesForUid(uid);
        if (packages != null) {
            for (String p : packages) {
                if (packageName.equals(p)) {
                    return true;
                }
            }
        }
        return false;
    }
}
