/*
 * A modal panel showing a region's name and the signed-in user's status for it, with an OK button
 * that closes it through ModalFragment.close. newInstance puts only the ISO code in the arguments,
 * and onCreateView looks the region up again, so a recreated fragment rebuilds the same panel.
 */
package com.pelridor.visited.UI.modal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelridor.visited.R;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.Selection;

public class LocationInfoFragment extends ModalFragment {

    public static LocationInfoFragment newInstance(Region region) {
        Bundle arguments = new Bundle();
        // Only the ISO code goes into the arguments, which survive recreation; findByIso resolves
        // the Region again later.
        arguments.putString("iso", region.getIso());
        LocationInfoFragment fragment = new LocationInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Region region = RegionRepository.findByIso(getArguments().getString("iso"));
        Selection status = AppState.getInstance().getUser().getVisitRegistry().statusOf(region);
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(getContext());
        name.setText(region.getName());
        // setTextSize(float) takes scaled pixels.
        name.setTextSize(24);
        view.addView(name);
        TextView statusView = new TextView(getContext());
        // selection_choices lists LIVED, BEEN, WANT, then CLEAR.
        statusView.setText(getResources().getStringArray(R.array.selection_choices)[(status.ordinal() + 3) % 4]);
        view.addView(statusView);
        Button closeButton = new Button(getContext());
        closeButton.setText(R.string.message_ok);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                close();
            }
        });
        view.addView(closeButton);
        return view;
    }
}
