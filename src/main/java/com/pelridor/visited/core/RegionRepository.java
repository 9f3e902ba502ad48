/*
 * All data lives in static fields, so every instance and caller shares one copy. The constructor
 * loads only while regions is empty, but load() always rereads and reports through its callback.
 * parse walks each region depth first and fills three views: regions holds top-level regions only,
 * byIso holds every region keyed by ISO code, and airports holds every airport keyed by code.
 * Reading needs AppState to be initialized, because the resource is opened through its context.
 */
package com.pelridor.visited.core;

import android.util.Log;

import com.pelridor.visited.MapView.geometry.MapPoint;
import com.pelridor.visited.R;
import com.pelridor.visited.core.model.places.Airport;
import com.pelridor.visited.core.model.places.Region;
import com.pelridor.visited.core.model.state.Callback;
import com.pelridor.visited.core.network.ApiError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The regions and airports that ship with the app in res/raw/regions.json, read once.
 */
public class RegionRepository {
    private static final List<Region> regions = new ArrayList<>();
    private static final Map<String, Region> byIso = new LinkedHashMap<>();
    private static final Map<String, Airport> airports = new HashMap<>();

    public RegionRepository() {
        // Data already loaded is kept, so creating more instances does no reading.
        if (!regions.isEmpty()) {
            return;
        }
        try {
            read();
        } catch (IOException | JSONException e) {
            Log.e("RegionRepository", "Regions not loaded", e);
        }
    }

    public static void load(Callback<Boolean> callback) {
        try {
            read();
            callback.onSuccess(true);
        } catch (IOException | JSONException e) {
            // Read failures reach the caller as an ApiError with code 0 rather than as an
            // exception.
            callback.onError(new ApiError(0, e.getMessage()));
        }
    }

    private static void read() throws IOException, JSONException {
        // The three collections are cleared first, so a reread replaces the data instead of
        // appending to it.
        regions.clear();
        byIso.clear();
        airports.clear();
        Scanner scanner = new Scanner(AppState.getInstance().getContext().getResources()
                .openRawResource(R.raw.regions), "UTF-8").useDelimiter("\\A");
        JSONArray array = new JSONArray(scanner.next());
        for (int i = 0; i < array.length(); i++) {
            regions.add(parse(array.getJSONObject(i)));
        }
    }

    private static Region parse(JSONObject json) throws JSONException {
        JSONArray points = json.getJSONArray("outline");
        float[] outline = new float[points.length()];
        // The JSON outline is a flat list of lat, lon pairs, and each pair becomes a map x, y pair
        // in the same slots. For example, [lat0, lon0, lat1, lon1] becomes [x0, y0, x1, y1].
        for (int i = 0; i < outline.length; i += 2) {
            MapPoint point = MapPoint.fromLatLon(points.getDouble(i), points.getDouble(i + 1));
            outline[i] = point.x;
            outline[i + 1] = point.y;
        }
        Region region = new Region(json.getString("iso"), json.getString("name"),
                json.getDouble("lat"), json.getDouble("lon"), outline);
        // The region is stored before its subdivisions are parsed, so a parent precedes its
        // children in byIso's order. A repeated ISO code replaces the earlier region.
        byIso.put(region.getIso(), region);
        JSONArray subdivisions = json.optJSONArray("subdivisions");
        for (int i = 0; subdivisions != null && i < subdivisions.length(); i++) {
            region.getSubdivisions().add(parse(subdivisions.getJSONObject(i)));
        }
        JSONArray list = json.optJSONArray("airports");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Airport airport = new Airport(item.getString("code"), item.getString("name"),
                    item.getDouble("lat"), item.getDouble("lon"));
            airports.put(airport.getCode(), airport);
            region.getAirports().add(airport);
        }
        return region;
    }

    /**
     * The top-level regions.
     */
    public static List<Region> getAll() {
        return regions;
    }

    public static Collection<Region> getAllWithSubdivisions() {
        return byIso.values();
    }

    /**
     * Subdivisions too; null when unknown.
     */
    public static Region findByIso(String iso) {
        return byIso.get(iso);
    }

    public static Airport findAirport(String code) {
        return airports.get(code);
    }
}
