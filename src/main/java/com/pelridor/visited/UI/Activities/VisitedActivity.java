/*
 * Runs the main map screen. It builds the toolbar (region search, a percent/count goal switch, a
 * side bar button and a share menu), adds the stats bar and legend fragments, and turns map taps,
 * search picks and selection results into selection dialogs, drill-down screens and privacy
 * screens. Modals share one container and are tracked by modalFragment: showModal waits for the
 * side bar to finish closing, and dismissModal clears the state only when its animation ends. The
 * paused flag, set in onPause and onSaveInstanceState and cleared in onCreate and onResume, blocks
 * selection dialogs and holds back the rating prompt.
 */
package com.pelridor.visited.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.pelridor.visited.MapView.MapView;
import com.pelridor.visited.R;
import com.pelridor.visited.UI.RegionSearchAdapter;
import com.pelridor.visited.UI.Activities.base.BaseActivity;
import com.pelridor.visited.UI.selection.LegendFragment;
import com.pelridor.visited.UI.selection.SelectionDialog;
import com.pelridor.visited.UI.selection.SelectionStore;
import com.pelridor.visited.UI.selection.share.list.ShareListTask;
import com.pelridor.visited.UI.selection.share.map.ShareMapTask;
import com.pelridor.visited.UI.modal.ModalFragment;
import com.pelridor.visited.UI.modal.RatingPrompt;
import com.pelridor.visited.UI.modal.LocationInfoFragment;
import com.pelridor.visited.UI.modal.picker.ListPickerFragment;
import com.pelridor.visited.UI.StatsBarFragment;
import com.pelridor.visited.UI.sidebar.SideBarFragment;
import com.pelridor.visited.UI.Messaging.Messenger;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.model.state.LegendSelection;
import com.pelridor.visited.core.model.state.Preferences;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.VisitRegistry;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.network.ApiError;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Serves as the listener for the map view, the selection dialog, the list picker, Preferences and
 * the visit registry, so each of them calls back into this activity.
 */
