package config;

/**
 * The app's keys, values and switches.
 */
public class AppConfig {

    public static final String usernameExtra = "username";
    public static final String passwordExtra = "password";
    public static final String serverUrlKey = "serverUrlKey";
    public static final String defaultTimeFormat = "HH:mm";
    public static final String loginType = "api";

    // The panel that answers the DNS request: the stand-in of stubs/ on its default port
    public static String portalUrl = "http://localhost:8080/";

    public static boolean multiDnsEnabled = false;
    public static boolean multiUserEnabled = false;
    public static boolean profileLoginEnabled = false;
    public static boolean showInvalidDetail = false;
    public static boolean sessionFlag = false;
    public static boolean profileLoginFlag = false;
}
