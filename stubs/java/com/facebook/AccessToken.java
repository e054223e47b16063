// Stand-in for the Facebook SDK's AccessToken: a signed-in user's token.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("token must not be empty");
        }
        this.token = token;
    }

    /** The token string the app's server checks with Facebook. */
    public String getToken() {
        return token;
    }
}