public final class VisitedActivity extends BaseActivity
        implements MapView.MapListener,
        SelectionDialog.Listener,
        ListPickerFragment.Listener,
        Preferences.Listener, VisitRegistry.Listener{

    /**
     * Assigned in setupGoalSwitch, which initializeViews calls, so it stays null until the views
     * are set up; the goal switch and onLocationsSelected both use it.
     */
    private Preferences goalManager;

    private MapView mapView;
    private LegendFragment legendFragment;
    /**
     * Holds the same view id that modal fragments are added into, so showing it, hiding it or
     * animating it acts on the current modal.
     */
    private View modalContainer;
    /**
     * The modal currently on screen, or null. During a dismiss animation it still points at the
     * outgoing modal until that animation ends or showModal replaces it.
     */
    private ModalFragment modalFragment;
    private View sideBarBackground;
    private View sideBarContainer;
    private SwitchCompat goalViewSwitch;
    private AutoCompleteTextView searchView;
    private SideBarFragment sideBarFragment;

    /**
     * Keeps initializeViews to a single pass, so listeners are not set twice and fragments are not
     * added twice.
     */
    private boolean toolbarInitialized = false;
    /**
     * Set true as soon as the open animation starts and false at the start of closeSideBar, so
     * back presses and showModal see the new state before the animation finishes.
     */
    private boolean sideBarOpen = false;
    private boolean paused = false;
    /**
     * Records that the delayed rating prompt fired while paused, so onResume can show it.
     */
    private boolean ratingDue = false;

    private void scheduleRatingDialog() {
        if (!RatingPrompt.shouldShow(this))
            return;

        // The rating prompt is shown five seconds later, only when RatingPrompt allows it; while
        // paused, onResume shows it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler was created on the thread that called scheduleRatingDialog (the main
                // thread, through onCreate), so this runs on the UI thread.
                if (paused) ratingDue = true;
                else RatingPrompt.newInstance().show(getSupportFragmentManager(), "RatingDialog");
            }
        }, 5000);
    }

    /**
     * Sizes the side bar and wires its open button and background. Both views start GONE, and the
     * fragment is created only when the button is tapped.
     */
    private void setupSideBar() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        sideBarContainer = findViewById(R.id.container_side_bar_container);
        sideBarBackground = findViewById(R.id.container_side_bar_background);

        ViewGroup.LayoutParams layoutParams = sideBarContainer.getLayoutParams();
        final int actionBarHeight = getResources().getDimensionPixelSize(
                R.dimen.abc_action_bar_default_height_material);

        // Leaves a strip one action bar height wide where the dim background shows. For example, a
        // 1080 px screen with a 168 px action bar height gives a side bar 912 px wide.
        layoutParams.width = size.x - actionBarHeight;

        sideBarContainer.setLayoutParams(layoutParams);

        sideBarContainer.setVisibility(View.GONE);
        sideBarBackground.setVisibility(View.GONE);

        // close when the side bar background is clicked
        sideBarBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSideBar(true, null);
            }
        });

        ImageButton sideBarMenuButton = findViewById(R.id.toolbar_sidebar_button);

        sideBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new fragment is created on every open. closeSideBar removes it and nulls this
                // field when its close animation ends.
                sideBarFragment = new SideBarFragment();

                showFragment(R.id.container_side_bar_container, sideBarFragment);
                hideKeyboard();
                sideBarContainer.setVisibility(View.VISIBLE);
                sideBarBackground.setVisibility(View.VISIBLE);
                // Set before the animations start, so a back press during the open animation
                // already closes the bar.
                sideBarOpen = true;

                Animation openAnim = AnimationUtils.loadAnimation(VisitedActivity.this, R.anim.drawer_open);

                openAnim.setDuration(getResources().getInteger(R.integer.drawer_animation_duration));
                openAnim.setInterpolator(new DecelerateInterpolator());

                sideBarContainer.startAnimation(openAnim);

                Animation backgroundAnimation = AnimationUtils.loadAnimation(VisitedActivity.this, R.anim.fade_in);
                backgroundAnimation.setDuration(getResources().getInteger(R.integer.drawer_animation_duration));
                sideBarBackground.startAnimation(backgroundAnimation);

            }
        });
    }

    private void setupSearch() {
        searchView = findViewById(R.id.toobar_search_view);
        final RegionSearchAdapter adapter = new RegionSearchAdapter(this);
        // A threshold of 1 makes the adapter suggest regions after the first character typed.
        searchView.setThreshold(1);
        searchView.setAdapter(adapter);

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The region is read from the adapter before the text is cleared, because clearing
                // the text can refilter the adapter's list.
                Region region = adapter.getRegion(position);
                showSelectionDialog(region);
                mapView.focusRegion(region);
                searchView.setText(null);
                // Hides the keyboard and drops focus so that the map and the dialog are not
                // covered by the keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
            }
        });
    }

    private void setupGoalSwitch() {

        goalManager = AppState.getInstance().getPreferences();
        goalViewSwitch = findViewById(R.id.container_goal_view_switch);

        goalViewSwitch.setVisibility(View.VISIBLE);
        // Both tint lists hold only the enabled state, so the thumb stays white and the track
        // light gray whether the switch is checked or not.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}
        };
        int thumbColors[] = new int[]{Color.WHITE};
        int trackColors[] = new int[]{Color.LTGRAY};

        goalViewSwitch.setThumbTintList(new ColorStateList(states, thumbColors));
        goalViewSwitch.setTrackTintList(new ColorStateList(states, trackColors));
        // Runs before the change listener is attached, so the setChecked call inside it does not
        // write back to Preferences.
        updateGoalSwitchLabel();

        goalViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // If Preferences then calls onGoalToggled, updateGoalSwitchLabel sets the same
                // checked state again, and CompoundButton does not report an unchanged state.
                goalManager.setShowPercent(isChecked);
            }
        });
    }

    /**
     * Derives both the label and the checked state from Preferences: "%" with checked for percent
     * mode, "#" with unchecked for count mode.
     */
    private void updateGoalSwitchLabel() {
        if (AppState.getInstance().getPreferences().isShowPercent()) {
            goalViewSwitch.setText("%");
            goalViewSwitch.setChecked(true);
        } else {
            goalViewSwitch.setText("#");
            goalViewSwitch.setChecked(false);
        }
    }

    /**
     * Uses add rather than replace, so every call puts one more fragment into the container.
     */
    private void showFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerId, fragment)
                .commit();
    }

    /**
     * Returns early when the bar is not open or setupSideBar has not run yet. With animate false,
     * only the container's animation has zero duration; the background always fades over the full
     * drawer duration.
     */
    private void closeSideBar(boolean animate, final Runnable completion) {

        if (!sideBarOpen) return;
        if (sideBarContainer == null || sideBarBackground == null) return;

        sideBarOpen = false;

        Animation closeAnim = AnimationUtils.loadAnimation(this, R.anim.drawer_close);
        closeAnim.setDuration(animate ? getResources().getInteger(R.integer.drawer_animation_duration) : 0);

        closeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container is hidden and its fragment removed only when the animation ends.
                // The completion runs after that removal has been committed, which is the point
                // where showModal shows a waiting modal.
                sideBarContainer.setVisibility(View.GONE);
                removeFragment(sideBarFragment);
                sideBarFragment = null;
                if (completion != null) completion.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideBarContainer.startAnimation(closeAnim);

        Animation backgroundAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        backgroundAnim.setDuration(getResources().getInteger(R.integer.drawer_animation_duration));
        backgroundAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sideBarBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        sideBarBackground.startAnimation(backgroundAnim);
    }

    /**
     * Commits without adding to the back stack, so a back press cannot bring the removed fragment
     * back.
     */
    private void removeFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .remove(fragment)
                .commit();
    }

    /**
     * DrillDownSelectionActivity.launchAuto picks the intent for this region. Errors are ignored,
     * so no screen opens when it fails.
     */
    private void showDrillDown(Region region) {
        DrillDownSelectionActivity.launchAuto(this, region, new Callback<Intent>() {
            @Override
            public void onSuccess(Intent result) {
                startActivity(result);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * Starts the privacy screen only when launchIfRequired returns an intent. Errors are ignored.
     */
    private void showPrivacy(Region region) {
        PrivacyActivity.launchIfRequired(this, new Callback<Intent>() {
            @Override
            public void onSuccess(Intent result) {
                startActivity(result);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    private void showSelectionDialog(Region region) {
        // A DialogFragment shown after the activity state is saved makes the fragment transaction
        // throw IllegalStateException, so requests that arrive while paused are dropped.
        if (paused) return;
        SelectionDialog.newInstance(region).show(getSupportFragmentManager(), "SelectionDialog");
    }

    private void refreshAccount() {
        // Loads regions only while the repository is empty. On success the map is redrawn; on
        // failure the inherited showLoadError runs.
        if (RegionRepository.getAll().size() != 0) return;

        RegionRepository.load(new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                mapView.requestRender();
            }

            @Override
            public void onError(ApiError error) {
                showLoadError();
            }
        });
    }

    /**
     * Order matters here. mapView is assigned before showInitialDrillDown and updateDefaultView,
     * which use it. The search listener reads mapView only when an item is clicked, so it can be
     * set up earlier.
     */
    private void initializeViews() {
        if(toolbarInitialized) return;
        toolbarInitialized = true;
        findViewById(R.id.container_toolbar).setVisibility(View.VISIBLE);
        setupSearch();
        setupGoalSwitch();
        setupSideBar();
        ImageButton shareButton = findViewById(R.id.toolbar_share_button);
        shareButton.setOnClickListener(new ShareMenuHandler());
        showFragment(R.id.container_stats_bar, new StatsBarFragment());
        legendFragment = new LegendFragment();
        showFragment(R.id.legend_container, legendFragment);
        mapView = findViewById(R.id.map_view);
        mapView.setListener(this);
        scheduleRatingDialog();
        showInitialDrillDown();
        updateDefaultView();
    }

    /**
     * Chooses one drill-down screen at start-up. A country with subdivisions and exactly one LIVED
     * region opens at subdivision level on that country. Otherwise, if the registry already has an
     * airport, nothing opens. Otherwise it opens at airport level on the airport region, or on the
     * country when that region is null. For example, two LIVED regions and no airport give airport
     * level.
     */
    private void showInitialDrillDown() {
        Region country = getSelectedRegion();
        if(country == null) return;

        Set<Region> livedIn = getRegistry().regionsWith(Selection.LIVED);

        ActivityLevel activityLevel = null;
        Region region = null;

        if (country.hasSubdivisions() && livedIn.size() == 1) {
            activityLevel = ActivityLevel.subdivision;
            region = country;
        } else if (getRegistry().getAirport() != null) {
            return;
        } else {
            activityLevel = ActivityLevel.airport;
            region = getAirportRegion();
            if(region == null) region = country;
        }

        DrillDownSelectionActivity
                .launch(this, region, activityLevel, new Callback<Intent>(){
                    @Override
                    public void onSuccess(Intent result) {
                        startActivity(result);
                    }

                    @Override
                    public void onError(ApiError error) {

                    }
                });
    }

    private void updateDefaultView(){
        Region currentRegion = getSelectedRegion();

        // With no selected region, the map keeps its current view.
        if(currentRegion == null) return;

        mapView.setDefaultView(currentRegion);
    }

    /**
     * present is unboxed, so it must not be null. When a modal is already showing, dismissModal
     * starts its exit animation, and the runnable below removes that fragment at once and replaces
     * modalFragment. Because of that replacement, the dismiss animation's end handler finds a
     * different modalFragment and does nothing.
     */
    public void showModal(ModalFragment modal, Boolean present) {
        if (modalFragment != null) {
            Log.e("VisitedActivity", "Already showing a modal.  Hide the current one first");
            dismissModal();
        }

        hideKeyboard();

        Runnable showModal = new Runnable() {
            @Override
            public void run() {
                modalContainer.bringToFront();
                // The modal being dismissed goes now, as this animation replaces its own.
                if (modalFragment != null) removeFragment(modalFragment);
                modalFragment = modal;
                modalContainer.setVisibility(View.VISIBLE);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.modal_fragment_container, modalFragment)
                        .addToBackStack(modalFragment.getClass().toString())
                        .commit();

                // With present false, the modal appears without the slide-in animation; onCreate
                // uses this for the list picker.
                if (present) {
                    Animation anim = AnimationUtils.loadAnimation(VisitedActivity.this, R.anim.modal_present);
                    anim.setDuration(getResources().getInteger(R.integer.anim_slide_length));
                    anim.setInterpolator(new DecelerateInterpolator());

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    modalContainer.startAnimation(anim);
                }

            }
        };

        // When the side bar is open, the modal waits until the bar's close animation ends, so the
        // two animations never overlap.
        if (sideBarOpen) {
            // show after sidebar is closed
            closeSideBar(true, showModal);
        } else {
            showModal.run();
        }
    }

    @Override
    public void onLegendSelectionChanged(LegendSelection selection) {
        // Clears the stored selection before the redraw, so the map draws against the new legend
        // choice. The legend is updated only when the selection is non-null and the legend
        // fragment exists.
        SelectionStore.getInstance().clear();
        mapView.requestRender();

        if(selection != null && legendFragment != null){
            legendFragment.setSelection(selection);
        }
    }


    @Override
    public void onRegionTapped(Region region) {
        showSelectionDialog(region);
    }

    @Override
    public void onDragStarted() {
        hideKeyboard();
    }

    @Override
    public void onDragEnded() {

    }

    @Override
    public void onLocationSelected(Region region) {
        showSelectionDialog(region);
    }

    @Override
    public void onVisitStatusChanged(Region region, Selection visitStatus) {
        // The registry is updated before the redraw, so the map shows the new status. LIVED also
        // starts the drill-down and privacy flows, and each of them opens a screen only if its
        // callback succeeds.
        AppState.getInstance().getUser().getVisitRegistry().setStatus(region, visitStatus, true);
        mapView.requestRender();
        if (visitStatus == Selection.LIVED) {
            showDrillDown(region);
            showPrivacy(region);
        }
    }

    @Override
    public void onLocationsSelected(HashSet<Region> locations) {
        // An empty set changes nothing and skips re-applying the goal mode.
        if (locations.size() == 0) return;

        for (Region region : locations) {
            SelectionStore.getInstance().add(region);
        }

        // re-apply the current goal mode
        goalManager.setShowPercent(goalManager.isShowPercent());
    }

    @Override
    public void onGoalToggled(boolean isPercent) {
        updateGoalSwitchLabel();
    }

    @Override
    public void showLocationInfo(Region region) {
        showModal(LocationInfoFragment.newInstance(region), true);
    }

    @Override
    public void showCreateAccountPrompt() {

        // Posts to the UI thread, so this prompt can be requested from any thread. The mask takes
        // the colour scheme's background colour before it is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View mapLoadingMask = findViewById(R.id.map_loading_mask);
                mapLoadingMask.setBackgroundColor(AppState.getInstance().getPreferences().getColorScheme().getBackgroundColor());
                mapLoadingMask.setVisibility(View.VISIBLE);
                Messenger.getInstance().show(VisitedActivity.this, R.string.create_new_account);
            }
        });

    }

    @Override
    protected void onStartPrivacyCheck(){
        super.onStartPrivacyCheck();

        PrivacyActivity.launchIfRequired(this, new Callback<Intent>(){
            @Override
            public void onSuccess(Intent result) {
                startActivity(result);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    @Override
    public void hideLoadingMask() {
        // Only the hiding of the mask is posted. updateDefaultView runs right away on the calling
        // thread, which can be before the mask is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View mapLoadingMask = findViewById(R.id.map_loading_mask);
                mapLoadingMask.setVisibility(View.GONE);
                Messenger.getInstance().hide();
            }
        });
        updateDefaultView();
    }

    public void dismissModal() {
        // Logs and returns when no modal is showing, so callers such as onDataReset can call it
        // without checking first.
        if (modalFragment == null) {
            Log.e("VisitedActivity", "No modal is currently being shown");
            return;
        }

        hideKeyboard();

        // The dismiss animation uses the resource's own duration. The fragment is removed and
        // modalFragment cleared only when it ends, unless another modal has taken its place.
        final ModalFragment dismissed = modalFragment;
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.modal_dismiss);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Nothing happens here when showModal has already replaced the modal, so the new
                // modal is not removed and its container is not hidden.
                if (modalFragment != dismissed) return;
                removeFragment(modalFragment);
                modalContainer.setVisibility(View.GONE);
                modalFragment = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        modalContainer.startAnimation(anim);
    }

    @Override
    public String getScreenName() {
        return "Main Interface";
    }

    /**
     * The open modal decides first: it can step back inside itself, or allow a back press that
     * pops its back-stack entry and clears the modal state. When it does neither, the back press
     * closes the side bar if it is open, or goes to the default handling.
     */
    @Override
    public void onBackPressed() {

        if(modalFragment != null) {
            if(modalFragment.canNavigateBack()){
                modalFragment.navigateBack();
                return;
            }else if(modalFragment.allowsBackPress()) {
                super.onBackPressed();
                // The popped transaction removes the fragment, but the container and the field are
                // reset here by hand because dismissModal's animation is skipped.
                modalContainer.setVisibility(View.GONE);
                modalFragment = null;
                return;
            }
        }

        if (sideBarOpen){
            closeSideBar(true, null);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        paused = false;
        setContentView(R.layout.activity_visited);
        // Must be assigned before showModal can run, because the modal runnable uses this view.
        modalContainer = findViewById(R.id.modal_fragment_container);

        // If user has the list picker request flag set, show it. Otherwise, show map only.
        initializeViews();
        // The list picker appears without the slide-in animation. onDataReset removes this extra,
        // so later reads of the same Intent do not find it.
        if(getIntent().hasExtra("com.Visited.showListPicker"))
            showModal(new ListPickerFragment(),false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getInstance().getContext());
        // Writes the device locale string, such as en_US, to the "lang" preference whenever the
        // stored value differs.
        String lang = prefs.getString("lang", "na");
        String deviceLang =  Locale.getDefault().toString();

        // Set preferences
        if(!Objects.equals(lang, deviceLang)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lang", deviceLang );
            editor.apply();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Set after super.onPause. From here on selection dialogs are dropped and the rating
        // prompt is held back.
        paused = true;
        AppState.getInstance().getPreferences().removeListener(this);

    }

    @Override
    protected void onResume() {

        super.onResume();
        paused = false;

        // With no user, the exception skips the visit registry listener.
        try{
            AppState appState = AppState.getInstance();
            appState.getPreferences().addListener(this);
            appState.getUser().getVisitRegistry().addListener(this);
        }catch(NullPointerException e){
            Log.e("VisitedActivity","User is null, exception: " + e.getMessage());
        }
        // Shows a rating prompt that fired while the activity was paused, once, then clears the
        // flag.
        if (ratingDue) {
            ratingDue = false;
            RatingPrompt.newInstance().show(getSupportFragmentManager(), "RatingDialog");
        }

        // Runs on every resume, so regions load again if the repository is still empty, for
        // example after an earlier load failed.
        refreshAccount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Marks the activity paused once its state is saved, so later dialog requests are dropped
        // instead of being committed.
        paused = true;
    }

    public void hideSideBar(){
        // Always animates, and does nothing when the bar is already closed.
        closeSideBar(true, null);
    }

    @Override
    public void onDataReset() {

        // Removes the list picker flag from the Intent, so a later read in onCreate does not open
        // the picker again.
        if(getIntent().hasExtra("com.Visited.showListPicker"))
            getIntent().removeExtra("com.Visited.showListPicker");

        if(!toolbarInitialized){
            initializeViews();
            toolbarInitialized = true;
        }

        // Closes any open modal; when none is open it only logs.
        dismissModal();

        mapView.requestRender();
    }

    /**
     * Handles the share button: a tap opens a popup menu, and the chosen item starts either a map
     * share or a list share.
     */
    private class ShareMenuHandler implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

        private void shareMap(){
            new ShareMapTask(VisitedActivity.this).share();
        }

        private void shareList(){
            new ShareListTask(VisitedActivity.this).share();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // Returns true for the two share items it handles and false for any other id.
            switch(menuItem.getItemId()) {
                case R.id.men_share_map:
                    shareMap();
                    return true;

                case R.id.men_share_list:
                    shareList();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(VisitedActivity.this, v);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.share_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(this);

            // The popup's own show is not called; this helper shows the same menu with icons
            // forced on.
            MenuPopupHelper menuHelper = new MenuPopupHelper(VisitedActivity.this, (MenuBuilder)popup.getMenu(), v);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        }
    }
}
