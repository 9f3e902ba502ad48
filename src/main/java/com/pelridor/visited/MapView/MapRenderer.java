/*
 * Renders the map on the GLSurfaceView's GL thread. onSurfaceCreated builds one shader program and
 * caches its handles, and onSurfaceChanged stores the viewport size. onDrawFrame turns the
 * MapCamera's centre and zoom into an orthographic matrix in map units, then draws every region
 * and the home airport. The constructor hooks the camera's change callback to the
 * RendererListener, so each pan or zoom asks for a new frame. pickRegion and fillColor read the
 * same RegionRepository and AppState data that onDrawFrame draws from.
 */
package com.pelridor.visited.MapView;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.pelridor.visited.MapView.geometry.MapPoint;
import com.pelridor.visited.UI.selection.SelectionStore;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Airport;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.Preferences;
import com.pelridor.visited.core.model.state.Selection;
import com.pelridor.visited.core.model.state.User;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the regions with GLES 2 on the colour scheme's background: each filled with its status
 * colour and outlined, the SelectionStore regions outlined in white, the home airport as a dot.
 */
public class MapRenderer implements GLSurfaceView.Renderer {
    public interface RendererListener {
        void onFrameRequested();
    }

    /**
     * Vertices are 2D map-unit positions projected by uMatrix. gl_PointSize matters only for
     * GL_POINTS, where it gives the airport a 16-pixel dot.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMatrix; attribute vec2 aPosition;"
            + " void main() { gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0); gl_PointSize = 16.0; }";
    /**
     * Every draw call uses one flat colour, set through uColor.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float; uniform vec4 uColor;"
            + " void main() { gl_FragColor = uColor; }";
    private final MapCamera camera;
    /**
     * Reused each frame for the orthographic projection instead of allocating a new array.
     */
    private final float[] matrix = new float[16];
    private int positionHandle;
    private int matrixHandle;
    private int colorHandle;
    /**
     * Both start at 1 so that unitsPerPixel never divides by zero if a frame runs before
     * onSurfaceChanged.
     */
    private int width = 1;
    private int height = 1;

    public MapRenderer(Context context, MapCamera camera, final RendererListener listener) {
        this.camera = camera;
        // The camera keeps only one change callback, so this replaces any callback set before.
        camera.setOnChange(new Runnable() {
            @Override public void run() {
                listener.onFrameRequested();
            }
        });
    }

    /**
     * The finest region whose outline holds the point: a subdivision before its country. Null
     * outside all.
     */
    public Region pickRegion(MapPoint point) {
        // Top-level regions are tried in repository order, and the first whose outline contains
        // the point wins. Only that region's own subdivisions are then searched, so a point inside
        // none of them returns the country.
        for (Region region : RegionRepository.getAll()) {
            if (region.contains(point)) {
                for (Region subdivision : region.getSubdivisions()) {
                    if (subdivision.contains(point)) {
                        return subdivision;
                    }
                }
                return region;
            }
        }
        return null;
    }

    /**
     * The colour of the region's status, CLEAR's where the legend leaves its status out. Null for
     * a clear subdivision, through which its country shows.
     */
    public static Integer fillColor(Region region) {
        AppState state = AppState.getInstance();
        Preferences preferences = state.getPreferences();
        User user = state.getUser();
        // Without a signed-in user, every region counts as CLEAR.
        Selection status = user == null ? Selection.CLEAR : user.getVisitRegistry().statusOf(region);
        // A status the legend leaves out is drawn as CLEAR; for example, BEEN regions look
        // untouched when the legend does not show BEEN.
        if (!preferences.getLegendSelection().shows(status)) {
            status = Selection.CLEAR;
        }
        // Membership in getAll marks a region as top level, so only subdivisions can get null; a
        // clear country still gets CLEAR's colour.
        if (status == Selection.CLEAR && !RegionRepository.getAll().contains(region)) {
            return null;
        }
        return preferences.getColorScheme().colorFor(status);
    }

    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GLSurfaceView calls this again whenever it recreates the EGL context, so the program and
        // handles are rebuilt rather than reused from a lost context.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // The program stays bound for the renderer's lifetime, and every draw relies on it being
        // current.
        GLES20.glUseProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        // Enabled once here, because every draw feeds aPosition from a client-side buffer.
        GLES20.glEnableVertexAttribArray(positionHandle);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.width = width;
        this.height = height;
    }

    @Override public void onDrawFrame(GL10 gl) {
        int background = AppState.getInstance().getPreferences().getColorScheme().getBackgroundColor();
        GLES20.glClearColor(Color.red(background) / 255f, Color.green(background) / 255f, Color.blue(background) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Both halves use the width-based scale, which keeps pixels square. For example, a
        // 1000×2000 view at zoom 2 gives 20.015 units per pixel, halfWidth 10007.5 and halfHeight
        // 20015.
        float halfWidth = camera.unitsPerPixel(width) * width / 2, halfHeight = camera.unitsPerPixel(width) * height / 2;
        Matrix.orthoM(matrix, 0, camera.getCenterX() - halfWidth, camera.getCenterX() + halfWidth,
                camera.getCenterY() - halfHeight, camera.getCenterY() + halfHeight, -1f, 1f);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);

        Set<Region> highlighted = SelectionStore.getInstance().getRegions();
        // Regions and subdivisions are drawn in the repository's order, and later ones paint over
        // earlier ones.
        for (Region region : RegionRepository.getAllWithSubdivisions()) {
            Integer fill = fillColor(region);
            if (fill != null) {
                // The same flat x,y outline array serves as a triangle fan for the fill and as a
                // line loop for the border.
                draw(region.getOutline(), GLES20.GL_TRIANGLE_FAN, fill);
            }
            // The border is drawn after the fill so it stays on top; SelectionStore regions get a
            // white border and all others dark grey.
            draw(region.getOutline(), GLES20.GL_LINE_LOOP, highlighted.contains(region) ? Color.WHITE : Color.DKGRAY);
        }
        User user = AppState.getInstance().getUser();
        Airport airport = user == null ? null : user.getAirport();
        if (airport != null) {
            // A single x,y pair, drawn as one red 16-pixel point.
            draw(new float[]{airport.getLocation().x, airport.getLocation().y}, GLES20.GL_POINTS, Color.RED);
        }
    }

    private void draw(float[] points, int mode, int color) {
        // Allocates 4 bytes per float in native byte order, as GL reads client-side vertex data; a
        // new direct buffer is allocated on every call.
        FloatBuffer buffer = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so rewinding to 0 makes GL read from the first
        // coordinate.
        buffer.put(points).position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, buffer);
        // Alpha is always 1, so any alpha in the colour is ignored.
        GLES20.glUniform4f(colorHandle, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
        // Each vertex is two floats, so an outline of 20 floats draws 10 vertices.
        GLES20.glDrawArrays(mode, 0, points.length / 2);
    }
}
