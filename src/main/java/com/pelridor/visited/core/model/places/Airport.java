/*
 * Holds an airport's code, name and map position, with the position converted from latitude and
 * longitude once at construction. Equality and hash use only the code, so sets and maps treat two
 * Airport objects with one code as a single airport.
 */
package com.pelridor.visited.core.model.places;

import com.pelridor.visited.MapView.geometry.MapPoint;

/**
 * An airport, one and the same wherever its code is.
 */
public class Airport implements Destination {
    private final String code;
    private final String name;
    private final MapPoint location;

    public Airport(String code, String name, double latitude, double longitude) {
        this.code = code;
        this.name = name;
        location = MapPoint.fromLatLon(latitude, longitude);
    }

    public String getCode() {
        return code;
    }

    @Override public String getName() {
        return name;
    }

    public MapPoint getLocation() {
        return location;
    }

    @Override public boolean equals(Object other) {
        return other instanceof Airport && ((Airport) other).code.equals(code);
    }

    @Override public int hashCode() {
        return code.hashCode();
    }
}
