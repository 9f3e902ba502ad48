/*
 * Runs the first-run picker over all regions in three steps kept in currentStatus: LIVED, then
 * BEEN, then WANT. In the LIVED step, the action button opens a drill-down for the selected region
 * and waits for its result. When that result comes back, or when no drill-down is possible, the
 * screen moves to BEEN. BEEN advances to WANT, and WANT opens VisitedActivity on a fresh task.
 * Each step drops regions already marked in an earlier step from the list and animates the screen
 * colour to the new status.
 */
package com.pelridor.visited.UI.Activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.Activities.base.BaseListActivity;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.VisitRegistry;
import com.pelridor.visited.core.model.places.Destination;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.network.ApiError;

import java.util.HashSet;
import java.util.Iterator;

public class FirstTimeActivity extends BaseListActivity {

    /**
     * Switches to status `to` and removes from the list every region whose registry status equals
     * `from`. For example, going from LIVED to BEEN hides the lived region. It then refreshes the
     * list and fades the colour from the old status to the new one over 250 milliseconds.
     */
    private void moveStatus(Selection from, Selection to) {
        currentStatus = to;
        Iterator<Destination> it = items.iterator();
        VisitRegistry registry = getRegistry();
        while (it.hasNext()) {
            Region region = (Region)it.next();
            if (registry.statusOf(region) == from) {
                it.remove();
            }
        }

        refreshList();

        // ofArgb interpolates between the two status colours as ARGB values. Each animation frame
        // paints the container, the status bar and the action button with the same colour.
        final ValueAnimator colorAnimation = ValueAnimator.ofArgb(
                getStatusColors().colorFor(from),
                getStatusColors().colorFor(to));
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int color = (Integer) animator.getAnimatedValue();
                container.setBackgroundColor(color);
                tintStatusBar(color);
                actionButton.setBackgroundColor(color);
            }
        });
        colorAnimation.start();
    }

    private void removeMatching(HashSet<Selection> matches) {
        // An empty set matches nothing, so the scan is skipped.
        if (matches.size() == 0) {
            return;
        }

        Iterator<Destination> it = items.iterator();
        while (it.hasNext()) {
            Region region = (Region)it.next();
            if (matches.contains(getRegistry().statusOf(region))) {
                it.remove();
            }
        }
    }


    @Override protected Selection defaultStatus(Bundle savedInstanceState) {
        Selection selection = Selection.LIVED;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The "com.ftue.selection" extra holds a Selection id. When the key is absent, LIVED's
            // own id is the fallback, so the result is LIVED.
            selection = Selection.fromId(bundle.getInt("com.ftue.selection", Selection.LIVED.getId()));
        }
        return selection;
    }

    @Override public Selection getStatus(Destination destination) {
        Region region = (Region)destination;
        return getRegistry().statusOf(region);
    }

    @Override public void setStatus(Destination destination, Selection selection) {
        super.setStatus(destination, selection);
        Region region = (Region)destination;
        getRegistry().setStatus(region, selection, true);
    }

    @Override public String getScreenName() {
        return "First Time Picker";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so a cancelled drill-down also moves the screen on to
        // BEEN.
        if (requestCode == DrillDownSelectionActivity.REQUEST_CODE) {
            moveStatus(Selection.LIVED, Selection.BEEN);
        }
    }

    @Override protected HashSet<Destination> getItems() {
        // Copies the repository's regions into a new set, so removing rows from the list does not
        // change the repository.
        return new HashSet<>(RegionRepository.getAll());
    }

    @Override protected View.OnClickListener createClickListener() {
        return new AdvanceClickListener();
    }

    @Override protected void onItemsReady() {
        // Matches the filtering moveStatus would have done if the activity opens directly at a
        // later step. Starting at BEEN hides LIVED regions; starting at WANT hides LIVED and BEEN
        // regions; starting at LIVED hides nothing.
        HashSet<Selection> unmark = new HashSet<>();
        if (currentStatus == Selection.BEEN) {
            unmark.add(Selection.LIVED);
        } else if (currentStatus == Selection.WANT) {
            unmark.add(Selection.LIVED);
            unmark.add(Selection.BEEN);
        }
        removeMatching(unmark);
    }

    @Override protected int getTitleRes() {
        switch (currentStatus) {
            case LIVED:
                return R.string.FTUE_LIVE_TITLE;
            case BEEN:
                return R.string.FTUE_BEEN_TITLE;
            case WANT:
                return R.string.FTUE_WANT_TITLE;
            default:
                // Any other status gives resource id 0.
                return 0;
        }
    }

    @Override protected boolean hasSelection() {
        // True as soon as the registry holds at least one region with the current status, counted
        // over all regions.
        return getRegistry().regionsWith(currentStatus).size() > 0;
    }

    private final class AdvanceClickListener implements View.OnClickListener {

        private void openDrillDown() {
            // With no selected region the click does nothing.
            Region region = getSelectedRegion();
            if (region == null) {
                return;
            }
            DrillDownSelectionActivity.launchAuto(FirstTimeActivity.this, region, new Callback<Intent>() {
                @Override public void onSuccess(Intent intent) {
                    startActivityForResult(intent, DrillDownSelectionActivity.REQUEST_CODE);
                }

                @Override public void onError(ApiError error) {
                    // When the region needs no drill-down, or loading fails, the screen skips
                    // straight to the BEEN step.
                    moveStatus(Selection.LIVED, Selection.BEEN);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (currentStatus == Selection.LIVED) {
                openDrillDown();
            } else if (currentStatus == Selection.BEEN) {
                // WANT is the last step, so the button already reads Done when it opens.
                actionButton.setText(R.string.toolbar_done);
                moveStatus(Selection.BEEN, Selection.WANT);
            } else {
                Intent intent = new Intent(FirstTimeActivity.this, VisitedActivity.class);
                // These flags clear the existing task, so VisitedActivity becomes the only
                // activity and Back does not return to this picker.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }
}
