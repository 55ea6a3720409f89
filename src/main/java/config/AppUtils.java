package config;

import android.content.Context;
import android.widget.Toast;

import com.evririx.pegasusiptvbox.view.activity.ExpirationAlertActivity;

/**
 * Helpers shared by the app's screens.
 */
public class AppUtils {

    // The hash of the DNS request: MD5 in hex
    public static String computeHash(String message) {
        return ExpirationAlertActivity.md5Hex(message);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
