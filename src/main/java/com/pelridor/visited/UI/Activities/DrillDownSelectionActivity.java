/*
 * Runs the list screen where the user picks, inside one region, either the subdivision they lived
 * in or their home airport, as chosen by the "level" extra. The static launch helpers load the
 * region's subdivisions or airports with a loading indicator shown. When loading ends they hand an
 * Intent to the caller's Callback, and the caller starts it. Reads and writes of selection state
 * go to the VisitRegistry. At subdivision level each region keeps its own status; at airport level
 * only the registry's single airport counts as LIVED. The action button either finishes with
 * RESULT_OK or first chains into the next drill-down for the lived region.
 */
package com.pelridor.visited.UI.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.Activities.base.BaseListActivity;
import com.pelridor.visited.UI.Messaging.Messenger;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.VisitRegistry;
import com.pelridor.visited.core.model.places.Airport;
import com.pelridor.visited.core.model.places.Destination;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.network.ApiError;

import java.util.HashSet;
import java.util.Locale;

public class DrillDownSelectionActivity extends BaseListActivity {
    /**
     * Callers pass this to startActivityForResult. FirstTimeActivity matches it in
     * onActivityResult to move on to its next step.
     */
    public static int REQUEST_CODE = 101;
    /**
     * Both fields are filled from the intent extras in onCreate before super.onCreate runs. The
     * overrides below use them without checks, so they have to be set by then.
     */
    private ActivityLevel level;
    private Region region;

    private void updateNextButton() {
        // Shows Done when there is no later step: at airport level, or when the region has no
        // airports to drill into. Otherwise it shows Next.
        if (level == ActivityLevel.airport || !region.hasAirports()) {
            actionButton.setText(R.string.toolbar_done);
        } else {
            actionButton.setText(R.string.NEXT);
        }
    }

    /**
     * Returns the first registry region marked LIVED whose own isLived is also true. Returns null
     * when there is no registry or no such region.
     */
    private Region findLivedRegion() {
        VisitRegistry registry = getRegistry();
        if (registry == null) {
            return null;
        }
        for (Region region : registry.regionsWith(Selection.LIVED)) {
            if (region.isLived()) {
                return region;
            }
        }
        return null;
    }

    public static void launch(Context context, Region region, ActivityLevel level, Callback<Intent> callback) {
        // An explicit level is honoured only if the region has data at that level. A subdivision
        // request for a region without subdivisions fails through onError with code 0, and no
        // Intent is built.
        if (level == ActivityLevel.subdivision && region.hasSubdivisions()) {
            loadSubdivisionIntent(context, region, callback);
        } else if (level == ActivityLevel.airport && region.hasAirports()) {
            loadAirportIntent(context, region, callback);
        } else {
            callback.onError(new ApiError(0, "No drill down needed for this area"));
        }
    }

    public static void launchAuto(Context context, Region region, Callback<Intent> callback) {
        // Subdivisions are preferred: a region with both subdivisions and airports always opens at
        // subdivision level first. One with neither reports an error with code 0.
        if (region.hasSubdivisions()) {
            loadSubdivisionIntent(context, region, callback);
        } else if (region.hasAirports()) {
            loadAirportIntent(context, region, callback);
        } else {
            callback.onError(new ApiError(0, "No drill down needed for this area"));
        }
    }

    private static Intent buildIntent(Context context, Region region, ActivityLevel level) {
        Intent intent = new Intent(context, DrillDownSelectionActivity.class);
        // The "iso" and "level" keys, with the level stored as its enum name, are read back in
        // onCreate, so the names must stay the same on both sides.
        intent.putExtra("iso", region.getIso());
        intent.putExtra("level", level.name());
        return intent;
    }

    private static void loadSubdivisionIntent(final Context context, final Region region, final Callback<Intent> callback) {
        // The indicator is shown before the asynchronous load and hidden in onLoaded just before
        // the callback gets the Intent.
        Messenger.getInstance().showLoading(context, R.string.com_facebook_loading);
        region.loadSubdivisions(new Region.RegionLoadListener() {
            @Override
            public void onLoaded() {
                Messenger.getInstance().hideLoading();
                Intent intent = buildIntent(context, region, ActivityLevel.subdivision);
                callback.onSuccess(intent);
            }
        });
    }

    private static void loadAirportIntent(final Context context, final Region region, final Callback<Intent> callback) {
        Messenger.getInstance().showLoading(context, R.string.com_facebook_loading);
        region.loadAirports(new Region.RegionLoadListener() {
            @Override
            public void onLoaded() {
                Messenger.getInstance().hideLoading();
                Intent intent = buildIntent(context, region, ActivityLevel.airport);
                callback.onSuccess(intent);
            }
        });
    }

    /**
     * The starting status is always LIVED, whatever the saved state holds.
     */
    @Override protected Selection defaultStatus(Bundle savedInstanceState) {
        return Selection.LIVED;
    }

    @Override public Selection getStatus(Destination destination) {
        VisitRegistry registry = getRegistry();
        if (registry == null) {
            return Selection.CLEAR;
        }

        // At subdivision level each region's status comes straight from the registry. At airport
        // level the destination is compared with the registry's one airport: the equal airport is
        // LIVED and every other one, or all of them when none is set, is CLEAR.
        if (level == ActivityLevel.subdivision) {
            return registry.statusOf((Region)destination);
        }
        Airport selected = (Airport)destination;
        Airport current = getRegistry().getAirport();
        if (current == null) {
            return Selection.CLEAR;
        }

        if (current.equals(selected)) {
            return Selection.LIVED;
        }
        return Selection.CLEAR;
    }

