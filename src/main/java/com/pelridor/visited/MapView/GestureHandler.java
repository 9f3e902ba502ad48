/*
 * Translates raw touches into camera moves and callbacks on the GestureListener, which also
 * supplies the camera and the view size. The owning GestureDetector drives onSingleTapConfirmed,
 * onScroll and onLongPress. scaleDetector must be fed the same events so that it can zoom and
 * notice the finger lifting. The dragging flag is the state they share: onScroll raises it and
 * reports onDragStart once, and scaleDetector lowers it and reports onDragEnd, so starts and ends
 * come in pairs as long as both detectors see every event.
 */
package com.pelridor.visited.MapView;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.pelridor.visited.MapView.geometry.MapPoint;
import com.pelridor.visited.MapView.geometry.ScreenPoint;

/**
 * Turns touches into map actions: a single tap into a touch target, a scroll into a pan between
 * drag start and end, a pinch into a zoom. A long press cancels.
 */
public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    /**
     * Results flow out through this interface: taps, cancellations and drag bounds. The camera and
     * view size are read back from it on every gesture.
     */
    public interface GestureListener {
        void onTouchTarget(MapPoint point, ScreenPoint screenPoint);
        void onGestureCancelled();
        void onDragStart();
        void onDragEnd();
        MapCamera getCamera();
        /**
         * The view's own size, which turns screen points into map points.
         */
        int getWidth();
        int getHeight();
    }

    /**
     * Gets every touch event too: it zooms on a pinch and ends a drag when the finger lifts.
     */
    public final ScaleGestureDetector scaleDetector;
    private final GestureListener listener;
    /**
     * True from the first scroll of a drag until the next ACTION_UP or ACTION_CANCEL; a long press
     * leaves it as it is.
     */
    private boolean dragging = false;

    public GestureHandler(Context context, final GestureListener listener) {
        this.listener = listener;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the span ratio since the last handled event. Returning true
                // marks this event as handled, so the next factor starts from here, and MapCamera
                // clamps the resulting zoom.
                listener.getCamera().zoomBy(detector.getScaleFactor());
                return true;
            }
        }) {
            @Override public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                // Only a drag that has actually started is ended, so the ACTION_UP of a plain tap
                // fires no onDragEnd.
                if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    dragging = false;
                    listener.onDragEnd();
                }
                return super.onTouchEvent(event);
            }
        };
    }

    /**
     * Called only once the detector is sure that no double tap follows; the tap is converted to
     * map units with the current camera and view size.
     */
    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
        MapPoint point = listener.getCamera().toMap(event.getX(), event.getY(), listener.getWidth(), listener.getHeight());
        listener.onTouchTarget(point, new ScreenPoint(event.getX(), event.getY()));
        return true;
    }

    /**
     * dx and dy are the last position minus the current one, so the centre moves opposite to the
     * finger and the map follows the finger.
     */
    @Override public boolean onScroll(MotionEvent start, MotionEvent event, float dx, float dy) {
        if (!dragging) {
            dragging = true;
            listener.onDragStart();
        }
        listener.getCamera().pan(dx, dy, listener.getWidth());
        return true;
    }

    @Override public void onLongPress(MotionEvent event) {
        listener.onGestureCancelled();
    }
}
