/* Stand-in for the Facebook SDK's LoginResult, written from FacebookManager's calls. */
package j2;

import i1.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
