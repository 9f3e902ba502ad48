package com.statusbar.tint;

import android.app.Activity;
import android.view.Window;

/**
 * Stand-in for the status bar tint library (not to be had from a registry): while tinting is
 * enabled, the activity's status bar takes the tint colour at the tint alpha.
 */
public class StatusBarTint {
    private final Window window;
    private boolean enabled = false;
    private float alpha = 1f;
    private int color = 0;

    public StatusBarTint(Activity activity) {
        window = activity.getWindow();
    }

    public void setTintEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    public void setTintAlpha(float alpha) {
        this.alpha = alpha;
        apply();
    }

    public void setTintResource(int resource) {
        color = window.getContext().getColor(resource);
        apply();
    }

    private void apply() {
        if (enabled) {
            window.setStatusBarColor(Math.round(alpha * (color >>> 24)) << 24 | (color & 0xFFFFFF));
        }
    }
}
