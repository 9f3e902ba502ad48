/*
 * Keeps a launch count and an answered flag in the "rating" shared preferences. shouldShow reads
 * and increments the count once per launch, and the dialog's buttons write the values. Rate and
 * Never set answered, which stops the prompt for good. Later resets the count, so the prompt waits
 * for three more counted launches. Dismissing without a button changes nothing, so the prompt
 * returns on the next launch.
 */
package com.pelridor.visited.UI.modal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelridor.visited.R;

/**
 * Asks for a store rating from the third launch of the map on, until the user rates or says never;
 * later starts the count again.
 */
public class RatingPrompt extends DialogFragment {
    private static final int LAUNCHES_BEFORE_PROMPT = 3;
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";

    /**
     * A private-mode file read by both the static check and the dialog.
     */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    /**
     * Counts this launch.
     */
    public static boolean shouldShow(Context context) {
        // Every call counts as a launch, so this must run only once per launch.
        SharedPreferences store = store(context);
        int launches = store.getInt(LAUNCHES, 0) + 1;
        // apply writes asynchronously, but the in-memory value updates at once, so the next call
        // sees the new count.
        store.edit().putInt(LAUNCHES, launches).apply();
        // Calls 1 and 2 return false, and call 3 and every later call return true until the prompt
        // is answered.
        return !store.getBoolean(ANSWERED, false) && launches >= LAUNCHES_BEFORE_PROMPT;
    }

    public static RatingPrompt newInstance() {
        return new RatingPrompt();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences store = store(getContext());
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.rating_title)
                .setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        store.edit().putBoolean(ANSWERED, true).apply();
                        // The market scheme opens the store app's page for this package.
                        Uri page = Uri.parse("market://details?id=" + getContext().getPackageName());
                        startActivity(new Intent(Intent.ACTION_VIEW, page));
                    }
                })
                .setNeutralButton(R.string.rating_later, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The count is reset to 0, not to the threshold, so the next two calls
                        // return false and the third shows the prompt again.
                        store.edit().putInt(LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rating_never, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        store.edit().putBoolean(ANSWERED, true).apply();
                    }
                })
                .create();
    }
}