    @Override public void setStatus(Destination destination, Selection selection) {
        super.setStatus(destination, selection);
        VisitRegistry registry = getRegistry();
        if (registry == null) {
            return;
        }
        if (level == ActivityLevel.subdivision) {
            // Subdivision choices are saved as the region's status in the registry.
            registry.setStatus((Region) destination, selection, true);
        } else {
            // At airport level the selection argument is not used: the tapped airport simply
            // replaces the registry's single airport.
            registry.setAirport((Airport) destination);
        }
    }

    @Override public String getScreenName() {
        return "Drill Down Picker - " + region.getIso() + " - " + level.name();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // valueOf throws IllegalArgumentException if the extra is not one of the ActivityLevel
        // names, so callers should build the intent with buildIntent.
        level = ActivityLevel.valueOf(bundle.getString("level"));

        String iso = bundle.getString("iso");
        if (iso != null) {
            // Without an "iso" extra, region is left unset.
            region = RegionRepository.findByIso(iso);
        }

        super.onCreate(savedInstanceState);
        // The button label depends on level and region, so it is set only after both are read and
        // the base setup has run.
        updateNextButton();
    }

    @Override protected HashSet<Destination> getItems() {
        // The raw casts let the region's typed sets of subdivisions or airports be returned as a
        // HashSet of Destination.
        return (level == ActivityLevel.subdivision) ? (HashSet)region.getSubdivisions() :
                (HashSet)region.getAirports();
    }

    @Override protected View.OnClickListener createClickListener() {
        return new FinishOnClickListener();
    }

    @Override protected int getTitleRes() {
        return (level == ActivityLevel.subdivision) ? R.string.FTUE_LIVE_TITLE : R.string.CITY_FLY_FROM;
    }

    /**
     * Nothing needs filtering once the items are loaded on this screen.
     */
    @Override protected void onItemsReady() {

    }

    /**
     * At subdivision level this is true if any LIVED region in the registry is one of this
     * region's subdivisions. At airport level it is true if the registry's airport is among this
     * region's airports. A missing set or missing airport gives false.
     */
    @Override protected boolean hasSelection() {
        VisitRegistry registry = getRegistry();
        if (registry == null) {
            return false;
        }
        boolean result = false;
        if (level == ActivityLevel.subdivision) {
            HashSet<Region> subdivisions = region.getSubdivisions();
            if (subdivisions == null) {
                return false;
            }
            for (Region livedRegion : registry.regionsWith(Selection.LIVED)) {
                if (subdivisions.contains(livedRegion)) {
                    result = true;
                    break;
                }
            }
        } else {
            Airport airport = getRegistry().getAirport();
            if (airport == null) {
                return false;
            }
            HashSet<Airport> airports = region.getAirports();
            if (airports != null) {
                result = airports.contains(airport);
            }
        }

        return result;
    }

    @Override protected BaseListAdapter createAdapter() {
        String language = Locale.getDefault().getLanguage();
        // Only airport lists in a language whose code contains "en" get the extra missing-airports
        // row. For example "en" passes and "fr" gets the plain adapter.
        if (level == ActivityLevel.airport && language.contains("en")) {
            return new MissingAirportsAdapter();
        }
        return super.createAdapter();
    }

    private class FinishOnClickListener implements View.OnClickListener {
        private void finishWithResult() {
            setResult(RESULT_OK);
            finish();
        }

        @Override public void onClick(View v) {
            // The airport level is the last step, so the click just finishes with RESULT_OK.
            if (level == ActivityLevel.airport) {
                finishWithResult();
                return;
            }

            // Looks up the lived region in the registry, not the region field. If none is found,
            // the click does nothing and the screen stays open.
            Region region = findLivedRegion();
            if (region == null) {
                return;
            }

            // A lived region with no airports has nothing further to pick. Otherwise launchAuto
            // opens its subdivision level if it has one, or its airport level.
            if (!region.hasAirports()) {
                finishWithResult();
                return;
            }
            DrillDownSelectionActivity.launchAuto(DrillDownSelectionActivity.this, region, new Callback<Intent>() {
                @Override public void onSuccess(Intent intent) {
                    // The next screen is started and this one finishes with RESULT_OK. A load
                    // error finishes the same way, so the caller sees RESULT_OK in both cases.
                    startActivity(intent);
                    finishWithResult();
                }

                @Override public void onError(ApiError error) {
                    finishWithResult();
                }
            });
        }
    }

    private class MissingAirportsAdapter extends BaseListAdapter {

        @Override public int getItemCount() {
            // Appends one footer row after the base list's rows.
            return super.getItemCount() + 1;
        }

        @Override public int getItemViewType(int position) {
            // Only the last position gets view type 10; every other row gets type 0. With 5 items
            // the count is 6, so position 5 is the footer.
            if (position == getItemCount() - 1) {
                return 10;
            }
            return 0;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 0 gets the missing-airports layout.
            if (viewType == 0) {
                return super.onCreateViewHolder(parent, viewType);
            }

            View view = getLayoutInflater().inflate(R.layout.list_item_missing_airports, parent, false);
            return new MissingAirportsHolder(view);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer has no data to bind. Base rows keep their positions unchanged because the
            // footer sits after all of them.
            if (holder instanceof MissingAirportsHolder) {
                // Nothing to do here!
            } else {
                super.onBindViewHolder(holder, position);
            }
        }
    }

    private class MissingAirportsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        MissingAirportsHolder(View view) {
            super(view);
            view.setClickable(true);
            view.setOnClickListener(this);
        }

        @Override public void onClick(View v) {
            // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. The
            // recipient comes from a string resource and the subject is fixed.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.info_pelridor_com)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Missing Airports!");

            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
    }
}
