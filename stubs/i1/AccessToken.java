/*
 * Stand-in for the Facebook SDK's AccessToken (sign-in is not rebuilt here), written from
 * FacebookManager's calls. The current token is the one of the last login, kept in memory.
 */
package i1;

public class AccessToken {

    private static AccessToken s_current;

    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        s_current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
