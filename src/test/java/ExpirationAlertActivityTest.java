/*
 * Robolectric tests of ExpirationAlertActivity's OK, Check now, focus and back handling, and of
 * the login that follows a DNS answer. Before each test a ServerStandIn on a free port answers for
 * both servers and AppConfig.portalUrl points at it. The static flags are reset, and the activity
 * starts with the name "Home" and matching credentials. DNS answers go straight to onDnsResponse
 * with a checksum built the way the activity expects, because ServerStandIn refuses every /dns
 * request. HTTP answers arrive on the main Looper, so tests poll it through await before
 * asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.evririx.pegasusiptvbox.R;
import com.evririx.pegasusiptvbox.model.SbpCombinedResponse.ClientBaseDnsRequest;
import com.evririx.pegasusiptvbox.model.database.MultiUserDBHandler;
import com.evririx.pegasusiptvbox.model.database.SharepreferenceDBHandler;
import com.evririx.pegasusiptvbox.view.activity.ExpirationAlertActivity;
import com.evririx.pegasusiptvbox.view.activity.LoginActivity;
import com.evririx.pegasusiptvbox.view.activity.MultiUserActivity;
import com.evririx.pegasusiptvbox.view.activity.NewDashboardActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import config.AppConfig;
import session.DeviceUtils;
import session.SessionHolder;

@RunWith(RobolectricTestRunner.class)
public class ExpirationAlertActivityTest {

    private static final String EXPIRED_MESSAGE = "Your Account is invalid or has expired !";

    private ServerStandIn standIn;
    private String server;
    private ExpirationAlertActivity activity;

    @Before
    public void setUp() throws IOException {
        // AppConfig's flags are static and outlive a test, so each test starts with all of them
        // off and turns on only what it needs.
        AppConfig.multiDnsEnabled = AppConfig.multiUserEnabled = AppConfig.profileLoginEnabled = false;
        AppConfig.showInvalidDetail = AppConfig.sessionFlag = AppConfig.profileLoginFlag = false;
        // Port 0 lets the system pick a free port; "user" and "pass" are the credentials that
        // start("pass") sends.
        standIn = new ServerStandIn(0, "user", "pass");
        server = "http://localhost:" + standIn.port();
        // The trailing slash is needed for Retrofit's base URL.
        AppConfig.portalUrl = server + "/";
        activity = start("pass");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private ExpirationAlertActivity start(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpirationAlertActivity.class)
                .putExtra("name", "Home")
                .putExtra(AppConfig.usernameExtra, "user")
                .putExtra(AppConfig.passwordExtra, password);
        // setup() runs the activity through create, start and resume, so its views are bound
        // before the test touches them.
        return Robolectric.buildActivity(ExpirationAlertActivity.class, intent).setup().get();
    }

    // Idles the main Looper until the condition holds, for ten seconds at most
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop ends as soon as the condition holds or ten seconds pass. It fails nothing
        // itself, so callers assert afterwards. Idling runs the Retrofit callbacks queued on the
        // main Looper, and the sleep gives the HTTP threads time to work.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void awaitToast(String expected) throws InterruptedException {
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    // A DNS answer signed as the panel signs it, with the code of the last request
    private void answerDns(String checksumSalt, String... servers) {
        String date = new SimpleDateFormat("yyyy-MM").format(new Date());
        // The signed text is the salt, "*", the request code, "*" and the current month as
        // yyyy-MM; with the code fixed at "12345", only the salt and the month vary.
        String checksum = ExpirationAlertActivity.md5Hex(checksumSalt + "*" + SessionHolder.requestCode + "*" + date);
        // Gson turns the servers array into a JSON array, so one server gives a one-element
        // dnsList.
        String json = "{\"result\":\"success\",\"dnsList\":" + new Gson().toJson(servers) + ",\"checksum\":\"" + checksum + "\"}";
        activity.onDnsResponse(new Gson().fromJson(json, ClientBaseDnsRequest.class));
    }

    private void answerSignedDns(String... servers) {
        // A fixed code keeps the checksum and the activity's check on the same value.
        SessionHolder.requestCode = "12345";
        answerDns("RESPONSE_SALT_PLACEHOLDER", servers);
    }

    private static String deadServer() throws IOException {
        // The port is free but closed again on return, so a connection there is refused and the
        // login's onFailure runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    private Class<?> nextStartedActivity() throws ClassNotFoundException {
        // Takes the next intent the activity started, in order, and turns its component back into
        // a class.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean userExists(String name) {
        // Looks up the row that a login adds, with portal and serverurl "localhost" and type
        // "api", in the argument order that userExists expects.
        return new MultiUserDBHandler(activity).userExists(name, "user", "pass", "localhost", "api", "localhost");
    }

    // The current user that the login stored, as the row's id
    private boolean currentUserStored() {
        // -1 is the default when nothing was stored; real ids from MultiUserDBHandler are at least
        // 1.
        return activity.getSharedPreferences("sharepreferenceDB", Context.MODE_PRIVATE).getInt("userId", -1) > 0;
    }

    @Test
    public void opensWithBothButtonsBound() {
        assertEquals("1", activity.expiration_button_text_ok.getTag());
        assertEquals("2", activity.expiration_check_now_btn.getTag());
        assertEquals("OK", ((TextView) activity.expiration_button_text_ok.getChildAt(0)).getText().toString());
        assertEquals("Check now", ((TextView) activity.expiration_check_now_btn.getChildAt(0)).getText().toString());
    }

    @Test
    public void okOpensLoginAndEndsTheScreen() throws Exception {
        activity.expiration_button_text_ok.performClick();
        assertEquals(LoginActivity.class, nextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkNowShowsThePanelsRefusal() throws Exception {
        activity.expiration_check_now_btn.performClick();
        // The wait toast shows at once; the refusal comes only after ServerStandIn answers "status
        // suspended" to /dns.
        assertEquals("Please Wait!", ShadowToast.getTextOfLatestToast());
        awaitToast(activity.getString(R.string.status_suspend));
    }

    @Test
    public void checkNowWithNoPanelCouldNotConnect() throws Exception {
        // Nothing listens on this port, so the DNS request fails and the activity reports
        // could_not_connect.
        AppConfig.portalUrl = deadServer() + "/";
        activity = start("pass");
        activity.expiration_check_now_btn.performClick();
        awaitToast(activity.getString(R.string.could_not_connect));
    }

    @Test
    public void signedDnsAnswerLogsInOnTheListedServer() throws Exception {
        answerSignedDns(server);
        // The listed server is saved as the device's DNS before the login, whose answer carries
        // ServerStandIn's default status "Expired".
        assertEquals(server, DeviceUtils.getDns(activity));
        awaitToast(activity.getString(R.string.invalid_status) + "Expired");
    }

    @Test
    public void dnsAnswerWithWrongChecksumSendsNoLogin() {
        SessionHolder.requestCode = "12345";
        answerDns("OTHER_SALT", server);
        // The mismatch is handled without any network call, so the toast is already there with no
        // waiting.
        assertEquals(activity.getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
        SharedPreferences serverUrlPrefs = activity.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE);
        // With no server URL stored, no login request was sent.
        assertFalse(serverUrlPrefs.contains(AppConfig.serverUrlKey));
    }

    @Test
    public void activeAccountLogsInAndOpensTheDashboard() throws Exception {
        standIn.status = "Active";
        answerSignedDns(server);
        awaitToast(activity.getString(R.string.logged_in));
        SharedPreferences loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        assertEquals("user", loginPrefs.getString("username", null));
        assertEquals("localhost:" + standIn.port(), loginPrefs.getString(AppConfig.serverUrlKey, null));
        // With multi-user off, the row is stored with an empty name.
        assertTrue(userExists(""));
        assertTrue(currentUserStored());
        assertEquals(NewDashboardActivity.class, nextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsInvalidDetails() throws Exception {
        // A wrong password makes ServerStandIn answer with auth 0.
        activity = start("wrong");
        answerSignedDns(server);
        awaitToast(activity.getString(R.string.invalid_details));
    }

    @Test
    public void multiDnsTriesTheCurrentServerFirst() throws Exception {
        AppConfig.multiDnsEnabled = true;
        String dead = deadServer();
        SharepreferenceDBHandler.setServerUrl(activity, server);
        answerSignedDns(dead, server);
        // The dead server is listed first, yet the saved list puts the current server, set just
        // before, at the front.
        assertEquals(server + "," + dead, DeviceUtils.getDns(activity));
        // The current server answers first: its account is not active
        awaitToast(EXPIRED_MESSAGE);
        assertEquals(MultiUserActivity.class, nextStartedActivity());
    }

    @Test
    public void multiDnsMovesOnFromAnUnreachableServer() throws Exception {
        AppConfig.multiDnsEnabled = true;
        standIn.status = "Active";
        // The unreachable first server yields an empty answer, and the login moves on to the live
        // one.
        answerSignedDns(deadServer(), server);
        await(activity::isFinishing);
        assertEquals(NewDashboardActivity.class, nextStartedActivity());
        assertTrue(userExists(""));
        assertTrue(currentUserStored());
    }

    @Test
    public void multiDnsWithNoServerLeftEndsOnExpired() throws Exception {
        AppConfig.multiDnsEnabled = true;
        // With the only server unreachable, no account answers and the flow ends on the expired
        // message.
        answerSignedDns(deadServer());
        awaitToast(EXPIRED_MESSAGE);
    }

    @Test
    public void focusSwapsTheButtonBackground() {
        activity.expiration_button_text_ok.requestFocus();
        // Focus swaps the backgrounds: the focused button gets check_focus and the other goes back
        // to check.
        assertEquals(R.drawable.check_focus, shadowOf(activity.expiration_button_text_ok.getBackground()).getCreatedFromResId());
        activity.expiration_check_now_btn.requestFocus();
        assertEquals(R.drawable.check, shadowOf(activity.expiration_button_text_ok.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.check_focus, shadowOf(activity.expiration_check_now_btn.getBackground()).getCreatedFromResId());
    }

    @Test
    public void backTwiceEndsTheScreen() {
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        // The first back press only warns; the second ends the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userMatchingNeedsAllSixValues() {
        MultiUserDBHandler handler = new MultiUserDBHandler(activity);
        handler.addUser("Home", "user", "pass", "portal", "server", "api");
        assertTrue(handler.userExists("Home", "user", "pass", "portal", "api", "server"));
        // A different portal, or an empty name, is enough to miss the row.
        assertFalse(handler.userExists("Home", "user", "pass", "other", "api", "server"));
        assertFalse(handler.userExists("", "user", "pass", "portal", "api", "server"));
        assertTrue(handler.getUserDetails("Home", "user", "pass", "portal", "api", "server") > 0);
        assertEquals(-1, handler.getUserDetails("Home", "user", "wrong", "portal", "api", "server"));
    }

    @Test
    public void multiUserLoginAddsTheProfileOnce() throws Exception {
        AppConfig.multiUserEnabled = true;
        standIn.status = "Active";
        // The same profile logs in twice, and the second login must not add another row.
        for (int login = 0; login < 2; login++) {
            activity = start("pass");
            answerSignedDns(server);
            awaitToast(activity.getString(R.string.logged_in));
            // Clearing the toasts makes the second awaitToast wait for a new logged_in toast
            // instead of seeing the first one.
            ShadowToast.reset();
        }
        MultiUserDBHandler handler = new MultiUserDBHandler(activity);
        assertTrue(userExists("Home"));
        assertTrue(currentUserStored());
        assertEquals(1, DatabaseUtils.queryNumEntries(handler.getReadableDatabase(), "users"));
        // The profile name "Home" from the intent extras is kept in loginprefsmultiuser.
        assertEquals("Home", activity.getSharedPreferences("loginprefsmultiuser", Context.MODE_PRIVATE).getString("name", null));
    }

    @Test
    public void profileLoginKeepsTheServerAndMarksTheDashboard() throws Exception {
        AppConfig.multiDnsEnabled = AppConfig.profileLoginEnabled = true;
        standIn.status = "Active";
        answerSignedDns(server);
        // With profile login on, the test expects the flow to end with user_added.
        awaitToast(activity.getString(R.string.user_added));
        assertTrue(AppConfig.profileLoginFlag);
        assertEquals(server, SharepreferenceDBHandler.getCurrentDns(activity));
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("true", dashboard.getStringExtra("from_login"));
    }
}
