/*
 * Stores the legend choice, the percent toggle and the location switch in the "preferences"
 * SharedPreferences file, and tells registered listeners when the first two change. Setters write
 * with apply, so reads see the new value at once while the disk write finishes later. The colour
 * scheme is fixed in code and is not stored.
 */
package com.pelridor.visited.core.model.state;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
    public interface Listener {
        void onGoalToggled(boolean isPercent);
        void onLegendSelectionChanged(LegendSelection selection);
    }

    /**
     * The map's colours: a background and one colour per Selection.
     */
    public static class ColorScheme {
        /**
         * Indexed by Selection ordinal, so this order must match the order of Selection's
         * constants.
         */
        private static final int[] STATUS_COLORS = {0xFFE0E0E0, 0xFF7B1FA2, 0xFF2E7D32, 0xFFEF6C00};

        public int getBackgroundColor() {
            return 0xFF9ED3F0;
        }

        public int colorFor(Selection selection) {
            return STATUS_COLORS[selection.ordinal()];
        }
    }

    private static final String SHOW_PERCENT = "show_percent";
    private static final String LEGEND = "legend";
    private final ColorScheme colorScheme = new ColorScheme();
    private final SharedPreferences store;
    private final List<Listener> listeners = new ArrayList<>();

    public Preferences(Context context) {
        store = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * On unless the setting has been turned off.
     */
    public boolean isLocationEnabled() {
        return store.getBoolean("location_enabled", true);
    }

    public boolean isShowPercent() {
        return store.getBoolean(SHOW_PERCENT, false);
    }

    public void setShowPercent(boolean showPercent) {
        store.edit().putBoolean(SHOW_PERCENT, showPercent).apply();
        // Listeners are called on a copy, so a listener may remove itself during the call.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onGoalToggled(showPercent);
        }
    }

    public LegendSelection getLegendSelection() {
        // Defaults to ALL when nothing is stored; valueOf throws if the stored name is not a
        // constant.
        return LegendSelection.valueOf(store.getString(LEGEND, LegendSelection.ALL.name()));
    }

    public void setLegendSelection(LegendSelection selection) {
        store.edit().putString(LEGEND, selection.name()).apply();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onLegendSelectionChanged(selection);
        }
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public void addListener(Listener listener) {
        // A listener added twice keeps a single entry, so it is never notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
