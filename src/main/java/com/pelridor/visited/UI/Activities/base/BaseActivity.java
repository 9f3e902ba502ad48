/*
 * Base class for the app's screens. Its lifecycle methods run the consent hook on every start and
 * report the screen name on every resume. Its helpers read the signed-in user from AppState, with
 * getRegistry as the entry point. When nobody is signed in, getRegistry and the region lookups
 * built on it all return null.
 */
package com.pelridor.visited.UI.Activities.base;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.Activities.StartupActivity;
import com.pelridor.visited.UI.Messaging.Messenger;
import com.pelridor.visited.VisitedApplication;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.User;
import com.pelridor.visited.core.model.state.VisitRegistry;

/**
 * What every screen shares: screen tracking, the consent check on start, the signed-in user's
 * registry and logging out.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract String getScreenName();

    @Override protected void onStart() {
        super.onStart();
        // The hook runs after super.onStart and on every start, not only the first.
        onStartPrivacyCheck();
    }

    @Override protected void onResume() {
        super.onResume();
        ((VisitedApplication) getApplication()).trackScreen(getScreenName());
    }

    /**
     * Called each time the screen starts; screens that need the user's consent ask for it here.
     */
    protected void onStartPrivacyCheck() {
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    public void logOut() {
        // The state is cleared before StartupActivity starts. NEW_TASK with CLEAR_TASK removes
        // every activity in the task, so Back cannot return to a signed-in screen.
        AppState.getInstance().logOut();
        Intent intent = new Intent(this, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected VisitRegistry getRegistry() {
        User user = AppState.getInstance().getUser();
        return user == null ? null : user.getVisitRegistry();
    }

    /**
     * The top-level region lived in, or null.
     */
    protected Region getSelectedRegion() {
        VisitRegistry registry = getRegistry();
        if (registry == null) {
            return null;
        }
        // Only top-level regions are checked, in repository order; if several are LIVED, the first
        // one is returned.
        for (Region region : RegionRepository.getAll()) {
            if (registry.statusOf(region) == Selection.LIVED) {
                return region;
            }
        }
        return null;
    }

    /**
     * The region whose airports to offer: one lived in at its finest level that has airports.
     */
    protected Region getAirportRegion() {
        VisitRegistry registry = getRegistry();
        if (registry == null) {
            return null;
        }
        // Walks the registry's LIVED regions and returns the first that also passes isLived and
        // has airports; if none does, the result is null.
        for (Region region : registry.regionsWith(Selection.LIVED)) {
            if (region.isLived() && region.hasAirports()) {
                return region;
            }
        }
        return null;
    }

    protected void showLoadError() {
        // High priority shows the message as a long toast.
        Messenger.getInstance().show(this, Messenger.MessagePriority.high, R.string.message_load_error);
    }
}
