/*
 * Keeps one instance, created by initialize; until initialize runs, getInstance returns null. The
 * session lives in two places. The AuthResult in memory decides getUser and getSessionState, and
 * the email in the "session" preferences file survives a restart. startSession and logOut change
 * both together. restore reads the email back and signs in again, and AuthResult.signIn calls
 * startSession before any listener hears the result.
 */
package com.pelridor.visited.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelridor.visited.core.model.state.AuthResult;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.model.state.Preferences;
import com.pelridor.visited.core.model.state.User;
import com.pelridor.visited.core.network.ApiError;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's context, preferences and signed-in session. The session's email is saved so that
 * restore() can sign in again after a restart.
 */
public class AppState {
    public enum SessionState { Ended, Active }

    public interface SessionListener {
        void onSessionEnded();
        void onSessionActive(AuthResult auth);
        void onSessionError(String errorMessage);
    }

    private static final String EMAIL = "email";
    private static AppState instance;
    private final Context context;
    private final Preferences preferences;
    private final SharedPreferences session;
    private final List<SessionListener> listeners = new ArrayList<>();
    private AuthResult authResult;

    private AppState(Context context) {
        this.context = context;
        preferences = new Preferences(context);
        session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static void initialize(Context context) {
        // The application context is kept, so the singleton never holds on to an activity.
        instance = new AppState(context.getApplicationContext());
    }

    public static AppState getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public AuthResult getAuthResult() {
        return authResult;
    }

    public User getUser() {
        // Returns null whenever no session is active.
        return authResult == null ? null : authResult.getCurrent();
    }

    public SessionState getSessionState() {
        return authResult == null ? SessionState.Ended : SessionState.Active;
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void startSession(AuthResult authResult, String email) {
        this.authResult = authResult;
        session.edit().putString(EMAIL, email).apply();
    }

    public void logOut() {
        authResult = null;
        session.edit().remove(EMAIL).apply();
    }

    /**
     * Signs in again with the saved email. The listeners added so far hear once how it ends.
     */
    public void restore() {
        // The listeners are copied and then cleared, so each one hears a single outcome of this
        // restore. Listeners added later wait for the next restore.
        final List<SessionListener> waiting = new ArrayList<>(listeners);
        listeners.clear();
        String email = session.getString(EMAIL, null);
        // No saved email means there was no earlier session or the user logged out. In that case
        // the listeners hear onSessionEnded at once, before restore returns.
        if (email == null) {
            for (SessionListener listener : waiting) {
                listener.onSessionEnded();
            }
            return;
        }
        AuthResult.signIn(email, new Callback<AuthResult>() {
            @Override public void onSuccess(AuthResult result) {
                for (SessionListener listener : waiting) {
                    listener.onSessionActive(result);
                }
            }

            @Override public void onError(ApiError error) {
                for (SessionListener listener : waiting) {
                    // The error is turned into readable text using the application context.
                    listener.onSessionError(error.toMessage(context));
                }
            }
        });
    }
}
