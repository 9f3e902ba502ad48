/*
 * Projects latitude and longitude onto the flat map plane shared by MapCamera and the outlines,
 * and measures distances on that plane.
 */
package com.pelridor.visited.MapView.geometry;

/**
 * A point on the map in map units: kilometres on Miller's cylindrical projection of the Earth.
 */
public class MapPoint {
    private static final double EARTH_RADIUS = 6371;
    public final float x;
    public final float y;

    public MapPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static MapPoint fromLatLon(double latitude, double longitude) {
        // At latitude 0, tan(π/4) is 1, so y is 0. y grows towards the poles but stays finite at
        // ±90° because 0.4 × 90° keeps the tangent's argument below π/2.
        double y = 1.25 * Math.log(Math.tan(Math.PI / 4 + 0.4 * Math.toRadians(latitude)));
        // At longitude 90, x is 6371 × π/2, which is about 10007.5.
        return new MapPoint((float) (EARTH_RADIUS * Math.toRadians(longitude)), (float) (EARTH_RADIUS * y));
    }

    public double distanceTo(MapPoint other) {
        // This is the straight-line distance on the projected plane in map units, not the distance
        // along the globe.
        return Math.hypot(x - other.x, y - other.y);
    }
}
