// Stand-in for the Facebook SDK's AccessToken: a signed-in user's token and its permissions.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("token must not be empty");
        }
        this.token = token;
        this.permissions = permissions == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    /** The token string the app's server checks with Facebook. */
    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }
}
