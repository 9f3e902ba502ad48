/*
 * Lists a subclass's destinations and lets the user mark them with a single status. onCreate asks
 * the subclass for its pieces in a set order before the adapter exists: click listener, status,
 * items, then onItemsReady. Those hooks therefore must not touch the list. items is the subclass's
 * set and rows is the sorted copy the adapter shows. refreshList rebuilds rows and must run after
 * items change, while setStatus only rebinds the existing rows. The screen, status bar and button
 * take currentStatus's colour once, in onCreate.
 */
package com.pelridor.visited.UI.Activities.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelridor.visited.R;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.places.Destination;
import com.pelridor.visited.core.model.state.Preferences;
import com.pelridor.visited.core.model.state.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * A list of destinations by name in the colour of currentStatus. A tap marks a row with
 * currentStatus, or clears the mark. The action button is enabled once hasSelection() holds.
 */
public abstract class BaseListActivity extends BaseActivity {
    /**
     * An unordered set owned by the subclass; only refreshList copies it into rows.
     */
    protected HashSet<Destination> items;
    /**
     * The status a tap applies. It is set before the items load, so getItems and onItemsReady can
     * use it.
     */
    protected Selection currentStatus;
    protected View container;
    protected Button actionButton;
    private TextView title;
    private BaseListAdapter adapter;
    /**
     * The adapter's backing list. It is rebuilt only in refreshList, so setStatus leaves the order
     * unchanged.
     */
    private final List<Destination> rows = new ArrayList<>();

    protected abstract Selection defaultStatus(Bundle savedInstanceState);
    public abstract Selection getStatus(Destination destination);
    protected abstract HashSet<Destination> getItems();
    protected abstract View.OnClickListener createClickListener();
    protected abstract int getTitleRes();
    protected abstract void onItemsReady();
    protected abstract boolean hasSelection();

    /**
     * Subclasses store the status after calling this; the rows rebind on the next layout pass.
     */
    public void setStatus(Destination destination, Selection selection) {
        // Only triggers a rebind; the status itself lives wherever getStatus reads it from.
        adapter.notifyDataSetChanged();
    }

    /**
     * Overridable, so a subclass can supply its own BaseListAdapter.
     */
    protected BaseListAdapter createAdapter() {
        return new BaseListAdapter();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        container = findViewById(R.id.list_container);
        title = findViewById(R.id.list_title);
        actionButton = findViewById(R.id.list_action_button);
        // The listener is created before defaultStatus and getItems run, so it must read
        // currentStatus and items when clicked, not when created.
        actionButton.setOnClickListener(createClickListener());
        currentStatus = defaultStatus(savedInstanceState);
        items = getItems();
        onItemsReady();
        // The adapter exists only from this point on, so setStatus and refreshList cannot be
        // called earlier.
        adapter = createAdapter();
        RecyclerView list = findViewById(R.id.list_recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        int color = getStatusColors().colorFor(currentStatus);
        container.setBackgroundColor(color);
        tintStatusBar(color);
        actionButton.setBackgroundColor(color);
        refreshList();
    }

    /**
     * Rows sorted by name from items, with the title and action button of currentStatus.
     */
    protected void refreshList() {
        rows.clear();
        rows.addAll(items);
        // String.compareTo orders by character code, so upper case sorts first: "Zambia" comes
        // before "albania".
        Collections.sort(rows, new Comparator<Destination>() {
            @Override public int compare(Destination a, Destination b) {
                return a.getName().compareTo(b.getName());
            }
        });
        int titleRes = getTitleRes();
        // A title resource of 0 leaves the title empty.
        title.setText(titleRes == 0 ? "" : getString(titleRes));
        actionButton.setEnabled(hasSelection());
        adapter.notifyDataSetChanged();
    }

    protected Preferences.ColorScheme getStatusColors() {
        return AppState.getInstance().getPreferences().getColorScheme();
    }

    protected void tintStatusBar(int color) {
        setStatusBarColor(color);
    }

    public class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() {
            return rows.size();
        }

        /**
         * RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. The root of
         * list_item must be a TextView for the cast in onBindViewHolder.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.list_item, parent, false)) {
            };
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Destination destination = rows.get(position);
            // A row counts as marked only when its status equals currentStatus. Rows with another
            // status look unmarked, and a tap overwrites that status.
            final boolean marked = getStatus(destination) == currentStatus;
            TextView row = (TextView) holder.itemView;
            row.setText(destination.getName());
            // Marked rows invert the scheme: a white background with the status colour as text,
            // against white text on the coloured container.
            row.setBackgroundColor(marked ? Color.WHITE : Color.TRANSPARENT);
            row.setTextColor(marked ? getStatusColors().colorFor(currentStatus) : Color.WHITE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // marked is captured at bind time; the rebind after setStatus gives the row a
                    // fresh listener with the new value.
                    setStatus(destination, marked ? Selection.CLEAR : currentStatus);
                    // setStatus does not touch the button, so it is updated here on each tap.
                    actionButton.setEnabled(hasSelection());
                }
            });
        }
    }
}
