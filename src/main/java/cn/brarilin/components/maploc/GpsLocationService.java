/*
 * Keeps one shared GPS feed for the app and passes each fix, with the latest satellite list, to
 * every registered ILocationListener. openLocationManager must run first: it registers this object
 * for GPS status events and an anonymous LocationListener for fixes. Every fix goes through
 * updateToNewLocation, which stores it as lastLocation and notifies the set. Satellite status
 * events refill satelliteList in place. closeLocationManager unregisters both and drops all
 * listeners, so callers must add theirs again after reopening.
 */
package cn.brarilin.components.maploc;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GpsLocationService implements GpsStatus.Listener{

    /**
     * Created when the class loads; getInstance always returns this object, so all callers share
     * the same listeners and last fix.
     */
    private static GpsLocationService instance = new GpsLocationService();
    /**
     * A set, so adding the same listener twice still notifies it once per fix.
     */
    private HashSet<ILocationListener> listenerList = new HashSet<ILocationListener>();
    private LocationManager locationManager;
    /**
     * Refilled in place by onGpsStatusChanged; listeners receive this same list object, so its
     * contents change under them on the next satellite event.
     */
    private List<GpsSatellite> satelliteList = new ArrayList<GpsSatellite>();
    /**
     * Null until the first fix, and set back to null when the GPS provider is disabled.
     */
    private Location lastLocation = null;
    private LocationListener locationListener;

    public static GpsLocationService getInstance() {
        return instance;
    }

    /**
     * Even an already registered listener gets the current state at once, which can be a null
     * location and an empty satellite list before any fix.
     */
    public void addListener(ILocationListener listener) {
        if (!listenerList.contains(listener)) {
            Log.v(getClass().getSimpleName(), "LocationListener added");
            listenerList.add(listener);
        }
        //update the listener immediately
        listener.onLocationChanged(lastLocation, satelliteList);
    }

    public void removeListener(ILocationListener listener) {
        if (listenerList.contains(listener)) {
            Log.v(getClass().getSimpleName(), "LocationListener removed");
            listenerList.remove(listener);
        }
    }

    /**
     * Called on each fix, with null when the provider is disabled, and from getLocation, whose
     * value may also be null, so listeners must accept a null location.
     */
    private void updateToNewLocation(Location location) {
        lastLocation = location;
        Log.v(getClass().getSimpleName(), "Location changed");
        for (ILocationListener listener : listenerList) {
            listener.onLocationChanged(location, satelliteList);
        }
    }

    /**
     * Repeated calls register only once while a manager is held; if the service is missing or
     * registration throws SecurityException, locationManager stays null and a later call tries
     * again.
     */
    public void openLocationManager(final Context context) {
        if (locationManager != null)
            return;

        Log.d(getClass().getSimpleName(), "openLocationManager");

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Toast.makeText(context, R.string.gps_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        //Exact location access using GPS
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A null fix is dropped rather than clearing lastLocation.
                if (location != null) {
                    updateToNewLocation(location);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                updateToNewLocation(null);
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Pushes the last known fix as soon as GPS is switched back on, instead of waiting
                // for the next update.
                getLocation(context);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        //permission checking
        try {
            locationManager.addGpsStatusListener(this);
            // Requests GPS fixes with a 1000 ms minimum interval and a 0 m minimum distance, so a
            // device that is not moving still gets updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        }catch (SecurityException e){
            Toast.makeText(context, R.string.error_no_location_access, Toast.LENGTH_SHORT).show();
            // Reset so that a later call, once the permission is granted, registers again.
            locationManager = null;
            return;
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Deliver the last known location right away
            getLocation(context);
        } else {
            Toast.makeText(context, R.string.gps_not_opened, Toast.LENGTH_SHORT).show();
        }
    }

    public void onGpsStatusChanged(int event) {
        if (locationManager == null)
            return;

        // Status is fetched for every event, but only satellite status events change
        // satelliteList; other events leave it as it was.
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
            // Cleared before refilling so satellites no longer reported drop out.
            satelliteList.clear();
            while (iterator.hasNext()) {
                GpsSatellite gpsSatellite = iterator.next();
                satelliteList.add(gpsSatellite);
            }
        }
    }

    public void closeLocationManager(Context context) {
        if (locationManager == null)
            return;

        Log.d(getClass().getSimpleName(), "closeLocationManager");
        // Listeners are dropped here, so a later openLocationManager starts with none.
        listenerList.clear();

        locationManager.removeGpsStatusListener(this);
        if (locationListener != null){
            try {
                locationManager.removeUpdates(locationListener);
            }catch (SecurityException e){
                Toast.makeText(context, R.string.error_no_location_access, Toast.LENGTH_SHORT).show();
            }
        }
        // Cleared last so openLocationManager can register again.
        locationManager = null;
    }

    private void getLocation(Context context) {
        if (locationManager == null)
            return;

        try{
            // Falls back to the network provider's cached fix when GPS has none; if both are null,
            // null reaches the listeners.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            updateToNewLocation(location);
        }catch (SecurityException e){
            Toast.makeText(context, R.string.error_no_location_access, Toast.LENGTH_SHORT).show();
        }
    }

    public interface ILocationListener {
        void onLocationChanged(Location location, List<GpsSatellite> satelliteList);
    }
}
