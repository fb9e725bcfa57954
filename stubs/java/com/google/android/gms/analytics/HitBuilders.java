// Stand-in for Google Analytics' hit builders.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            // Empty map here, unlike Analytics, whose map holds the hit's fields.
            return new HashMap<String, String>();
        }
    }
}
