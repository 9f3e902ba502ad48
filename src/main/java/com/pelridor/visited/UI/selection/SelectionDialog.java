/*
 * Shows one region's selection_choices items and reports the pick to the hosting activity, which
 * must implement Listener. The first four items set a status and the fifth asks for info. Only the
 * ISO code is stored in the arguments, so a recreated dialog looks its region up again in
 * RegionRepository.
 */
package com.pelridor.visited.UI.selection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelridor.visited.R;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.Selection;

/**
 * Asks what the user did with a region: one choice per status, then an info choice. The activity
 * is the Listener.
 */
public class SelectionDialog extends DialogFragment {
    public interface Listener {
        void onVisitStatusChanged(Region region, Selection visitStatus);
        void showLocationInfo(Region region);
    }

    /**
     * Position of the info item, after the four status items.
     */
    private static final int INFO = 4;

    public static SelectionDialog newInstance(Region region) {
        Bundle arguments = new Bundle();
        arguments.putString("iso", region.getIso());
        SelectionDialog dialog = new SelectionDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Region region = RegionRepository.findByIso(getArguments().getString("iso"));
        final Listener listener = (Listener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(region.getName())
                .setItems(R.array.selection_choices, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Lived, Been, Want and Clear follow Selection's order from LIVED.
                        if (which == INFO) {
                            listener.showLocationInfo(region);
                        } else {
                            // Shifts the item position by one and wraps around. Item 0 gives
                            // values()[1], item 2 gives values()[3], and item 3 wraps to
                            // values()[0].
                            listener.onVisitStatusChanged(region, Selection.values()[(which + 1) % 4]);
                        }
                    }
                })
                .create();
    }
}
