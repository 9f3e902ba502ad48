/*
 * Carries an HTTP status, or 0 when the request failed before any status, together with a message;
 * toMessage picks the text to show the user, and toString keeps the code for logs.
 */
package com.pelridor.visited.core.network;

import android.content.Context;

import com.pelridor.visited.R;

public class ApiError {
    private final int code;
    private final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The message to show: the server's own, or a generic one when there is none.
     */
    public String toMessage(Context context) {
        return message == null || message.isEmpty() ? context.getString(R.string.message_error_title) : message;
    }

    @Override public String toString() {
        return "ApiError " + code + ": " + message;
    }
}
