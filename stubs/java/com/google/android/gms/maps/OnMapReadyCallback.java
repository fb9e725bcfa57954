// Stand-in for Google Play services' maps API: no map renderer is available here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
