package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google Play services' sign-in result, read from the intent Google hands back: an
 * "email" extra on success, else its "status".
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final String status;

    public GoogleSignInResult(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        account = email == null ? null : new GoogleSignInAccount(email);
        status = account != null ? "SUCCESS"
                : data != null && data.hasExtra("status") ? data.getStringExtra("status") : "SIGN_IN_FAILED";
    }

    /**
     * The account, null unless signed in.
     */
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    /**
     * A string here; the library returns a Status object.
     */
    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return account != null;
    }
}
