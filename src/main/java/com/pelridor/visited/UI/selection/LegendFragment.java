/*
 * Shows a row of coloured entries, one per status, each tagged with its LegendSelection. A click
 * only writes the new choice to Preferences, which tells its listeners. The entries change their
 * look only when setSelection is called, either from onCreateView or from outside.
 */
package com.pelridor.visited.UI.selection;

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
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.state.LegendSelection;
import com.pelridor.visited.core.model.state.Preferences;

/**
 * One entry per status in its colour. Picking one makes the map show only that status; picking it
 * again shows all.
 */
public class LegendFragment extends Fragment {
    /**
     * This is null until onCreateView runs, and setSelection relies on that to ignore calls made
     * before the view exists.
     */
    private LinearLayout legend;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Preferences preferences = AppState.getInstance().getPreferences();
        String[] names = getResources().getStringArray(R.array.selection_choices);
        legend = new LinearLayout(getContext());
        for (final LegendSelection selection : LegendSelection.values()) {
            // ALL gets no entry of its own; it is reached by clicking the chosen entry a second
            // time.
            if (selection == LegendSelection.ALL) {
                continue;
            }
            TextView entry = new TextView(getContext());
            // selection_choices starts at the status with ordinal 1, so ordinal 1 reads names[0]
            // and ordinal 2 reads names[1].
            entry.setText(names[selection.getStatus().ordinal() - 1]);
            entry.setGravity(Gravity.CENTER);
            entry.setTextColor(Color.WHITE);
            entry.setBackgroundColor(preferences.getColorScheme().colorFor(selection.getStatus()));
            entry.setTag(selection);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    boolean again = preferences.getLegendSelection() == selection;
                    // Example: with BEEN stored, clicking BEEN stores ALL, and clicking WANT
                    // stores WANT.
                    preferences.setLegendSelection(again ? LegendSelection.ALL : selection);
                }
            });
            legend.addView(entry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setSelection(preferences.getLegendSelection());
        return legend;
    }

    /**
     * Marks the selection's entry and dims the others; ALL marks none and dims none.
     */
    public void setSelection(LegendSelection selection) {
        if (legend == null) {
            return;
        }
        for (int i = 0; i < legend.getChildCount(); i++) {
            View entry = legend.getChildAt(i);
            // Tags are enum constants, so an identity check is enough. Under ALL no tag matches,
            // so nothing is marked.
            entry.setSelected(entry.getTag() == selection);
            // Example: under WANT, the WANT entry stays opaque while LIVED and BEEN drop to 0.4
            // alpha.
            entry.setAlpha(selection == LegendSelection.ALL || entry.isSelected() ? 1f : 0.4f);
        }
    }
}
