/*
 * Stand-in for a signed-in Google account; none exists here.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
