/*
 * A single app-wide instance that holds at most one toast. Every show path cancels the current
 * toast before making the next. The loading and hide methods are just ordinary toasts and
 * cancellations.
 */
package com.pelridor.visited.UI.Messaging;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the app's messages as toasts, one at a time: a new message replaces the one showing.
 */
public class Messenger {
    public enum MessagePriority { normal, high }

    private static final Messenger instance = new Messenger();
    /**
     * Shared by every caller of the singleton.
     */
    private Toast toast;

    public static Messenger getInstance() {
        return instance;
    }

    public void show(Context context, int message) {
        show(context, MessagePriority.normal, context.getString(message));
    }

    public void show(Context context, MessagePriority priority, int message) {
        show(context, priority, context.getString(message));
    }

    public void show(Context context, MessagePriority priority, String message) {
        dismiss();
        // Priority only sets the length: high shows LENGTH_LONG and normal shows LENGTH_SHORT.
        int duration = priority == MessagePriority.high ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // The application context keeps the toast from holding on to an activity.
        toast = Toast.makeText(context.getApplicationContext(), message, duration);
        toast.show();
    }

    public void showLoading(Context context, int message) {
        // A loading message is an ordinary short toast; hideLoading cancels whatever toast is
        // showing, loading or not.
        show(context, message);
    }

    public void hideLoading() {
        dismiss();
    }

    public void dismiss() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void hide() {
        dismiss();
    }
}
