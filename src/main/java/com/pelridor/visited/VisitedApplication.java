/*
 * Sets up crash reporting, Facebook app-event logging and the shared AppState when the process
 * starts. It also lazily keeps one Google Analytics tracker that activities use to log screen
 * views.
 */
package com.pelridor.visited;

import android.app.Application;

import io.fabric.sdk.android.Fabric;

import com.pelridor.visited.core.AppState;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

public class VisitedApplication extends Application {
    private Tracker tracker;

    /**
     * Creates the tracker on first use and sends one new-session screen view. Synchronized, so
     * concurrent first calls still create only one tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.string.GOOGLE_ANALYTICS_KEY);
            tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        }
        return tracker;
    }

    public synchronized void trackScreen(String screenName) {
        Tracker tracker = getTracker();
        // The screen name stays set on the shared tracker, so later hits carry it until the next
        // call changes it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Tags crash reports with the device language code, such as "en".
        Crashlytics.setString("LANGUAGE", Locale.getDefault().getLanguage());

        AppEventsLogger.activateApp(this);
        AppState.initialize(this);
    }
}
