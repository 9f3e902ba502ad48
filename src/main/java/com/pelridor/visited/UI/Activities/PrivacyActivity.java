/*
 * Presents a consent screen with two link-bearing checkboxes, terms and opt-in, and submits only
 * once both are ticked. The static launchIfRequired queries the server's casl endpoint and either
 * hands back an intent for this screen or reports failure through the callback's error path.
 * Submitting posts YES/NO values, records the outcome under casl_approved in the default
 * preferences, sets the activity result and finishes. Leaving by Back or by an incomplete submit
 * shows a non-cancelable dialog whose second button opens CaslDialog, and dismissing that dialog
 * logs the user out.
 */
package com.pelridor.visited.UI.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.Activities.base.BaseActivity;
import com.pelridor.visited.UI.dialogs.CaslDialog;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.network.ApiError;
import com.pelridor.visited.core.network.ApiResponse;
import com.pelridor.visited.core.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyActivity extends BaseActivity implements CaslDialog.CaslDialogListener {
    private final String tag = "PrivacyActivity";
    /**
     * Bound in onCreate and read by SubmitClickListener.onClick, so a click before onCreate has
     * run is not expected.
     */
    private AppCompatCheckBox termsCheckBox;
    private AppCompatCheckBox optInCheckBox;

    /**
     * Html.fromHtml turns the string resource's markup into styled spans, and LinkMovementMethod
     * makes any links inside them tappable without the tap also toggling the whole box's text
     * selection.
     */
    private void setCheckBoxText(int id, AppCompatCheckBox view) {
        CharSequence text = Html.fromHtml(getString(id));

        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //  Asks the server whether CASL consent is required and hands back an intent for this screen if it is
    static void launchIfRequired(final Context context, final Callback<Intent> callback) {
        ApiClient.get("casl", new ApiClient.ApiClientListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The cast assumes the endpoint answers with a JSON object body.
                JSONObject data = (JSONObject) response.getData();
                try {
                    // A missing or non-boolean "required" key throws JSONException, which falls
                    // through to the not-required path below.
                    if (data.getBoolean("required")) {
                        Intent intent = new Intent(context, PrivacyActivity.class);
                        callback.onSuccess(intent);
                    } else {
                        sendNotRequired();
                    }
                } catch (JSONException e) {
                    sendNotRequired();
                }
            }

            // Not-required is reported through onError with code 0, so callers must treat this
            // error as "skip the screen" and not as a failure to show.
            void sendNotRequired() {
                callback.onError(new ApiError(0, "CASL not required"));
            }

            @Override
            public void onError(ApiError error) {
                // Network or server failures are folded into the same not-required outcome, so an
                // unreachable server never blocks the caller.
                sendNotRequired();
            }
        });
    }

    private void showAgreementRequiredDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.message_error_title);
        // Non-cancelable, so Back or an outside touch cannot close it; the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        builder.setMessage("You must agree to both our terms and opt in order to continue using Visited.");
        builder.setNegativeButton(R.string.DELETE_ACCOUNT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The negative button does not close this screen; it opens CaslDialog, whose
                // dismissal calls onCaslDialogDismissed.
                showCaslDialog();
            }
        });
        builder.setPositiveButton(R.string.message_ok, null);
        builder.show();
    }

    @Override
    public void onCaslDialogDismissed() {
        // Dismissing CaslDialog always ends in a logout from this screen.
        logOut();
    }

    void showCaslDialog() {
        new CaslDialog(this, this).show();
    }

    @Override
    public String getScreenName() {
        return "CASL";
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes this activity; it only repeats the agreement
        // dialog.
        showAgreementRequiredDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        termsCheckBox = findViewById(R.id.termsCheckBox);
        setCheckBoxText(R.string.PRIVACY_TERMS_TEXT, termsCheckBox);

        optInCheckBox = findViewById(R.id.optInCheckBox);
        setCheckBoxText(R.string.PRIVACY_OPT_IN_AGREEMENT, optInCheckBox);

        Button submit = findViewById(R.id.buttonSubmit);
        submit.setOnClickListener(new SubmitClickListener());
    }

    private class SubmitClickListener implements View.OnClickListener {
        private SharedPreferences.Editor createPrefsEditor() {
            // Default shared preferences are app-wide, so casl_approved written here is visible to
            // other screens.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrivacyActivity.this);
            return prefs.edit();
        }

        private void submitConsent(final boolean terms, final boolean optIn) {
            JSONObject jsonObject = buildConsentJson(terms, optIn);
            // Null only when JSON building throws; nothing is posted and the screen stays open for
            // another try.
            if (null == jsonObject) {
                return;
            }

            // The result intent carries no extras; callers learn the outcome only from the result
            // code.
            final Intent result = new Intent();
            final SharedPreferences.Editor editor = createPrefsEditor();

            ApiClient.post("casl", jsonObject, new ApiClient.ApiClientListener() {
                @Override
                public void onSuccess(ApiResponse response) {
                    Log.d(tag, "Successfully updated");

                    // With terms true the user is marked approved and the caller gets RESULT_OK;
                    // otherwise the flag is stored false with RESULT_CANCELED.
                    if (terms) {
                        editor.putBoolean("casl_approved", true);
                        Log.d(tag, "casl approved, set Result ok");
                        setResult(RESULT_OK, result);
                    } else {
                        editor.putBoolean("casl_approved", false);
                        Log.d(tag, "casl is not approved");
                        setResult(RESULT_CANCELED, result);
                    }
                    editor.apply();
                    Log.d(tag, "Finishing activity");
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    Log.e(tag, "Error: " + error.toString());
                    Log.d(tag, "error, casl is not approved");
                    editor.putBoolean("casl_approved", false);
                    setResult(RESULT_CANCELED, result);

                    // commit writes to disk synchronously before finish, whereas the success path
                    // uses apply, which queues the write.
                    editor.commit();
                    Log.d(tag, "Finishing activity");
                    finish();
                }
            });
        }

        JSONObject buildConsentJson(boolean terms, boolean optIn) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The server receives strings, not booleans, e.g. terms=true and optIn=false gives
                // {"terms":"YES","optIn":"NO"}.
                jsonObject.put("terms", terms ? "YES" : "NO");
                jsonObject.put("optIn", optIn ? "YES" : "NO");
                return jsonObject;
            } catch (JSONException e) {
                Log.d(tag, "Error creating json");
                Log.e(tag, e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onClick(View view) {
            boolean terms = termsCheckBox.isChecked();
            boolean optIn = optInCheckBox.isChecked();

            // Both boxes must be ticked; for example terms ticked with opt-in clear shows the
            // dialog and sends nothing.
            if (!optIn || !terms) {
                showAgreementRequiredDialog();
                return;
            }

            submitConsent(terms, optIn);
        }

    }
}
