package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders.
 */
public class e {
    /**
     * Builds a screen view hit.
     */
    public static class c {
        private final Map<String, String> hit = new HashMap<>();

        public c() {
            hit.put("&t", "screenview");
        }

        public c a() {
            hit.put("&sc", "start");
            return this;
        }

        public Map<String, String> b() {
            return hit;
        }
    }
}
