package com.evririx.pegasusiptvbox.model.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login values kept in shared preferences.
 */
public class SharepreferenceDBHandler {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sharepreferenceDB", Context.MODE_PRIVATE);
    }

    public static void setLoginType(String loginType, Context context) {
        preferences(context).edit().putString("loginType", loginType).apply();
    }

    // The id of the current user in MultiUserDBHandler
    public static void setUserDetails(int userId, Context context) {
        preferences(context).edit().putInt("userId", userId).apply();
    }

    public static void setServerUrl(Context context, String serverUrl) {
        preferences(context).edit().putString("serverUrl", serverUrl).apply();
    }

    // The server the user is on: the one setServerUrl stored
    public static String getCurrentDns(Context context) {
        return preferences(context).getString("serverUrl", "");
    }
}
