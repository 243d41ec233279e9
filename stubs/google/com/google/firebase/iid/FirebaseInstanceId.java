/*
 * Stand-in for Firebase's instance id (Google's push servers can't be reached here). The token is
 * made on this device at random and kept until refreshed.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Locale;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format(Locale.ROOT, "%02x", b));
            }
            token = builder.toString();
        }
        return token;
    }

    public String getToken(String senderId, String scope) {
        return getToken();
    }
}
