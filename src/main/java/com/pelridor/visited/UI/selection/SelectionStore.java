/*
 * Holds one process-wide set of picked regions. getRegions returns the live set itself, so every
 * caller shares each later add or clear.
 */
package com.pelridor.visited.UI.selection;

import com.pelridor.visited.core.model.places.Region;

import java.util.HashSet;
import java.util.Set;

/**
 * The regions picked in the list picker: the goal the stats bar counts against, outlined on the
 * map.
 */
public class SelectionStore {
    private static final SelectionStore instance = new SelectionStore();
    /**
     * Adding the same Region object twice keeps only one entry.
     */
    private final Set<Region> regions = new HashSet<>();

    public static SelectionStore getInstance() {
        return instance;
    }

    public void add(Region region) {
        regions.add(region);
    }

    public void clear() {
        regions.clear();
    }

    public Set<Region> getRegions() {
        return regions;
    }
}
