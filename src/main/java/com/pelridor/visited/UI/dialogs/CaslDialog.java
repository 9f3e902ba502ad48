/*
 * A one-button alert whose only job is to report its dismissal; what happens next is up to the
 * listener.
 */
package com.pelridor.visited.UI.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelridor.visited.R;

/**
 * Says that without consent the account can't be kept. Its listener hears when it is dismissed.
 */
public class CaslDialog extends AlertDialog {
    public interface CaslDialogListener {
        void onCaslDialogDismissed();
    }

    public CaslDialog(Context context, final CaslDialogListener listener) {
        super(context);
        setTitle(R.string.DELETE_ACCOUNT);
        setMessage(context.getString(R.string.casl_dialog_message));
        // A null click listener still dismisses the dialog, as AlertDialog buttons do by default.
        setButton(BUTTON_POSITIVE, context.getString(R.string.message_ok), (OnClickListener) null);
        // Fires on every dismissal, whether by OK, Back or a tap outside, so the listener cannot
        // tell them apart.
        setOnDismissListener(new OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                listener.onCaslDialogDismissed();
            }
        });
    }
}
