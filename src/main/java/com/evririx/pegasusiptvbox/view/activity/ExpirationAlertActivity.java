/*
 * Shows an account-expiry alert with two focusable buttons: one goes back to the login screen, and
 * the other re-runs the account check. A check first builds a month-stamped hash around a fresh
 * random request code and asks LoginApi for a server list. onDnsResponse checks the reply's
 * checksum against an MD5 built from the same request code and month, orders the servers and
 * stores them. tryNextServer and the fallback in onLoginResult then try the servers one at a time,
 * writing the current one to the "loginPrefsserverurl" preferences. An Active account is written
 * into several preference files and the multi-user database before the dashboard opens.
 */
package com.evririx.pegasusiptvbox.view.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evririx.pegasusiptvbox.R;
import com.evririx.pegasusiptvbox.model.SbpCombinedResponse.ClientBaseDnsRequest;
import com.evririx.pegasusiptvbox.model.callback.LoginCallback;
import com.evririx.pegasusiptvbox.model.database.MultiUserDBHandler;
import com.evririx.pegasusiptvbox.model.database.SharepreferenceDBHandler;

import base.BaseActivity;
import contract.LoginView;
import session.DeviceUtils;
import session.SessionHolder;
import config.AppConfig;
import config.AppUtils;
import api.LoginApi;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Activity to handle expiration alerts.
 */
public class ExpirationAlertActivity extends BaseActivity implements LoginView {

    /**
     * Bound in onCreate by ButterKnife.bind. FocusAnimationListener swaps this button's background
     * whenever its target view carries the String tag "1". A click calls goToLogin.
     */
    @BindView(R.id.expiration_button_text_ok)
    public LinearLayout expiration_button_text_ok;

    /**
     * FocusAnimationListener swaps this button's background when its target view carries the
     * String tag "2". A click calls onCheckNowClick, which starts a new validation round.
     */
    @BindView(R.id.expiration_check_now_btn)
    public LinearLayout expiration_check_now_btn;

    public Context context;
    public LoginApi portalApi;
    public String profileName;
    public String username, password;
    public String appVersion, osVersion;
    /**
     * Set by generateRandomCode to a value from 10000 to 8388599. Its string form goes into
     * SessionHolder.requestCode, and both the request hash and the expected response checksum
     * include it.
     */
    public int randomCode;
    /**
     * Filled by onDnsResponse from md5Hex. It is compared with the server's checksum ignoring
     * case, so upper-case hex from the server still matches.
     */
    public String expectedChecksum;
    public String lastResponse = "";
    public String lastError = "";
    public long lastCheckTime = -1;

    /**
     * sharedPreferences ("sharedPreference") gets the server URL and username once a DNS reply
     * passes the checksum. serverUrlPrefs ("loginPrefsserverurl") holds the server now being
     * tried. onLoginResult reads that server back, lower-cased, as the profile key.
     */
    public SharedPreferences sharedPreferences, serverUrlPrefs;
    public SharedPreferences.Editor sharedPreferenceEditor, serverUrlEditor;

    /**
     * Created once in onCreate and shown only by tryNextServer. It is closed through
     * hideProgressDialog, or directly at the start of onLoginResult.
     */
    public ProgressDialog progressDialog;

    /**
     * Servers still waiting to be tried. Each non-empty comma list passed to tryNextServer
     * replaces this list. Its head is removed before the rest is handed to LoginApi.
     */
    public ArrayList<String> pendingServers = new ArrayList<>();

    /**
     * Time in milliseconds of the previous back press. It starts at 0, so the first press can
     * never fall inside the exit window and only shows the hint.
     */
    public long lastBackPressTime;
    public MultiUserDBHandler multiUserDBHandler;

    /**
     * Opened only on a successful login, to fill in default settings that are missing or empty.
     */
    public SharedPreferences allowedFormatPrefs, timeFormatPrefs, epgChannelUpdatePrefs, automationChannelsPrefs, automationEpgPrefs, autoStartPrefs;
    public SharedPreferences.Editor allowedFormatEditor, timeFormatEditor, epgChannelUpdateEditor, automationChannelsEditor, automationEpgEditor, autoStartEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, because binding looks the views up in
        // the inflated layout. The listeners below are attached only after binding; before that
        // the button fields are still null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiration_alert);
        ButterKnife.bind(this);

        // Initialize context and portal API
        context = ExpirationAlertActivity.this;
        // This activity is passed for both constructor arguments. Because it implements LoginView,
        // it can serve as the callback target.
        portalApi = new LoginApi(this, this);

        // Retrieve intent extras
        Intent intent = getIntent();
        // A missing extra leaves the field null. The username and password are reused on every
        // login attempt. profileName is part of the key for the multi-user database record.
        profileName = intent.getStringExtra("name");
        username = intent.getStringExtra(AppConfig.usernameExtra);
        password = intent.getStringExtra(AppConfig.passwordExtra);

