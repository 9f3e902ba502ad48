/*
 * Drives the login screen: it first tries to resume a stored session and shows the email form only
 * when none can be restored. Sign-in can start from the typed email, a Facebook login or a Google
 * sign-in, and every route ends in loginWithEmail, which signs in through AuthResult and passes a
 * non-null result to onAuthSuccess. onAuthSuccess then replaces the whole task with either the
 * main screen or the first-time flow. A consent check run during creation decides whether the
 * privacy-policy and Facebook options stay visible.
 */
package com.pelridor.visited.UI.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.Activities.base.BaseActivity;
import com.pelridor.visited.UI.BackgroundImages;
import com.pelridor.visited.UI.ConsentChecker;
import com.pelridor.visited.UI.Messaging.Messenger;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.FacebookAuth;
import com.pelridor.visited.core.FacebookLoginListener;
import com.pelridor.visited.core.FacebookLoginResult;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.state.AuthResult;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.network.ApiError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.Random;

public class StartupActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created with the activity so its callback manager exists when onActivityResult forwards
     * Facebook results to it.
     */
    private FacebookAuth facebookAuth = new FacebookAuth();
    /**
     * Built in onCreate with enableAutoManage, which ties connect and disconnect to this
     * activity's lifecycle.
     */
    private GoogleApiClient googleApiClient;
    private View loginForm;
    private EditText emailField;

    /**
     * GONE removes the view from layout entirely, so hidden buttons leave no gap.
     */
    private void setViewHidden(int viewId, boolean isHidden) {
        int visibility = isHidden ? View.GONE : View.VISIBLE;
        findViewById(viewId).setVisibility(visibility);
    }

    private void initViews(Bundle bundle) {
        loginForm = findViewById(R.id.login_form);
        emailField = findViewById(R.id.login_email_field);
        LinearLayout facebookLayout = findViewById(R.id.login_facebook);
        LinearLayout googleLayout = findViewById(R.id.login_google);
        Button privacyPolicyButton = findViewById(R.id.login_privacy_policy);
        //  Restore previously entered email
        if (bundle != null)
            emailField.setText(bundle.getString(EMAIL_EXTRA, ""));

        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String privacyUrl = getString(R.string.privacy_policy_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(privacyUrl));
                startActivity(i);
            }});

        Button termsOfUseButton = findViewById(R.id.login_terms_use);
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.terms_of_use_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }});

        Button doneButton = findViewById(R.id.login_signup_button);
        // getPreferences is private to this activity, so this flag is separate from the app-wide
        // defaults other screens read.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        boolean hasLoggedIn = sharedPref.getBoolean("com.visited.hasloggedIn", false);
        // After any earlier successful sign-in the button reads "login" instead of its sign-up
        // label.
        if (hasLoggedIn) {
            doneButton.setText(R.string.login);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The progress message is dismissed by loginWithEmail's callback on either
                // outcome.
                showMessage(R.string.create_new_account);
                loginWithEmail(emailField.getText().toString());
            }
        });

        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookAuth.login(StartupActivity.this, new FacebookLoginListener() {
                    @Override
                    public void onResult(FacebookLoginResult result) {
                        // Only NO_EMAIL gets feedback here; other results are ignored, and a
                        // usable email arrives through onEmail instead.
                        switch (result) {
                            case NO_EMAIL:
                                Messenger.getInstance().show(StartupActivity.this, Messenger.MessagePriority.high, R.string.facebook_email_required);
                                break;
                        }
                    }

                    @Override
                    public void onEmail(String email) {
                        loginWithEmail(email);
                    }
                });
            }
        });

        googleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGoogleSignIn();
            }
        });
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
        view.setEnabled(false);
    }

    private void onAuthSuccess(AuthResult authResult) {
        Messenger.getInstance().dismiss();
        // The same user id is used as both the crash-report identifier and user name.
        Crashlytics.setUserIdentifier(authResult.getUserId());
        Crashlytics.setUserName(authResult.getUserId());

        Selection selection = authResult.getSelection();
        Intent intent;
        // A CLEAR selection goes straight to the main screen; any other selection opens the
        // first-time flow with its id passed as an extra.
        if (selection == Selection.CLEAR) {
            intent = new Intent(StartupActivity.this, VisitedActivity.class);
        } else {
            intent = new Intent(StartupActivity.this, FirstTimeActivity.class);
            intent.putExtra("com.ftue.selection", selection.getId());
        }

        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the next screen cannot
        // return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Also finished explicitly so this instance does not linger.
        finish();
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "Google sign in Result status:" + result.getStatus());
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            String email = result.getSignInAccount().getEmail();
            showMessage(R.string.welcome_back);
            loginWithEmail(email);
        } else {
            // On failure the raw status text is shown, since no email is available to continue.
            Messenger.getInstance().show(StartupActivity.this, Messenger.MessagePriority.high, result.getStatus().toString());
        }
    }

    private void loginWithEmail(String email) {
        //  Attempt to sign in
        AuthResult.signIn(email, new Callback<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                dismissMessage();
                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The flag is stored before the null check, so even a null result marks the device
                // as having logged in.
                editor.putBoolean("com.visited.hasloggedIn", true);
                editor.apply();
                // A null result only dismisses the message and leaves the user on this screen.
                if (result != null) {
                    onAuthSuccess(result);
                }
            }

            @Override
            public void onError(ApiError error) {
                dismissMessage();
                showErrorMessage(error.toMessage(getApplicationContext()));
            }
        });
    }

    private void showErrorMessage(String message) {
        Messenger.getInstance().show(this, Messenger.MessagePriority.high, message);
    }

    private void showMessage(int string) {
        Messenger.getInstance().show(this, string);
    }

    //  Select a random background for the app
    private void showRandomBackground() {
        Random rand = new Random();
        // nextInt(6) gives 0..5, so the name ranges login_bg_1..login_bg_6; for example 2 gives
        // "login_bg_3", looked up by name among drawables.
        int backgroundNumber = rand.nextInt(6) + 1;
        String resourceString = "login_bg_" + backgroundNumber;
        int resource = getResources().getIdentifier(resourceString, "drawable", getPackageName());
        ImageView imageView = findViewById(R.id.login_background);

        BackgroundImages.setBackground(resource, imageView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to Facebook's callback manager, which handles only its own request
        // codes; Google results are matched separately below.
        facebookAuth.getCallbackManager().onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }
    }

    @Override
    public void onBackPressed() {
        // After the default Back handling, the home screen is launched and the process is ended
        // outright, so relaunching starts from scratch.
        super.onBackPressed();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
        System.exit(0);
    }

    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setStatusBarColor(Color.BLACK);

        // Only constructed; the instance is not kept.
        new RegionRepository();

        // Configure Google sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        initViews(savedInstanceState);
        showRandomBackground();

        //  Tint the status bar
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintAlpha(0.5f);
        tintManager.setTintResource(R.color.black);


        AppState appState = AppState.getInstance();
        AppState.SessionState sessionState = appState.getSessionState();

        // Anything but Active means a session may still be restorable: the form stays hidden
        // behind a welcome message until the listener reports the outcome.
        if (sessionState != AppState.SessionState.Active) {
            hideLoginForm();
            Messenger.getInstance().show(StartupActivity.this, R.string.welcome_back);
            // The listener is registered before restore() so that no outcome it reports can be
            // missed.
            appState.addListener(new AppState.SessionListener() {
                @Override
                public void onSessionEnded() {
                    Messenger.getInstance().dismiss();
                    revealLoginForm();
                }

                @Override
                public void onSessionActive(AuthResult auth) {
                    Messenger.getInstance().dismiss();

                    // A null auth only dismisses the message; the form stays hidden.
                    if (auth != null)
                        onAuthSuccess(auth);
                }

                @Override
                public void onSessionError(String errorMessage) {
                    Messenger.getInstance().dismiss();
                    showErrorMessage("Whoops! " + errorMessage);
                    revealLoginForm();
                }
            });

            appState.restore();
        } else {
            // An already active session skips the form and goes straight to onAuthSuccess when an
            // auth result is held.
            AuthResult auth = AppState.getInstance().getAuthResult();

            if (auth != null)
                onAuthSuccess(auth);
        }

        // Runs on both session paths; when hideSocial is true the privacy-policy and Facebook
        // buttons are removed and the scroll view jumps to the bottom.
        ConsentChecker.checkConsent(this, new ConsentChecker.ConsentListener() {
            @Override
            public void onConsentChecked(boolean hideSocial) {
                setViewHidden(R.id.login_privacy_policy, hideSocial);
                setViewHidden(R.id.login_facebook, hideSocial);
                ScrollView scrollView = findViewById(R.id.login_scroll_view);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * GONE plus disabled, so the hidden form neither takes space nor accepts input.
     */
    private void hideLoginForm() {
        hideView(loginForm);
    }

    private void revealLoginForm() {
        loginForm.setVisibility(View.VISIBLE);
        // Order matters: each view's start delay is its index times the stagger, so the logo fades
        // in first and the email field after it.
        final View[] viewsToReveal = new View[]{findViewById(R.id.login_app_logo), emailField};

        int i = 0;
        for (final View view : viewsToReveal) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0f);
            // Views start transparent and disabled so nothing can be tapped mid-fade.
            view.setEnabled(false);

            //  Reveal views with fade animation.
            ViewPropertyAnimator animator = view
                    .animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(R.integer.login_fade_length))
                    .setStartDelay(getResources().getInteger(R.integer.login_fade_stagger) * i)
                    .withLayer();

            // Only the last view gets an end action; it has the longest delay and the same
            // duration, so it finishes last and re-enables everything at once.
            if (i == viewsToReveal.length - 1) {
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        loginForm.setEnabled(true);

                        for (View revealedView : viewsToReveal) {
                            revealedView.setEnabled(true);
                        }
                    }
                });
            }

            animator.start();
            i++;
        }
    }

    private void dismissMessage() {
        Messenger.getInstance().dismiss();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; the Google button stays active after a connection failure.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public String getScreenName() {
        return "Log In screen";
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //  Preserve text in the email field
        if (emailField.getText().length() > 0)
            outState.putString(EMAIL_EXTRA, emailField.getText().toString());
    }

    /**
     * Request code that routes the Google sign-in result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "com.visited.Login";
    /**
     * Bundle key shared by onSaveInstanceState and initViews for the typed email.
     */
    private static final String EMAIL_EXTRA = "com.startup.email";
}
