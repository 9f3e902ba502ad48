/*
 * Builds a vertical column of buttons from ENTRIES and routes each click through onEntry to the
 * hosting activity, which must be a VisitedActivity.
 */
package com.pelridor.visited.UI.sidebar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.Activities.VisitedActivity;
import com.pelridor.visited.UI.modal.picker.ListPickerFragment;
import com.pelridor.visited.core.AppState;

public class SideBarFragment extends Fragment {
    /**
     * Each string id serves as both the button label and the key onEntry branches on, so a new
     * entry needs its own branch.
     */
    private static final int[] ENTRIES = {R.string.pick_regions, R.string.clear_visits, R.string.log_out};

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.VERTICAL);
        for (final int entry : ENTRIES) {
            Button button = new Button(getContext());
            button.setText(entry);
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onEntry(entry);
                }
            });
            bar.addView(button);
        }
        return bar;
    }

    private void onEntry(int entry) {
        VisitedActivity activity = (VisitedActivity) getActivity();
        if (entry == R.string.pick_regions) {
            activity.showModal(new ListPickerFragment(), true);
        } else if (entry == R.string.clear_visits) {
            // The sidebar is hidden first, then the signed-in user's visit registry is emptied.
            activity.hideSideBar();
            AppState.getInstance().getUser().getVisitRegistry().clear();
        } else {
            activity.logOut();
        }
    }
}
