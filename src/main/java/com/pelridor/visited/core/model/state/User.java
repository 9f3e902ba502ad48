/*
 * Holds one account's visit registry, built from the app context and the given user id so that
 * each account reads its own stored visits; the home airport is read through that registry.
 */
package com.pelridor.visited.core.model.state;

import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.places.Airport;

/**
 * The signed-in account's own data.
 */
public class User {
    private final VisitRegistry visitRegistry;

    User(String userId) {
        visitRegistry = new VisitRegistry(AppState.getInstance().getContext(), userId);
    }

    public VisitRegistry getVisitRegistry() {
        return visitRegistry;
    }

    /**
     * The home airport, null until one is picked.
     */
    public Airport getAirport() {
        return visitRegistry.getAirport();
    }
}
