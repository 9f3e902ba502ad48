/*
 * Drives the sign-in screen against the local API server. It covers the form's default and
 * consent-region layouts, email sign-in that sends new accounts to onboarding and known ones to
 * the map, and error toasts. It also covers sign-in through the two external providers, faked by
 * handing back activity results, the policy and terms links, and the automatic restore of a saved
 * session. Server answers arrive on the main looper, so every check that depends on one waits with
 * waitFor or waitForStart.
 */
package com.pelridor.visited;

import static com.pelridor.visited.core.model.state.Selection.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelridor.visited.UI.Activities.FirstTimeActivity;
import com.pelridor.visited.UI.Activities.StartupActivity;
import com.pelridor.visited.UI.Activities.VisitedActivity;
import com.pelridor.visited.core.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class StartupActivityTest extends AppTest {

    private static StartupActivity start() {
        // Built with no intent, unlike the launcher test below.
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    private static void signUp(StartupActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.login_email_field)).setText(email);
        // Clicking sends the typed email; what happens next depends on the server's answer.
        activity.findViewById(R.id.login_signup_button).performClick();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test public void appStartShowsTheSignInForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelridor.visited");
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // Confirms that the manifest's Application class was created for the launch.
        assertTrue(activity.getApplication() instanceof VisitedApplication);
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_email_field));
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_facebook));
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_privacy_policy));
        assertNotNull(((ImageView) activity.findViewById(R.id.login_background)).getDrawable());
        // The status bar tint: half black over the translucent status bar.
        assertEquals(0.5f, ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(1).getAlpha(), 0);
        // The second Tracker log entry must name the Log In screen, so the order of events tracked
        // at start matters.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("Log In screen"));
    }

    /**
     * The German locale qualifier gives the consent-region layout: the privacy policy and Facebook
     * rows are gone, and Google stays.
     */
    @Test @Config(qualifiers = "de-rDE") public void consentRegionHidesPolicyAndFacebookRows() {
        StartupActivity activity = start();
        assertEquals(View.GONE, visibility(activity, R.id.login_privacy_policy));
        assertEquals(View.GONE, visibility(activity, R.id.login_facebook));
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_google));
    }

    @Test public void emailSignInRoutesNewAccountsToOnboardingAndKnownOnesToTheMap() {
        String email = newEmail();
        StartupActivity activity = start();
        signUp(activity, email);
        Intent next = waitForStart(FirstTimeActivity.class);
        // A new account opens onboarding at the LIVED step; -1 would mean the extra is missing.
        assertEquals(LIVED.getId(), next.getIntExtra("com.ftue.selection", -1));

        // After logout the screen shows Log in, and the same email, now a known account, goes to
        // the map.
        AppState.getInstance().logOut();
        StartupActivity again = start();
        assertEquals("Log in", ((Button) again.findViewById(R.id.login_signup_button)).getText().toString());
        signUp(again, email);
        waitForStart(VisitedActivity.class);
    }

    @Test public void refusedEmailOrUnreachableServerShowsTheError() {
        StartupActivity activity = start();
        // An empty email is refused with a validation message.
        signUp(activity, "");
        waitFor(() -> "Please enter a valid email address.".equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the connection fails, and the exception's message reaches the
        // toast through ApiError.
        stopServer();
        signUp(activity, newEmail());
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("refused"));
        // A failed sign-in keeps the screen open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test public void facebookSignsInWithTheEmailItHandsBack() {
        StartupActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.login_facebook).performClick();
        // A result with no email extra is rejected with the email-required message.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.facebook_email_required), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.login_facebook).performClick();
        Intent login = shadow.getNextStartedActivity();
        // The email is read from the result's email extra, and a new account lands in onboarding.
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("email", newEmail()));
        waitForStart(FirstTimeActivity.class);
    }

    @Test public void googleSignsInWithItsResultOrShowsItsStatus() {
        StartupActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.login_google).performClick();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // A canceled result shows its status extra as the toast.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("status", "CANCELED"));
        assertEquals("CANCELED", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.login_google).performClick();
        // The captured intent is reused for the second result; only the result's extras matter.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("email", newEmail()));
        waitForStart(FirstTimeActivity.class);
    }

    @Test public void policyAndTermsButtonsOpenTheirPages() {
        StartupActivity activity = start();
        activity.findViewById(R.id.login_privacy_policy).performClick();
        activity.findViewById(R.id.login_terms_use).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        // Taken most recent first, so terms comes out before policy.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), policy.getDataString());
        assertEquals(activity.getString(R.string.terms_of_use_url), terms.getDataString());
    }

    @Test public void savedSessionSignsInAgainByItself() {
        signIn();
        // Re-initialises AppState as a restart would; the session saved by signIn must still be
        // found.
        AppState.initialize(RuntimeEnvironment.getApplication());
        StartupActivity activity = start();
        // A saved session skips the form: it is hidden, a welcome-back toast shows, and the map
        // opens once the server answers.
        assertEquals(View.GONE, visibility(activity, R.id.login_form));
        assertEquals(activity.getString(R.string.welcome_back), ShadowToast.getTextOfLatestToast());
        waitForStart(VisitedActivity.class);
    }

    @Test public void failedRestoreShowsWhoopsAndTheForm() {
        // Seeds a session with an invalid email, so the automatic restore fails and the form is
        // shown again after the Whoops toast.
        AppState.getInstance().startSession(null, "not an email");
        StartupActivity activity = start();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Whoops! "));
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_form));
    }
}
