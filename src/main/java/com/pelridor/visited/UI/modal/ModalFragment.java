/*
 * Default Back handling for the panels VisitedActivity shows: each panel can navigate back, and
 * navigating back closes it. Subclasses override these hooks to change that behaviour.
 */
package com.pelridor.visited.UI.modal;

import android.support.v4.app.Fragment;

import com.pelridor.visited.UI.Activities.VisitedActivity;

/**
 * A panel that VisitedActivity shows over the map. Back closes it.
 */
public abstract class ModalFragment extends Fragment {
    /**
     * True by default, so the first Back press always goes to navigateBack.
     */
    public boolean canNavigateBack() {
        return true;
    }

    public void navigateBack() {
        close();
    }

    /**
     * Asked only when there is nothing to navigate back to.
     */
    public boolean allowsBackPress() {
        return false;
    }

    protected void close() {
        ((VisitedActivity) getActivity()).dismissModal();
    }
}
