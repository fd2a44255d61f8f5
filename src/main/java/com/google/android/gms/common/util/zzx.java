package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.zzf;
import com.google.android.gms.internal.zzpw;

/**
 * Checks package ownership by uid and verifies the Google Play services package signature.
 */
public final class zzx {

    /**
     * Checks whether the given uid owns the given package.
     */
    @TargetApi(19)
    public static boolean zzd(Context context, int uid, String packageName) {
        return zzpw.zzaH(context).zzg(uid, packageName);
    }

    /**
     * Returns true if the uid owns the Google Play services package and that package's
     * signatures pass verification.
     */
    public static boolean zze(Context context, int uid) {
        boolean isGenuine = false;
        String packName = "com.google.android.gms";
        // Signatures are only fetched once the uid is confirmed to own the package; otherwise the
        // result stays false.
        boolean isOk = zzx.zzd(context, uid, packName);
        if (isOk) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
                // GET_SIGNATURES is required so the returned PackageInfo carries its signatures
                // for verification.
                pi = pm.getPackageInfo(packName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package yields false rather than propagating the exception.
                return isGenuine;
            }
            zzf zz = zzf.zzaq(context);
            isGenuine = zz.zza(context.getPackageManager(), pi);
        }

        return isGenuine;
    }
}
