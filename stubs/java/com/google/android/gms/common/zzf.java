// Stand-in for a Play services internal (the Google signature verifier) that zzx calls; no served
// play-services artifact has it at a matching version. It knows no Google certificate: a package
// passes only when it has at least one signature and every one of them was registered with
// trust(byte[]) (tests do that for the certificate they install).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class zzf {
    private static final zzf INSTANCE = new zzf();
    private static final List<byte[]> TRUSTED = new CopyOnWriteArrayList<>();

    private zzf() {
    }

    public static zzf zzaq(Context context) {
        return INSTANCE;
    }

    /** Registers a certificate (the bytes of a Signature) as a genuine Google one. */
    public static void trust(byte[] certificate) {
        TRUSTED.add(certificate.clone());
    }

    /** Forgets every certificate registered with trust. */
    public static void clearTrusted() {
        TRUSTED.clear();
    }

    static boolean isTrusted(byte[] certificate) {
        for (byte[] t : TRUSTED) {
            if (Arrays.equals(t, certificate)) {
                return true;
            }
        }
        return false;
    }

    public boolean zza(PackageManager packageManager, PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return false;
        }
        for (Signature s : packageInfo.signatures) {
            if (s == null || !isTrusted(s.toByteArray())) {
                return false;
            }
        }
        return true;
    }
}
