// Stand-in for the AMap SDK (a renderer): the app's feed of positions for the my-location dot.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    /** Called by the map when its my-location button is tapped; fixes go to listener. */
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
