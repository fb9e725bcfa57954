// Stand-in for Google Play services' maps API: the map's control switches (nothing is drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
