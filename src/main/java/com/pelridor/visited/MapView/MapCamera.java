/*
 * Holds the viewport shared by gestures and the renderer: GestureHandler calls pan and zoomBy, and
 * MapRenderer reads the centre and zoom each frame to build its projection. Both kinds of change
 * call the single onChange runnable, which MapRenderer installs to request a frame; moveTo sets
 * the centre without calling it.
 */
package com.pelridor.visited.MapView;

import com.pelridor.visited.MapView.geometry.MapPoint;

/**
 * Where the map looks: a centre in map units and a zoom, at which 1 shows the whole world across
 * the view's width. Pans and zooms, the gestures' changes, are reported to onChange.
 */
public class MapCamera {
    /**
     * The number of map units visible across the full view width at zoom 1.
     */
    public static final float WORLD_WIDTH = 40030f;
    private static final float MAX_ZOOM = 64f;
    private float centerX;
    private float centerY;
    private float zoom = 1f;
    private Runnable onChange;

    public void moveTo(double latitude, double longitude) {
        MapPoint center = MapPoint.fromLatLon(latitude, longitude);
        centerX = center.x;
        centerY = center.y;
    }

    public float getZoom() {
        return zoom;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    /**
     * For a view 1000 pixels wide this is 40.03 units per pixel at zoom 1 and about 0.63 at zoom
     * 64.
     */
    public float unitsPerPixel(int width) {
        return WORLD_WIDTH / (zoom * width);
    }

    /**
     * The map point under a screen point of a view of the given size; screen y grows downwards.
     */
    public MapPoint toMap(float x, float y, int width, int height) {
        float units = unitsPerPixel(width);
        // With centre (0, 0), zoom 1 and a 1000×800 view, a tap at (750, 400) gives x = 250 ×
        // 40.03 = 10007.5 and y = 0. The y offset is subtracted because map y grows upwards.
        return new MapPoint(centerX + (x - width / 2f) * units, centerY - (y - height / 2f) * units);
    }

    public void pan(float dx, float dy, int width) {
        float units = unitsPerPixel(width);
        centerX += dx * units;
        centerY -= dy * units;
        changed();
    }

    public void zoomBy(float factor) {
        // The zoom never leaves the range 1 to 64: at zoom 60 a factor of 1.2 gives 72, which is
        // clamped to 64.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        changed();
    }

    /**
     * Only one callback is kept, and each call replaces the previous one.
     */
    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
