/*
 * An AuthResult is made only by signIn from the server's login reply, and each one builds its own
 * User from the user id. signIn posts the email to the login endpoint, reads userId and selection
 * from the JSON reply and passes the result on.
 */
package com.pelridor.visited.core.model.state;

import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.network.ApiClient;
import com.pelridor.visited.core.network.ApiError;
import com.pelridor.visited.core.network.ApiResponse;
import com.pelridor.visited.core.network.JsonResponse;

import org.json.JSONObject;

import java.util.Collections;

/**
 * A signed-in account: its id, the onboarding step the server gives (LIVED for a new account,
 * CLEAR once known) and the user's data.
 */
public class AuthResult {
    private final String userId;
    private final Selection selection;
    private final User current;

    private AuthResult(String userId, Selection selection) {
        this.userId = userId;
        this.selection = selection;
        current = new User(userId);
    }

    /**
     * Signs in with the email at the API server. The account becomes the session in AppState before
     * the callback hears of it.
     */
    public static void signIn(final String email, final Callback<AuthResult> callback) {
        JSONObject body = new JSONObject(Collections.singletonMap("email", email));
        ApiClient.post("login", body, new ApiClient.ApiClientListener() {
            @Override public void onSuccess(ApiResponse response) {
                JSONObject json = ((JsonResponse) response).getJson();
                // Missing fields do not throw, because optString and optInt fall back to defaults;
                // the selection id is then resolved through Selection.fromId.
                AuthResult result = new AuthResult(json.optString("userId"), Selection.fromId(json.optInt("selection")));
                // This runs before the callback, so AppState.getUser already returns this account
                // when the caller runs.
                AppState.getInstance().startSession(result, email);
                callback.onSuccess(result);
            }

            @Override public void onError(ApiError error) {
                // Failures pass through unchanged, and the session is left as it was.
                callback.onError(error);
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    public Selection getSelection() {
        return selection;
    }

    public User getCurrent() {
        return current;
    }
}
