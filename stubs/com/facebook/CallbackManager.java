package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's login and callback manager. logIn asks the Facebook app for the
 * account's email through startActivityForResult; onActivityResult reads the email, or its
 * absence, from the intent that comes back.
 */
public class CallbackManager {
    public static final int REQUEST_CODE = 64206;

    public interface LoginCallback {
        void onLogin(String email);
        void onCancel();
    }

    private LoginCallback callback;

    /**
     * Unlike the Facebook SDK, where CallbackManager is an interface and login goes through
     * LoginManager, this class starts the login itself.
     */
    public void logIn(Activity activity, LoginCallback callback) {
        this.callback = callback;
        Intent intent = new Intent("com.facebook.login.LOGIN").putExtra("permissions", "email");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * True when the result was the login's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onLogin(data.getStringExtra("email"));
        } else {
            callback.onCancel();
        }
        callback = null;
        return true;
    }
}
