/*
 * Keeps one CallbackManager per instance and turns its login answer into a FacebookLoginResult.
 * The activity's results must reach that same manager, so login and getCallbackManager must be
 * used on one instance.
 */
package com.pelridor.visited.core;

import android.app.Activity;

import com.facebook.CallbackManager;

/**
 * Facebook sign-in: the listener hears the outcome, and the account's email when there is one. The
 * login's answer arrives through the activity's onActivityResult and getCallbackManager().
 */
public class FacebookAuth {
    private final CallbackManager callbackManager = new CallbackManager();

    public void login(Activity activity, final FacebookLoginListener listener) {
        callbackManager.logIn(activity, new CallbackManager.LoginCallback() {
            @Override public void onLogin(String email) {
                // A null or empty email counts as NO_EMAIL, and onEmail is then never called.
                if (email == null || email.isEmpty()) {
                    listener.onResult(FacebookLoginResult.NO_EMAIL);
                    return;
                }
                // On success, onResult comes before onEmail.
                listener.onResult(FacebookLoginResult.SUCCESS);
                listener.onEmail(email);
            }

            @Override public void onCancel() {
                listener.onResult(FacebookLoginResult.CANCELLED);
            }
        });
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }
}
