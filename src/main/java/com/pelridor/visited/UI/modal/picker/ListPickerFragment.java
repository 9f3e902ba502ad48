/*
 * Builds a modal list of every region, subdivisions included, with a check box per row and a Done
 * button beneath. The adapter and the regions list share one order, so a row position indexes
 * straight into regions, both for a long press and when Done gathers the checked rows. The hosting
 * activity must implement Listener, since it is cast here and receives either the checked set or
 * one long-pressed region.
 */
package com.pelridor.visited.UI.modal.picker;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelridor.visited.R;
import com.pelridor.visited.UI.modal.ModalFragment;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Every region with a check box. Done hands the checked ones to the activity, the Listener, and
 * closes; a long press on a name opens that region's selection dialog.
 */
public class ListPickerFragment extends ModalFragment {
    public interface Listener {
        void onLocationsSelected(HashSet<Region> locations);
        void onLocationSelected(Region region);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The regions are copied into a list so that positions can be indexed. Because byIso keeps
        // insertion order, each region is followed by its subdivisions.
        final List<Region> regions = new ArrayList<>(RegionRepository.getAllWithSubdivisions());
        final Listener listener = (Listener) getActivity();
        final ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // ArrayAdapter labels each row with Region.toString(), which is the region's name.
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, regions));
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onLocationSelected(regions.get(position));
                // Returning true consumes the press, so no click follows and the row's check box
                // keeps its state.
                return true;
            }
        });
        Button doneButton = new Button(getContext());
        doneButton.setText(R.string.toolbar_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                HashSet<Region> picked = new HashSet<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < regions.size(); i++) {
                    // get returns false for positions never touched, so rows that were unchecked
                    // and rows never tapped are both skipped.
                    if (checked.get(i)) {
                        picked.add(regions.get(i));
                    }
                }
                listener.onLocationsSelected(picked);
                close();
            }
        });
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 makes the list take all the space above the button, so the
        // button stays visible however long the list is.
        view.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        view.addView(doneButton);
        return view;
    }
}
