/*
 * Holds a region's ISO code, name, latitude, longitude and outline, plus subdivision and airport
 * sets that RegionRepository fills after construction. Region does not override equals, so those
 * sets compare regions by identity. isLived reads the signed-in user's visit registry through
 * AppState.
 */
package com.pelridor.visited.core.model.places;

import com.pelridor.visited.MapView.geometry.MapPoint;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.User;

import java.util.HashSet;

public class Region implements Destination {
    public interface RegionLoadListener {
        void onLoaded();
    }

    private final String iso;
    private final String name;
    private final double latitude;
    private final double longitude;
    /**
     * x, y pairs in map units.
     */
    private final float[] outline;
    private final HashSet<Region> subdivisions = new HashSet<>();
    private final HashSet<Airport> airports = new HashSet<>();

    public Region(String iso, String name, double latitude, double longitude, float[] outline) {
        this.iso = iso;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.outline = outline;
    }

    public String getIso() {
        return iso;
    }

    @Override public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasSubdivisions() {
        return !subdivisions.isEmpty();
    }

    public boolean hasAirports() {
        return !airports.isEmpty();
    }

    /**
     * Returns the live set; RegionRepository adds subdivisions to it directly.
     */
    public HashSet<Region> getSubdivisions() {
        return subdivisions;
    }

    public HashSet<Airport> getAirports() {
        return airports;
    }

    /**
     * The region data ships with the app and is in memory with the region, so the listener hears
     * at once.
     */
    public void loadSubdivisions(RegionLoadListener listener) {
        listener.onLoaded();
    }

    public void loadAirports(RegionLoadListener listener) {
        listener.onLoaded();
    }

    /**
     * True when the signed-in account lives here at the finest level: marked LIVED, with no
     * subdivisions to live in.
     */
    public boolean isLived() {
        User user = AppState.getInstance().getUser();
        // This is false when no user is signed in, and false for a region with subdivisions even
        // if it is marked LIVED.
        return user != null && !hasSubdivisions() && user.getVisitRegistry().statusOf(this) == Selection.LIVED;
    }

    public float[] getOutline() {
        return outline;
    }

    /**
     * Whether the outline holds the point, by the even-odd rule.
     */
    public boolean contains(MapPoint point) {
        boolean inside = false;
        // j trails i by one vertex and starts at the last one, so the closing edge from the last
        // point back to the first is tested too.
        for (int i = 0, j = outline.length - 2; i < outline.length; j = i, i += 2) {
            float xi = outline[i], yi = outline[i + 1], xj = outline[j], yj = outline[j + 1];
            // Counts crossings of a ray running right from the point. An edge counts only when it
            // straddles the point's y, which also keeps yj - yi from being zero. Example: for the
            // square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edge at x=2 lies to the
            // right, giving one crossing, so the point is inside.
            if ((yi > point.y) != (yj > point.y) && point.x < (xj - xi) * (point.y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override public String toString() {
        return name;
    }
}
