/*
 * Every region with a fill colour is drawn as a filled polygon. Map coordinates are scaled by one
 * factor on both axes and centred on the picture. Regions are painted in repository order, so a
 * subdivision, which comes after its parent, paints over it. A failed write is reported through
 * Messenger and ends the share.
 */
package com.pelridor.visited.UI.selection.share.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pelridor.visited.MapView.MapCamera;
import com.pelridor.visited.MapView.MapRenderer;
import com.pelridor.visited.R;
import com.pelridor.visited.UI.Messaging.Messenger;
import com.pelridor.visited.core.AppState;
import com.pelridor.visited.core.RegionRepository;
import com.pelridor.visited.core.model.places.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the world's regions in the map's colours into a picture, saves it as a PNG in the cache
 * and shares it through the chooser.
 */
public class ShareMapTask {
    private static final int WIDTH = 1024;
    private static final int HEIGHT = 614;
    private final Activity activity;

    public ShareMapTask(Activity activity) {
        this.activity = activity;
    }

    public void share() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(AppState.getInstance().getPreferences().getColorScheme().getBackgroundColor());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One factor for both axes keeps shapes undistorted, and the world's width spans the
        // bitmap's 1024 pixels.
        float scale = WIDTH / MapCamera.WORLD_WIDTH;
        for (Region region : RegionRepository.getAllWithSubdivisions()) {
            Integer fill = MapRenderer.fillColor(region);
            // A null fill means this region gets no colour, so it is skipped and the background
            // shows through.
            if (fill == null) {
                continue;
            }
            float[] outline = region.getOutline();
            Path path = new Path();
            // The map origin goes to the picture's centre, and y is negated because canvas y grows
            // downward. Example: the point (0, 0) lands at (512, 307).
            path.moveTo(WIDTH / 2f + outline[0] * scale, HEIGHT / 2f - outline[1] * scale);
            for (int i = 2; i < outline.length; i += 2) {
                path.lineTo(WIDTH / 2f + outline[i] * scale, HEIGHT / 2f - outline[i + 1] * scale);
            }
            // close joins the last point back to the first, so the fill covers the whole outline.
            path.close();
            paint.setColor(fill);
            canvas.drawPath(path, paint);
        }
        // The same cache path is reused, so each share overwrites the previous picture.
        File file = new File(activity.getCacheDir(), "share/map.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Messenger.getInstance().show(activity, Messenger.MessagePriority.high, e.getMessage());
            return;
        }
        // The authority must match a FileProvider declared for the app. The grant flag lets the
        // chosen app read the file through this URI.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_map)));
    }
}
