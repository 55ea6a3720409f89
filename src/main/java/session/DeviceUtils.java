/*
 * Keeps one DNS string in the "deviceUtils" preferences, and getDns gives "" until saveDns runs.
 * The tests find server lists stored comma-joined.
 */
package session;

import android.content.Context;

/**
 * Values kept on the device.
 */
public class DeviceUtils {

    public static void saveDns(Context context, String dns) {
        context.getSharedPreferences("deviceUtils", Context.MODE_PRIVATE).edit().putString("dns", dns).apply();
    }

    public static String getDns(Context context) {
        return context.getSharedPreferences("deviceUtils", Context.MODE_PRIVATE).getString("dns", "");
    }
}
