package session;

/**
 * Values kept for the running session.
 */
public class SessionHolder {

    // The code sent with the last DNS request; the panel signs its answer with it
    public static String requestCode;
}