        // Initialize shared preferences
        sharedPreferences = getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
        // The editor is kept in a field so onDnsResponse can write through it later.
        sharedPreferenceEditor = sharedPreferences.edit();

        // Set focus change listeners for buttons
        expiration_button_text_ok.setOnFocusChangeListener(new FocusAnimationListener(expiration_button_text_ok));
        expiration_check_now_btn.setOnFocusChangeListener(new FocusAnimationListener(expiration_check_now_btn));

        // This is the same preference file the login callbacks read back when they build the
        // profile key.
        serverUrlPrefs = getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE);
        serverUrlEditor = serverUrlPrefs.edit();

        // Initialize progress dialog
        progressDialog = new ProgressDialog(context);

        // Set click listeners for buttons
        expiration_button_text_ok.setOnClickListener(this::goToLogin);
        expiration_check_now_btn.setOnClickListener(this::onCheckNowClick);

        // Both version strings are filled once, when the activity is created.
        loadAppVersion();
        loadOsVersion();
    }

    // Method to handle "Go to Login" button click
    private void goToLogin(View view) {
        Intent intent = new Intent(ExpirationAlertActivity.this, LoginActivity.class);
        startActivity(intent);
        // finishAffinity also finishes the activities below this one in the same task. Pressing
        // back on the login screen therefore cannot return here.
        finishAffinity();
    }

    // Method to handle "Check Now" button click
    private void onCheckNowClick(View view) {
        // The toast is queued after sendValidationRequest returns, so it appears while the server
        // reply is still pending.
        startValidation();
        Toast.makeText(context, "Please Wait!", Toast.LENGTH_SHORT).show();
    }

    // Focus listener class for button animations
    public class FocusAnimationListener implements View.OnFocusChangeListener {

        /**
         * The view that gets scaled and faded. Its tag decides which of the two buttons gets its
         * background swapped.
         */
        public final View targetView;

        public FocusAnimationListener(View targetView) {
            this.targetView = targetView;
        }

        public final void animateScaleX(float scale) {
            // ofFloat with a single value animates from the view's current scaleX to the given
            // absolute scale over 150 ms.
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(targetView, "scaleX", scale);
            scaleXAnimator.setDuration(150);
            scaleXAnimator.start();
        }

        public final void animateScaleY(float scale) {
            // Same as animateScaleX, but for the vertical axis.
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(targetView, "scaleY", scale);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.start();
        }

        /**
         * Only a call with hasFocus true starts an animator, fading the view to 0.6 alpha over 150
         * ms. For false, the view's alpha is left as it is.
         */
        public final void animateAlpha(boolean hasFocus) {
            float alpha;
            if (hasFocus) {
                alpha = 0.6f;
            } else {
                alpha = 0.5f;
            }

            if (hasFocus) {
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(targetView, "alpha", alpha);
                alphaAnimator.setDuration(150);
                alphaAnimator.start();
            }
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When focus arrives, the tag picks the button that gets the check_focus drawable. A
            // view with any other tag, or none, returns unchanged.
            if (hasFocus) {
                try {

                    // The tag is concatenated with "" so a null tag logs as the text "null"
                    // instead of throwing.
                    Log.e("id is", this.targetView.getTag() + "");
                    // equals compares against a String, so the tag must be the String "1". An
                    // Integer tag of 1 would fall through to the else branch.
                    if (this.targetView != null && (this.targetView.getTag() != null && this.targetView.getTag().equals("1"))) {
                        expiration_button_text_ok.setBackground(getResources().getDrawable(R.drawable.check_focus));
                    } else if (this.targetView != null && (this.targetView.getTag() != null && this.targetView.getTag().equals("2"))) {
                        expiration_check_now_btn.setBackground(getResources().getDrawable(R.drawable.check_focus));
                    } else {
                        return;
                    }

                } catch (Exception e) {
                    // Any exception while loading the drawable is printed and the handler stops,
                    // so a focus change can never crash the screen.
                    e.printStackTrace();

                    return;
                }

            }

            // Every focus gain ends at this return. The scaling and background restore below
            // therefore run only when focus is lost.
            if (hasFocus) {
                return;
            }

            float scale;

            // Focus has always been lost at this point, so the scale is 1 and both axes go back to
            // normal size.
            if (hasFocus) {
                scale = 1.09f;
            } else {
                scale = 1f;
            }

            // Apply scaling animations to the view
            animateScaleX(scale);
            animateScaleY(scale);

            // Apply alpha animation based on focus state
            animateAlpha(hasFocus);


            // Puts the plain check drawable back on the tagged button. This is the reverse of the
            // swap made on focus gain.
            if (this.targetView != null && (this.targetView.getTag() != null && this.targetView.getTag().equals("1"))) {
                expiration_button_text_ok.setBackground(getResources().getDrawable(R.drawable.check));
            } else if (this.targetView != null && (this.targetView.getTag() != null && this.targetView.getTag().equals("2"))) {
                expiration_check_now_btn.setBackground(getResources().getDrawable(R.drawable.check));
            } else {
                return;
            }

        }
    }


    // Callback not used by this screen
    @Override
    public void onPortalMessage(String message) {

    }

    // Method to load OS version
    public void loadOsVersion() {
        StringBuilder builder = new StringBuilder();
        Field[] versionCodeFields = android.os.Build.VERSION_CODES.class.getFields();
        // Appends the release string, a space, and the name of the field at index SDK_INT in the
        // array returned by VERSION_CODES.getFields(). For example, SDK_INT 30 reads element 30 of
        // that array.
        builder.append(android.os.Build.VERSION.RELEASE).append(" ").append(versionCodeFields[android.os.Build.VERSION.SDK_INT].getName());
        osVersion = builder.toString();
    }

    // Method to generate a random code
    public void generateRandomCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(8378600) returns 0 to 8378599, so adding 10000 gives 10000 to 8388599. A draw of
        // 0 gives 10000, and the largest draw gives 8388599.
        randomCode = random.nextInt(8378600) + 10000;
        // Stored globally so onDnsResponse can rebuild the expected checksum, since the code
        // itself is not read from the reply.
        SessionHolder.requestCode = String.valueOf(randomCode);
    }

    // Method to start validation process
    public void startValidation() {
        // The single entry point used by the "Check Now" button.
        sendValidationRequest();
    }

    /**
     * Empty; this screen takes its server list from onDnsResponse.
     */
    @Override
    public void onPortalListReceived(ArrayList<String> portalUrls, String selectedPortal) {
    }

    // Method to send validation request to the server
    public void sendValidationRequest() {
        {
            Date currentDate = new Date();
            // Formats the current month with the default locale and time zone. onDnsResponse
            // formats the month again, so the reply must arrive in the same month for the
            // checksums to match.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
            String formattedDate = formatter.format(currentDate);
            // This must run before the string is built, because the next line reads
            // SessionHolder.requestCode. Each press replaces the code, so any reply is checked
            // against the newest code.
            generateRandomCode();
            // Layout is fixed prefix, "*", request code, "*", month. A code of 10000 gives the
            // prefix, then *10000*, then the year-month text.
            String hashedString = "REQUEST_SALT_PLACEHOLDER*" + SessionHolder.requestCode + "*" + formattedDate;
            String encodedString = AppUtils.computeHash(hashedString);
            // Sends the month and the hash; the matching reply is handled in onDnsResponse.
            portalApi.requestDnsList(formattedDate, encodedString);
        }
    }

    // Method to load currently installed app version
    public void loadAppVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // The version name of this app's own package. If the lookup fails, the stack trace is
            // printed and appVersion stays null.
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Callback not used by this screen
    @Override
    public void onServerListReceived(ArrayList<String> portalList, String apiKey) {

    }

    // Method to hide the progress dialog
    @Override
    public void hideProgressDialog() {
        try {
            // Any exception from dismiss is ignored. Callers can therefore call this at any point,
            // including when the dialog was never shown.
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {

        }
    }

    // Error callback; nothing is shown here
    @Override
    public void showError(String error) {

    }

    // Status callback; nothing is shown here
    @Override
    public void showStatus(String status) {

    }

    // Method to try the next server in case of failure
    public final void tryNextServer(String serverList) {
        // Only a non-null, non-empty string replaces the queue. For example, "b,a,c" becomes [b,
        // a, c]. Null or "" keeps whatever remained from earlier calls.
        if (serverList != null) {
            if (!serverList.isEmpty()) {
                pendingServers = new ArrayList<>(Arrays.asList(serverList.split(",")));
            }
        }

        if (pendingServers != null && pendingServers.size() >= 1) {
            try {
                // Stores the trimmed head. commit writes synchronously, so the chosen server is
                // saved before the login call below starts. [b, a, c] stores "b" and leaves [a,
                // c].
                serverUrlEditor.putString(AppConfig.serverUrlKey, pendingServers.get(0).trim());
                serverUrlEditor.commit();
                pendingServers.remove(0);

                // The remaining servers go along with the credentials; onLoginResult's fallback
                // reuses such a list to move on to the next server.
                portalApi.validateLoginWithServers(username, password, pendingServers);
                // The wait dialog is shown only after the login call has been issued.
                progressDialog.setMessage("Please wait");

                progressDialog.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (pendingServers != null && pendingServers.size() == 0) {
            hideProgressDialog();
            Toast.makeText(ExpirationAlertActivity.this, context.getResources().getString(R.string.please_check_portal), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed() {
        // Only the dialog and a toast; no other server is tried from this callback.
        hideProgressDialog();
        Toast.makeText(ExpirationAlertActivity.this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
    }

    // Method to handle login response from the server
    @Override
    public void onLoginResponse(LoginCallback loginCallback, String tag) {

        // context is set in onCreate. Without it, the callback does nothing at all.
        if (context != null) {

            // A null callback or missing user info skips to the invalid_server_response path at
            // the end.
            if (loginCallback != null && loginCallback.getUserInfo() != null) {

                String message;
                // An auth value other than 1 skips the status handling and reaches the tag check
                // further down.
                if (loginCallback.getUserInfo().getAuth() == 1) {
                    String status = loginCallback.getUserInfo().getStatus();
                    // Only the exact, case-sensitive text "Active" continues. Any other status
                    // shows invalid_status followed by that status text.
                    if (status.equals("Active")) {
                        String username = loginCallback.getUserInfo().getUsername();
                        String passwordStr = loginCallback.getUserInfo().getPassword();

                        String port = loginCallback.getServerInfo().getPort();
                        String serverUrl = loginCallback.getServerInfo().getUrl();
                        String expDate = loginCallback.getUserInfo().getExpDate();
                        String isTrial = loginCallback.getUserInfo().getIsTrial();
                        String activeCons = loginCallback.getUserInfo().getActiveCons();
                        String createdAt = loginCallback.getUserInfo().getCreatedAt();
                        String maxConnections = loginCallback.getUserInfo().getMaxConnections();
                        List<String> allowedOutputFormats = loginCallback.getUserInfo().getAllowedOutputFormats();
                        if (allowedOutputFormats.size() != 0) {
                            String what = allowedOutputFormats.get(0);
                        }
                        String serverProtocol = loginCallback.getServerInfo().getServerProtocol();
                        String httpsPort = loginCallback.getServerInfo().getHttpsPort();
                        String rtmpPort = loginCallback.getServerInfo().getRtmpPort();
                        String timeZone = loginCallback.getServerInfo().getTimezone();


                        String original = context.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).getString(AppConfig.serverUrlKey, "").toLowerCase();

                        // Saves the account and server fields from the reply. apply writes
                        // asynchronously, which is enough because this activity then hands off to
                        // the dashboard.
                        SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = loginPrefs.edit();
                        editor.putString("username", username);
                        editor.putString("password", passwordStr);
                        editor.putString("serverPort", port);
                        editor.putString("serverUrl", serverUrl);
                        editor.putString("expDate", expDate);
                        editor.putString("isTrial", isTrial);
                        editor.putString("activeCons", activeCons);
                        editor.putString("createdAt", createdAt);
                        editor.putString("maxConnections", maxConnections);
                        // Stores host and port together: url U with port 8080 becomes "U:8080".
                        // The separate keys keep each part on its own.
                        editor.putString(AppConfig.serverUrlKey, serverUrl + ":" + port);
                        editor.putString("serverProtocol", serverProtocol);
                        editor.putString("serverPortHttps", httpsPort);
                        editor.putString("serverPortRtmp", rtmpPort);
                        editor.putString("serverTimeZone", timeZone);
                        editor.apply();

                        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
                        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
                        epgChannelUpdatePrefs = context.getSharedPreferences("epgchannelupdate", Context.MODE_PRIVATE);
                        automationChannelsPrefs = context.getSharedPreferences("automation_channels", Context.MODE_PRIVATE);
                        automationEpgPrefs = context.getSharedPreferences("automation_epg", Context.MODE_PRIVATE);
                        allowedFormatEditor = allowedFormatPrefs.edit();
                        timeFormatEditor = timeFormatPrefs.edit();
                        epgChannelUpdateEditor = epgChannelUpdatePrefs.edit();
                        automationChannelsEditor = automationChannelsPrefs.edit();
                        automationEpgEditor = automationEpgPrefs.edit();
                        autoStartPrefs = context.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                        autoStartEditor = autoStartPrefs.edit();

                        // full_epg is set to true on every successful login. The settings below,
                        // by contrast, are written only when they are blank.
                        if (autoStartEditor != null) {
                            autoStartEditor.putBoolean("full_epg", true);
                            autoStartEditor.apply();
                        }

                        // A missing key reads as "" and gets "checked". Any value already stored
                        // is kept.
                        if (automationChannelsPrefs.getString("automation_channels", "").equals("")) {
                            automationChannelsEditor.putString("automation_channels", "checked");
                            automationChannelsEditor.apply();
                        }

                        // Same fill-if-blank rule as automation_channels.
                        if (automationEpgPrefs.getString("automation_epg", "").equals("")) {
                            automationEpgEditor.putString("automation_epg", "checked");
                            automationEpgEditor.apply();
                        }

                        // Cleared on every successful login, before the user record is saved.
                        AppConfig.sessionFlag = false;

                        // Output format defaults to "ts" only when nothing non-empty is stored.
                        if (allowedFormatPrefs.getString("allowedFormat", "").equals("")) {
                            allowedFormatEditor.putString("allowedFormat", "ts");
                            allowedFormatEditor.apply();
                        }

                        // The fallback is AppConfig.defaultTimeFormat, not "". A missing key is
                        // therefore rewritten only if that default is itself empty, while a stored
                        // empty string is always replaced.
                        if (timeFormatPrefs.getString("timeFormat", AppConfig.defaultTimeFormat).equals("")) {
                            timeFormatEditor.putString("timeFormat", AppConfig.defaultTimeFormat);
                            timeFormatEditor.apply();
                        }

                        // EPG channel update scope defaults to "all" when blank.
                        if (epgChannelUpdatePrefs.getString("epgchannelupdate", "").equals("")) {
                            epgChannelUpdateEditor.putString("epgchannelupdate", "all");
                            epgChannelUpdateEditor.apply();
                        }

                        multiUserDBHandler = new MultiUserDBHandler(context);
                        if (AppConfig.multiUserEnabled) {
                            // The record is keyed by profile name, credentials and server URL,
                            // with "api" as the type. If no match is found, it is added with the
                            // configured login type.
                            if (!multiUserDBHandler.userExists(profileName, username, passwordStr, serverUrl, "api", serverUrl)) {
                                multiUserDBHandler.addUser(profileName, username, passwordStr, serverUrl, serverUrl, AppConfig.loginType);
                                try {
                                    // Toasts here are wrapped against BadTokenException, so a
                                    // window that is no longer valid cannot stop the login from
                                    // finishing.
                                    Toast.makeText(context, getResources().getString(R.string.user_added), Toast.LENGTH_SHORT).show();
                                } catch (WindowManager.BadTokenException e) {

                                }
                            } else {
                                // For a duplicate, only a message is shown and the database is not
                                // changed. The flow still continues to store the profile and open
                                // the dashboard.
                                hideProgressDialog();
                                try {
                                    Toast.makeText(context, getString(R.string.already_exist_with_name) + profileName + getString(R.string.username_with_cllon) + username + getString(R.string.and_portal) + AppConfig.portalUrl, Toast.LENGTH_SHORT).show();
                                } catch (WindowManager.BadTokenException e) {

                                }
                            }
                            // Records the active profile: name, credentials, and the server URL
                            // without the port.
                            SharedPreferences loginPrefsMultiUser = context.getSharedPreferences("loginprefsmultiuser", MODE_PRIVATE);
                            SharedPreferences.Editor multiUserEditor = loginPrefsMultiUser.edit();

                            multiUserEditor.putString("name", profileName);
                            multiUserEditor.putString("username", username);
                            multiUserEditor.putString("password", passwordStr);
                            multiUserEditor.putString(AppConfig.serverUrlKey, serverUrl);
                            multiUserEditor.apply();

                        } else {

                            // Single-user mode uses "" as the profile name in the key and adds the
                            // record only if it is missing.
                            if (!multiUserDBHandler.userExists("", username, passwordStr, serverUrl, "api", serverUrl)) {
                                multiUserDBHandler.addUser("", username, passwordStr, serverUrl, serverUrl, AppConfig.loginType);
                            }
                        }

                        try {
                            // The logged_in toast is skipped on API level 25 (N_MR1). On other
                            // versions a BadTokenException is ignored.
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                                Toast.makeText(context, getResources().getString(R.string.logged_in), Toast.LENGTH_SHORT).show();
                            }
                        } catch (WindowManager.BadTokenException e) {

                        }

                        if (context != null) {
                            // Looks up the record using the same key as userExists and addUser.
                            // That is profileName in multi-user mode and "" otherwise, so the
                            // record just added or already present is found.
                            SharepreferenceDBHandler.setUserDetails(multiUserDBHandler.getUserDetails(AppConfig.multiUserEnabled ? profileName : "", username, passwordStr, serverUrl, "api", serverUrl), context);
                        }

                        // The dialog is closed before leaving. finish keeps this alert from
                        // reappearing when the user presses back on the dashboard.
                        hideProgressDialog();

                        startActivity(new Intent(ExpirationAlertActivity.this, NewDashboardActivity.class));
                        finish();

                        return;
                    } else {
                        hideProgressDialog();
                        message = getResources().getString(R.string.invalid_status) + status;
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                        return;
                    }

                }
                // auth differed from 1. Only a "validateLogin" reply reports invalid details;
                // other tags return silently.
                if (!tag.equals("validateLogin")) {
                    return;
                }
                hideProgressDialog();
                Toast.makeText(this, getResources().getString(R.string.invalid_details), Toast.LENGTH_SHORT).show();
                return;

            }

            // Reached when the callback or its user info is null.
            hideProgressDialog();
            showError(getResources().getString(R.string.invalid_server_response));
        }
    }

    // Method to calculate MD5 hash
    public static String md5Hex(String message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so text outside ASCII can hash
            // differently on different devices.
            messageDigest.update(message.getBytes());

            byte[] digest = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0 to 255. For example, -1 becomes
                // 255, giving "ff".
                String hex = Integer.toHexString(b & 0xFF);
                // Pads single hex digits: 0x0A gives "a", which becomes "0a". The 16-byte digest
                // therefore always yields 32 characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns "" if the platform has no MD5 provider.
            return "";
        }
    }

    // Method to handle DNS response from the server
    @Override
    public void onDnsResponse(ClientBaseDnsRequest clientBaseDnsRequest) {
        try {
            // Only a result equal to "success", ignoring case, continues. Any other result shows
            // status_suspend, and a null result throws into the catch below.
            if (clientBaseDnsRequest.getResult().equalsIgnoreCase("success")) {
                List<String> dnsList = clientBaseDnsRequest.getDnsList();
                StringBuilder prioritizedDNS = new StringBuilder();

                if (dnsList != null && dnsList.size() > 0) {
                    String prefSelectedDNS = SharepreferenceDBHandler.getCurrentDns(this.context);

                    // With multiple DNS entries enabled, the stored current DNS comes first if the
                    // list contains it exactly. The rest follow in order, comma-separated. [a, b,
                    // c] with current b gives "b,a,c"; with current x it gives "a,b,c".
                    if (AppConfig.multiDnsEnabled) {
                        if (dnsList.contains(prefSelectedDNS)) {
                            prioritizedDNS.append(prefSelectedDNS);
                        }

                        for (String dns : dnsList) {
                            if (!dns.equalsIgnoreCase(prefSelectedDNS)) {
                                // A comma is added only once something has been written, so the
                                // joined string never starts with one.
                                if (prioritizedDNS.length() > 0) {
                                    prioritizedDNS.append(",");
                                }
                                prioritizedDNS.append(dns);
                            }
                        }
                    } else {
                        // With a single DNS entry, only the first server in the list is used.
                        prioritizedDNS.append(dnsList.get(0));
                    }
                    DeviceUtils.saveDns(this, String.valueOf(prioritizedDNS));

                    Date currentDate = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
                    String formattedDate = formatter.format(currentDate);

                    // The same layout as the request hash, but with a different fixed prefix and
                    // hashed with md5Hex. It reuses the stored request code and the current month.
                    String hashedString = "RESPONSE_SALT_PLACEHOLDER*" + SessionHolder.requestCode + "*" + formattedDate;
                    expectedChecksum = md5Hex(hashedString);

                    // Servers are stored and tried only after the checksum matches. A mismatch
                    // ends the round with could_not_connect.
                    if (clientBaseDnsRequest.getChecksum().equalsIgnoreCase(expectedChecksum)) {
                        serverUrlEditor.putString(AppConfig.serverUrlKey, DeviceUtils.getDns(this));
                        serverUrlEditor.apply();
                        // The username is stored next to the server, so both are saved together
                        // once the checksum has been checked.
                        sharedPreferenceEditor.putString(AppConfig.serverUrlKey, DeviceUtils.getDns(this));
                        sharedPreferenceEditor.putString("username", username);
                        sharedPreferenceEditor.apply();

                        if (AppConfig.multiDnsEnabled) {
                            // Multi-DNS mode goes through the ordered list one by one, starting
                            // with the head. Single mode logs in directly.
                            tryNextServer(String.valueOf(prioritizedDNS));
                        } else {
                            portalApi.validateLogin(username, password);
                        }
                    } else {
                        hideProgressDialog();
                        Toast.makeText(ExpirationAlertActivity.this, context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideProgressDialog();
                    Toast.makeText(ExpirationAlertActivity.this, context.getResources().getString(R.string.status_suspend), Toast.LENGTH_SHORT).show();
                }
            } else {
                hideProgressDialog();
                Toast.makeText(ExpirationAlertActivity.this, this.context.getResources().getString(R.string.status_suspend), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            hideProgressDialog();
            Toast.makeText(ExpirationAlertActivity.this, this.context.getResources().getString(R.string.could_not_connect), Toast.LENGTH_SHORT).show();
        }
    }

    // Method to handle login result from the server
    @Override
    public void onLoginResult(LoginCallback loginCallback, String tag, ArrayList<String> servers) {

        // Dismissed first, whatever branch follows; the later hideProgressDialog calls only repeat
        // this.
        progressDialog.dismiss();
        // Both user and server info are needed. Otherwise the else branch moves on to the next
        // server.
        if (loginCallback.getUserInfo() != null && loginCallback.getServerInfo() != null) {

            if (loginCallback.getUserInfo() == null) {
                hideProgressDialog();
                showError(getResources().getString(R.string.invalid_server_response));

                return;
            }

            // A failed auth reports invalid details only for the "validateLogin" tag.
            if (loginCallback.getUserInfo().getAuth() != 1) {
                if (!tag.equals("validateLogin")) {
                    return;
                }
                hideProgressDialog();
                Toast.makeText(this, getResources().getString(R.string.invalid_details), Toast.LENGTH_SHORT).show();

                return;
            }

            // Only the exact text "Active" logs in. Any other status goes to MultiUserActivity
            // below.
            if (loginCallback.getUserInfo().getStatus().equals("Active")) {

                String username = loginCallback.getUserInfo().getUsername();
                String passwordStr = loginCallback.getUserInfo().getPassword();

                String port = loginCallback.getServerInfo().getPort();
                String serverUrl = loginCallback.getServerInfo().getUrl();
                String expDate = loginCallback.getUserInfo().getExpDate();
                String isTrial = loginCallback.getUserInfo().getIsTrial();
                String activeCons = loginCallback.getUserInfo().getActiveCons();
                String createdAt = loginCallback.getUserInfo().getCreatedAt();
                String maxConnections = loginCallback.getUserInfo().getMaxConnections();
                List<String> allowedOutputFormats = loginCallback.getUserInfo().getAllowedOutputFormats();
                if (allowedOutputFormats.size() != 0) {
                    String what = allowedOutputFormats.get(0);
                }
                String serverProtocol = loginCallback.getServerInfo().getServerProtocol();
                String httpsPort = loginCallback.getServerInfo().getHttpsPort();
                String rtmpPort = loginCallback.getServerInfo().getRtmpPort();
                String timeZone = loginCallback.getServerInfo().getTimezone();

                // The server stored by tryNextServer or the fallback loop, lower-cased, or "" if
                // none is stored. The profile-login branch uses it as the database key, while the
                // other branch uses serverUrl from the reply.
                String original = context.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).getString(AppConfig.serverUrlKey, "").toLowerCase();

                SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = loginPrefs.edit();
                editor.putString("username", username);
                editor.putString("password", passwordStr);
                editor.putString("serverPort", port);
                editor.putString("serverUrl", serverUrl);
                editor.putString("expDate", expDate);
                editor.putString("isTrial", isTrial);
                editor.putString("activeCons", activeCons);
                editor.putString("createdAt", createdAt);
                editor.putString("maxConnections", maxConnections);
                // Host and port joined with ":", as in onLoginResponse.
                editor.putString(AppConfig.serverUrlKey, serverUrl + ":" + port);
                editor.putString("serverProtocol", serverProtocol);
                editor.putString("serverPortHttps", httpsPort);
                editor.putString("serverPortRtmp", rtmpPort);
                editor.putString("serverTimeZone", timeZone);
                editor.apply();

                allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
                timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
                epgChannelUpdatePrefs = context.getSharedPreferences("epgchannelupdate", Context.MODE_PRIVATE);
                automationChannelsPrefs = context.getSharedPreferences("automation_channels", Context.MODE_PRIVATE);
                automationEpgPrefs = context.getSharedPreferences("automation_epg", Context.MODE_PRIVATE);
                allowedFormatEditor = allowedFormatPrefs.edit();
                timeFormatEditor = timeFormatPrefs.edit();
                epgChannelUpdateEditor = epgChannelUpdatePrefs.edit();
                automationChannelsEditor = automationChannelsPrefs.edit();
                automationEpgEditor = automationEpgPrefs.edit();
                autoStartPrefs = context.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                autoStartEditor = autoStartPrefs.edit();

                if (autoStartEditor != null) {
                    autoStartEditor.putBoolean("full_epg", true);
                    autoStartEditor.apply();
                }

                if (automationChannelsPrefs.getString("automation_channels", "").equals("")) {
                    automationChannelsEditor.putString("automation_channels", "checked");
                    automationChannelsEditor.apply();
                }

                if (automationEpgPrefs.getString("automation_epg", "").equals("")) {
                    automationEpgEditor.putString("automation_epg", "checked");
                    automationEpgEditor.apply();
                }

                AppConfig.sessionFlag = false;

                if (allowedFormatPrefs.getString("allowedFormat", "").equals("")) {
                    allowedFormatEditor.putString("allowedFormat", "ts");
                    allowedFormatEditor.apply();

                }

                // Same fallback rule as in onLoginResponse: only a stored empty string is
                // certainly replaced.
                if (timeFormatPrefs.getString("timeFormat", AppConfig.defaultTimeFormat).equals("")) {
                    timeFormatEditor.putString("timeFormat", AppConfig.defaultTimeFormat);
                    timeFormatEditor.apply();
                }

                if (epgChannelUpdatePrefs.getString("epgchannelupdate", "").equals("")) {
                    epgChannelUpdateEditor.putString("epgchannelupdate", "all");
                    epgChannelUpdateEditor.apply();
                }

                // database Handler Initialization
                multiUserDBHandler = new MultiUserDBHandler(context);

                if (AppConfig.profileLoginEnabled) {
                    // Profile login sets the flag and records the login type "api" before the user
                    // record is written.
                    AppConfig.profileLoginFlag = true;
                    SharepreferenceDBHandler.setLoginType("api", context);
                    // The key uses original as the server, together with profileName and the
                    // credentials. The lookup at the later setUserDetails call must use the same
                    // values to find this record.
                    if (!multiUserDBHandler.userExists(profileName, username, passwordStr, original, "api", serverUrl)) {
                        multiUserDBHandler.addUser(profileName, username, passwordStr, original, serverUrl, AppConfig.loginType);
                        Toast.makeText(this, getResources().getString(R.string.user_added), Toast.LENGTH_SHORT).show();
                    } else {
                        hideProgressDialog();
                        // A duplicate is only reported. The flow continues, stores the profile and
                        // opens the dashboard.
                        Toast.makeText(this, getString(R.string.already_exist_with_name) + profileName + getString(R.string.username_with_cllon) + username + getString(R.string.and_portal) + AppConfig.portalUrl, Toast.LENGTH_SHORT).show();
                    }

                    // Create loginPrefsMultiUser
                    SharedPreferences loginPrefsMultiUser = context.getSharedPreferences("loginprefsmultiuser", MODE_PRIVATE);
                    SharedPreferences.Editor multiUserEditor = loginPrefsMultiUser.edit();
                    multiUserEditor.putString("name", profileName);
                    multiUserEditor.putString("username", username);
                    multiUserEditor.putString("password", passwordStr);
                    multiUserEditor.putString(AppConfig.serverUrlKey, serverUrl);
                    multiUserEditor.apply();

                    if (context != null) {
                        multiUserDBHandler = new MultiUserDBHandler(context);
                        // Store the selected user profile information
                        SharepreferenceDBHandler.setUserDetails(multiUserDBHandler.getUserDetails(profileName, username, passwordStr, original, "api", serverUrl), context);
                    }

                    // Saves original as the current server URL.
                    SharepreferenceDBHandler.setServerUrl(context, original);

                    hideProgressDialog();

                    Intent intent = new Intent(ExpirationAlertActivity.this, NewDashboardActivity.class);
                    // The extra is the String "true", not a boolean.
                    intent.putExtra("from_login", "true");

                    startActivity(intent);
                    finish();

                } else {
                    // Single-user login uses "" as the profile name and the reply's server URL in
                    // the key.
                    if (!multiUserDBHandler.userExists("", username, passwordStr, serverUrl, "api", serverUrl)) {
                        multiUserDBHandler.addUser("", username, passwordStr, serverUrl, serverUrl, AppConfig.loginType);
                    }

                    if (context != null) {
                        multiUserDBHandler = new MultiUserDBHandler(context);
                        // Store the selected user profile information
                        SharepreferenceDBHandler.setUserDetails(multiUserDBHandler.getUserDetails("", username, passwordStr, serverUrl, "api", serverUrl), context);
                    }

                    hideProgressDialog();
                    Intent intent = new Intent(ExpirationAlertActivity.this, NewDashboardActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Every Active path ends here, after starting the dashboard.
                return;
            }

            hideProgressDialog();
            // A non-Active status returns the user to the profile list and closes this alert.
            startActivity(new Intent(ExpirationAlertActivity.this, MultiUserActivity.class));
            finish();

            // When showInvalidDetail is false, the flow falls through to the message at the end of
            // the method.
            if (AppConfig.showInvalidDetail) {
                Toast.makeText(this, getResources().getString(R.string.invalid_detail), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (servers != null && servers.size() > 0) {
                try {
                    // Stores the trimmed head with apply and removes it from the same list object.
                    // The rest is passed along: [a, c] stores a and passes [c], then [c] stores c
                    // and passes [].
                    serverUrlEditor.putString(AppConfig.serverUrlKey, servers.get(0).trim());
                    serverUrlEditor.apply();

                    servers.remove(0);

                    portalApi.validateLoginWithServers(username, password, servers);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            hideProgressDialog();
            // Once the list is empty, the dialog is closed. The generic message at the end is
            // shown only when showInvalidDetail is false.
            if (AppConfig.showInvalidDetail) {
                Toast.makeText(ExpirationAlertActivity.this, getResources().getString(R.string.invalid_detail), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached after a non-Active status or after all servers are used up, whenever
        // showInvalidDetail is false.
        AppUtils.showMessage(context, "Your Account is invalid or has expired !");
    }

    // Override onBackPressed to handle double tap to exit
    @Override
    public void onBackPressed() {
        Log.e("honey", "onBackPressed: ");
        // A second press within 2000 ms exits. With a first press at t, a press at t+1500 exits,
        // while one at t+2500 shows the hint again.
        if (this.lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAffinity();
            finish();
        } else {
            try {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.press_back_to_exit), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
        // Updated after both branches, so each hint press restarts the 2000 ms window.
        this.lastBackPressTime = System.currentTimeMillis();
    }


}
