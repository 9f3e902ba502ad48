/*
 * Shows three coloured labels, one per status other than the first enum constant, and keeps them
 * current. refresh recounts on resume, on registry changes through the DataSetObserver, and on
 * both Preferences callbacks. Listeners are added in onResume and removed in onPause, so only a
 * visible fragment refreshes. The registry is looked up again on each resume in case the user has
 * changed.
 */
package com.pelridor.visited.UI;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.selection.SelectionStore;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.LegendSelection;
import com.pelridor.visited.core.model.state.Preferences;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.User;
import com.pelridor.visited.core.model.state.VisitRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * Per status, how many regions of the goal carry it, or their percent of the goal. The goal is
 * the SelectionStore regions when it holds some, else all regions.
 */
public class StatsBarFragment extends Fragment implements Preferences.Listener {
    /**
     * Label i stands for Selection.values()[i + 1] and takes its name from selection_choices[i].
     */
    private final TextView[] labels = new TextView[3];
    /**
     * The registry observed since the last onResume, kept so that onPause unregisters the same
     * one.
     */
    private VisitRegistry registry;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() {
            refresh();
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(getContext());
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new TextView(getContext());
            labels[i].setGravity(Gravity.CENTER);
            labels[i].setTextColor(Color.WHITE);
            // Colours are set only here, so a colour scheme change shows only when the view is
            // recreated.
            labels[i].setBackgroundColor(preferences().getColorScheme().colorFor(Selection.values()[i + 1]));
            bar.addView(labels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return bar;
    }

    /**
     * Registered after the activity's own listener, which may change the goal first.
     */
    @Override public void onResume() {
        super.onResume();
        preferences().addListener(this);
        User user = AppState.getInstance().getUser();
        registry = user == null ? null : user.getVisitRegistry();
        if (registry != null) {
            registry.registerObserver(observer);
        }
        refresh();
    }

    @Override public void onPause() {
        super.onPause();
        preferences().removeListener(this);
        if (registry != null) {
            registry.unregisterObserver(observer);
        }
    }

    private Preferences preferences() {
        return AppState.getInstance().getPreferences();
    }

    private void refresh() {
        // A copy, so filling it with all regions when the selection is empty leaves the
        // SelectionStore alone.
        Set<Region> goal = new HashSet<>(SelectionStore.getInstance().getRegions());
        if (goal.isEmpty()) {
            // Only top-level regions form the fallback goal.
            goal.addAll(RegionRepository.getAll());
        }
        String[] names = getResources().getStringArray(R.array.selection_choices);
        for (int i = 0; i < labels.length; i++) {
            int count = 0;
            for (Region region : goal) {
                // Without a registry, every count is 0.
                if (registry != null && registry.statusOf(region) == Selection.values()[i + 1]) {
                    count++;
                }
            }
            // Integer division floors the percentage: 2 of a 3-region goal is 200 / 3 = 66%. The
            // empty check avoids dividing by zero when the repository holds no regions.
            String figure = !preferences().isShowPercent() ? String.valueOf(count)
                    : (goal.isEmpty() ? 0 : count * 100 / goal.size()) + "%";
            labels[i].setText(names[i] + ": " + figure);
        }
    }

    @Override public void onGoalToggled(boolean isPercent) {
        refresh();
    }

    @Override public void onLegendSelectionChanged(LegendSelection selection) {
        refresh();
    }
}
