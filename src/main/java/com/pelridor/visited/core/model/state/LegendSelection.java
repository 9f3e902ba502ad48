/*
 * Each constant wraps one Selection status, except ALL, which wraps none.
 */
package com.pelridor.visited.core.model.state;

/**
 * Which status the legend highlights on the map; ALL shows every status in its colour.
 */
public enum LegendSelection {
    ALL(null), LIVED(Selection.LIVED), BEEN(Selection.BEEN), WANT(Selection.WANT);

    private final Selection status;

    LegendSelection(Selection status) {
        this.status = status;
    }

    public Selection getStatus() {
        return status;
    }

    /**
     * Whether regions with this status keep their colour under this selection.
     */
    public boolean shows(Selection selection) {
        // Example: ALL shows every status, and BEEN shows only BEEN, so BEEN.shows(WANT) is false.
        return status == null || status == selection;
    }
}
