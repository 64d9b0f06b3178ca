// Stands in for the host platform's RequestContext; holds only the members this project calls.
package kd.bos.context;

/**
 * The current user and client, set at login.
 */
public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private String userAgent;

    public static RequestContext get() {
        return current;
    }

    /** Logs a user in with the client's user agent. */
    public static void login(long userId, String userAgent) {
        current = new RequestContext();
        current.currUserId = userId;
        current.userAgent = userAgent;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
