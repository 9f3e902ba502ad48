/*
 * Pairs a tap's pixel coordinates; both fields are final, so the point cannot change after it is
 * created.
 */
package com.pelridor.visited.MapView.geometry;

/**
 * A point on the screen in pixels.
 */
public class ScreenPoint {
    public final float x;
    public final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
