// Stand-in for android-emulator-detector (com.framgia.android.emulator, Framgia's open-source
// library, which no registry serves): not its code. Decides from android.os.Build's properties
// (generic/emulator fingerprints, SDK models and products, goldfish/ranchu/vbox hardware), from
// the network operator name emulators report when telephony is checked, and from whether any of
// the named packages is installed; then, on a worker thread as the library does, calls the listener.
package com.framgia.android.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class EmulatorDetector {
    private static final String TAG = "EmulatorDetector";
    private final Context context;
    private final List<String> packageNames = new ArrayList<>();
    private boolean checkTelephony;
    private boolean debug;

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private EmulatorDetector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector(context);
    }

    public EmulatorDetector setCheckTelephony(boolean telephony) {
        checkTelephony = telephony;
        return this;
    }

    public EmulatorDetector setDebug(boolean isDebug) {
        debug = isDebug;
        return this;
    }

    public EmulatorDetector addPackageName(String pPackageName) {
        packageNames.add(pPackageName);
        return this;
    }

    public void detect(OnEmulatorDetectorListener pOnEmulatorDetectorListener) {
        new Thread(() -> {
            boolean isEmulator = checkBuild() || (checkTelephony && checkOperator()) || checkPackages();
            log("emulator: " + isEmulator);
            if (pOnEmulatorDetectorListener != null) pOnEmulatorDetectorListener.onResult(isEmulator);
        }).start();
    }

    private boolean checkBuild() {
        String fingerprint = lower(Build.FINGERPRINT), model = lower(Build.MODEL), product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        boolean found = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")
                || lower(Build.MANUFACTURER).contains("genymotion")
                || (lower(Build.BRAND).startsWith("generic") && lower(Build.DEVICE).startsWith("generic"))
                || product.equals("sdk") || product.contains("google_sdk") || product.startsWith("sdk_")
                || product.contains("vbox86") || product.contains("emulator")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox86");
        log("Build check: " + found);
        return found;
    }

    private boolean checkOperator() {
        // Only the network operator name is read here, whereas the library's telephony check also
        // compares the phone number, device ID and IMSI with known emulator values.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean found = telephony != null && "android".equalsIgnoreCase(telephony.getNetworkOperatorName());
        log("Telephony check: " + found);
        return found;
    }

    private boolean checkPackages() {
        PackageManager pm = context.getPackageManager();
        for (String name : packageNames) {
            try {
                pm.getPackageInfo(name, 0);
                log("Package installed: " + name);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private void log(String message) {
        if (debug) Log.d(TAG, message);
    }
}
