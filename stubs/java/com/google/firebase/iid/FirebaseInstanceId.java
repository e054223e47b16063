// Stand-in for Firebase's FirebaseInstanceId: this install's push token, a random id made once per
// process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token the server addresses this install by. */
    public String getToken() {
        // Never null in this stub; Firebase's getToken returns null before a token is generated.
        return token;
    }
}
