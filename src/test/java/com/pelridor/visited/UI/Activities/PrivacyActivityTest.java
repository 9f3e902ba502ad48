/*
 * Checks the consent flow. launchIfRequired asks the server whether the signed-in account still
 * needs consent and yields either the consent screen's intent or an ApiError. Submitting with both
 * boxes ticked records approval in the default preferences. Without a signed-in user, both the
 * question and the submission fail, and that counts as no consent. Refusing consent leads to an
 * offer to delete the account, which ends in logout and the sign-in screen.
 */
package com.pelridor.visited.UI.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelridor.visited.AppTest;
import com.pelridor.visited.R;
import com.pelridor.visited.UI.dialogs.CaslDialog;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.network.ApiError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrivacyActivityTest extends AppTest {

    /**
     * The Intent for the consent screen when the server requires consent, else the ApiError.
     */
    private static Object askServer() {
        // Holds the Intent or the ApiError, whichever the callback delivers; waitFor stops once it
        // is set.
        final Object[] answer = new Object[1];
        PrivacyActivity.launchIfRequired(RuntimeEnvironment.getApplication(), new Callback<Intent>() {
            @Override public void onSuccess(Intent intent) {
                answer[0] = intent;
            }

            @Override public void onError(ApiError error) {
                answer[0] = error;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static PrivacyActivity submitBothBoxes() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        activity.findViewById(R.id.termsCheckBox).performClick();
        activity.findViewById(R.id.optInCheckBox).performClick();
        activity.findViewById(R.id.buttonSubmit).performClick();
        // Submitting goes to the server, so the screen finishes only after the answer is delivered
        // on the main looper.
        waitFor(activity::isFinishing);
        return activity;
    }

    private static boolean approved() {
        // Read under casl_approved, and false when it was never written.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("casl_approved", false);
    }

    @Test public void consentIsAskedUntilSubmitted() {
        signIn();
        assertEquals(PrivacyActivity.class.getName(), ((Intent) askServer()).getComponent().getClassName());
        PrivacyActivity activity = submitBothBoxes();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(approved());
        // After submitting, the server no longer asks, and that arrives as an error rather than an
        // intent.
        assertTrue(askServer() instanceof ApiError);
    }

    @Test public void serverErrorOnAskingOrSubmittingIsNoConsent() {
        // No sign-in here, so the server refuses the question.
        assertTrue(askServer() instanceof ApiError);
        PrivacyActivity activity = submitBothBoxes();
        // A failed submission still finishes the screen, but as canceled and without recording
        // approval.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(!approved());
    }

    @Test public void refusingConsentOffersDeletionWhichLogsOut() {
        signIn();
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Backing out shows a dialog instead of leaving.
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.termsCheckBox).performClick();
        activity.findViewById(R.id.buttonSubmit).performClick();
        // With only the terms box ticked, submitting brings up a dialog whose negative button
        // leads to the deletion dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof CaslDialog);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing that dialog ends with the user logged out and the sign-in screen started.
        waitFor(() -> AppState.getInstance().getUser() == null);
        waitForStart(StartupActivity.class);
    }
}
