/*
 * Stores each region's status as an int keyed by its ISO code, and the home airport code under a
 * fixed key, in one preferences file per user id. Every read goes straight to the store. Writes
 * apply first and then notify DataSetObservable observers. Listener callbacks report a reset, the
 * first value written, or, on registration, whether any data exists yet. An empty store is what
 * marks an account with no data.
 */
package com.pelridor.visited.core.model.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;

import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Airport;
import com.pelridor.visited.core.model.places.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Each region's visit status and the home airport of one account, kept in SharedPreferences so
 * that they survive a restart. Observers (DataSetObservable) hear of every change.
 */
public class VisitRegistry extends DataSetObservable {
    public interface Listener {
        void onDataReset();
        void showCreateAccountPrompt();
        void hideLoadingMask();
    }

    /**
     * Kept in the same file as the region codes, so a stored airport also makes the store count as
     * non-empty in the checks below.
     */
    private static final String AIRPORT = "airport";
    private final SharedPreferences store;
    /**
     * Weakly held, since screens add themselves on every resume and never remove themselves.
     */
    private final Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());

    public VisitRegistry(Context context, String userId) {
        // The file name carries the user id, so signing in as another account reads a different
        // set of visits.
        store = context.getSharedPreferences("visits_" + userId, Context.MODE_PRIVATE);
    }

    public Selection statusOf(Region region) {
        // A region that was never stored reads as CLEAR, and so does any stored id that fromId
        // does not know.
        return Selection.fromId(store.getInt(region.getIso(), Selection.CLEAR.getId()));
    }

    public Set<Region> regionsWith(Selection selection) {
        Set<Region> regions = new HashSet<>();
        // Scans every stored entry and skips keys that find no region; values compare as boxed
        // Integers, so WANT keeps only the entries holding 3.
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            Region region = RegionRepository.findByIso(entry.getKey());
            if (region != null && entry.getValue().equals(selection.getId())) {
                regions.add(region);
            }
        }
        return regions;
    }

    /**
     * CLEAR forgets the region. With notify, observers hear of the change, and listeners that the
     * first data is ready.
     */
    public void setStatus(Region region, Selection selection, boolean notify) {
        // Checked before the write: if the store was empty, this write is the account's first
        // data.
        boolean wasEmpty = store.getAll().isEmpty();
        if (selection == Selection.CLEAR) {
            // CLEAR removes the key instead of storing 0, so clearing the last region can leave
            // the store empty again.
            store.edit().remove(region.getIso()).apply();
        } else {
            store.edit().putInt(region.getIso(), selection.getId()).apply();
        }
        // The value is written either way; only observers and listeners are skipped.
        if (!notify) {
            return;
        }
        notifyChanged();
        if (wasEmpty) {
            // Iterates over a copy, so callbacks that add listeners do not disturb the loop.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.hideLoadingMask();
            }
        }
    }

    public Airport getAirport() {
        return RegionRepository.findAirport(store.getString(AIRPORT, null));
    }

    public void setAirport(Airport airport) {
        // The airport must not be null, because its code is read here.
        store.edit().putString(AIRPORT, airport.getCode()).apply();
        notifyChanged();
    }

    public void clear() {
        // Wipes the whole file, airport included, so a later addListener finds it empty and asks
        // for an account to be created.
        store.edit().clear().apply();
        notifyChanged();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDataReset();
        }
    }

    /**
     * The listener hears at once whether this account has any data yet.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        if (store.getAll().isEmpty()) {
            listener.showCreateAccountPrompt();
        } else {
            listener.hideLoadingMask();
        }
    }
}
