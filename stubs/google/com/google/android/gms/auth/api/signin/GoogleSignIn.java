/*
 * Stand-in for Google sign-in (a sign-in service can't be had here): no account is ever signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
