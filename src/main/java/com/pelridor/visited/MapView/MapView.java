/*
 * Hosts the OpenGL map and turns touches on it into actions. A MapRenderer draws only on request,
 * and shares one MapCamera with this view. Touch events pass through a GestureDetector and a scale
 * detector into a GestureHandler, which calls back into this view. A tap near the signed-in user's
 * current airport shows a toast with its name. Any other tap asks the renderer which region was
 * hit and reports it to a weakly held MapListener. Camera moves and frame requests end in a render
 * request queued on the renderer's thread.
 */
package com.pelridor.visited.MapView;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.pelridor.visited.MapView.geometry.MapPoint;
import com.pelridor.visited.MapView.geometry.ScreenPoint;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.model.state.AuthResult;
import com.pelridor.visited.core.model.state.Preferences;
import com.pelridor.visited.core.model.places.Airport;
import com.pelridor.visited.core.model.places.Region;

import java.lang.ref.WeakReference;

public class MapView extends GLSurfaceView implements GestureHandler.GestureListener, MapRenderer.RendererListener {

    /**
     * Null until setListener runs, and each callback checks for that. The weak reference does not
     * keep the listener reachable on its own.
     */
    private WeakReference<MapListener> listenerRef = null;
    /**
     * The same camera object is handed to the renderer and returned by getCamera, so a camera
     * change from any side shows up in the next drawn frame.
     */
    private final MapCamera camera = new MapCamera();
    private final MapRenderer renderer;
    private final GestureHandler gestureListener;
    private final GestureDetector gestureDetector;
    /**
     * At most one toast is kept, so the previous one can be cancelled before a new one is shown or
     * when the gesture ends.
     */
    private Toast toast;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new MapRenderer(context, camera, this);
        gestureListener = new GestureHandler(context, this);
        gestureDetector = new GestureDetector(context, gestureListener);
        // GLSurfaceView needs the context client version set before setRenderer, and setRenderer
        // can be called only once, so this runs here in the constructor.
        initRenderer();
    }

    private void showTouchToast(ScreenPoint screenPoint) {
        Airport airport = getAirport();

        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), airport.getName(), Toast.LENGTH_SHORT);
        // Anchors the toast at the top-left gravity, offset to the touch point and pushed 20
        // pixels lower so it appears just under the finger.
        toast.setGravity(Gravity.LEFT | Gravity.TOP, (int)screenPoint.x, (int)screenPoint.y + 20);
        toast.show();
    }

    private boolean isNearAirport(MapPoint point) {
        boolean result = false;
        AppState state = AppState.getInstance();
        Preferences preferences = state.getPreferences();
        // Airport hits are only checked when a Preferences object exists and location is enabled;
        // otherwise every tap falls through to region picking.
        if (preferences != null && preferences.isLocationEnabled()) {
            Airport airport = getAirport();
            if (airport == null) {
                return false;
            }
            // The hit radius shrinks as the camera zooms in: at zoom 1 a tap counts when it is
            // under 850 from the airport, at zoom 2 under 425, at zoom 4 under 212.5, and the
            // comparison is strict.
            result = (airport.getLocation().distanceTo(point) < ((1 / camera.getZoom()) * 850));
        }

        return result;
    }

    private void initRenderer() {
        // Configure GLSurfaceView
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, so every camera
        // change in this class is followed by a render request.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private void requestRenderOnGlThread() {
        // Posts the request through queueEvent, so it runs on the renderer's thread rather than
        // the caller's.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        });
    }

    private Airport getAirport() {
        AppState state = AppState.getInstance();
        AuthResult auth = state.getAuthResult();
        // With no AuthResult there is no airport, and isNearAirport then returns false.
        if (auth == null) {
            return null;
        }
        return auth.getCurrent().getAirport();
    }

    private void dismissToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onFrameRequested() {
        requestRenderOnGlThread();
    }

    @Override
    public void onTouchTarget(MapPoint point, ScreenPoint screenPoint) {
        // The airport check wins: a tap close enough to the airport only shows the toast and never
        // reports a region, even if one lies under it.
        if (isNearAirport(point)) {
            showTouchToast(screenPoint);
        } else {
            dismissToast();
            // pickRegion returns null when the tap hits no region, and then nothing is reported.
            Region region = renderer.pickRegion(point);
            if (region != null && listenerRef != null) {
                listenerRef.get().onRegionTapped(region);
            }
        }
    }

    public void focusRegion(Region region) {
        // Unlike setDefaultView, this also asks for a new frame, so the move is visible right
        // away.
        camera.moveTo(region.getLatitude(), region.getLongitude());
        requestRenderOnGlThread();
    }

    @Override
    public void onGestureCancelled() {
        dismissToast();
    }

    @Override
    public void onDragStart() {
        if (listenerRef != null) {
            listenerRef.get().onDragStarted();
        }
    }

    @Override
    public void onDragEnd() {
        if (listenerRef != null) {
            listenerRef.get().onDragEnded();
        }
    }

    public void refresh() {
        requestRenderOnGlThread();
    }

    @Override
    public MapCamera getCamera() {
        return camera;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event is reported as a click before the detectors see it.
        performClick();

        // Both detectors get every event, so taps, drags and pinches are all recognised from the
        // same stream. Returning true keeps the rest of each gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        gestureListener.scaleDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setDefaultView(Region region) {
        // Only moves the camera and requests no frame. The new position appears on the next frame
        // drawn for any other reason.
        camera.moveTo(region.getLatitude(), region.getLongitude());
    }

    public void setListener(MapListener listener) {
        // Replaces any earlier listener. Only this new one gets later callbacks.
        listenerRef = new WeakReference<>(listener);
    }

    public interface MapListener {
        void onRegionTapped(Region region);
        void onDragStarted();
        void onDragEnded();
    }
}
