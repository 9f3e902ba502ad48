/*
 * An autocomplete adapter over every region and subdivision; ArrayAdapter filters and displays
 * them by their toString text.
 */
package com.pelridor.visited.UI;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;

import java.util.ArrayList;

/**
 * Suggests the regions, subdivisions too, whose name or one of its words starts with the typed
 * text (ArrayAdapter's own filter).
 */
public class RegionSearchAdapter extends ArrayAdapter<Region> {
    public RegionSearchAdapter(Context context) {
        // Copied into a new list so the adapter owns its own list, separate from the repository's
        // collection.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(RegionRepository.getAllWithSubdivisions()));
    }

    public Region getRegion(int position) {
        // Positions refer to the currently filtered list, as the dropdown shows it.
        return getItem(position);
    }
}
