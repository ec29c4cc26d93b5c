package com.bralavex.automotive;

import android.os.Build;

/**
 * Helpers shared by the screens. The parse methods take values cut from instrument replies, such
 * as "05", "126" or "+12.5", and give 0 for a reply that holds no number, so a bad reply cannot
 * stop the Bluetooth thread.
 */
public class util {

    /**
     * Any one match counts as an emulator. Each check is a text test on a Build field.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Surrounding spaces are ignored and a sign is allowed: "05" gives 5, "+12" gives 12. "12.5",
     * "" and null all give 0.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * "+12.5" gives 12.5. Text that is not a number, and null, give 0.
     */
    public static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
