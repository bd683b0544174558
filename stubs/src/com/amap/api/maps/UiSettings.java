// Stand-in for the AMap SDK (a renderer): the map's on-screen controls.
package com.amap.api.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    /** No compass is drawn. */
    public void setCompassEnabled(boolean enabled) {
    }
}
