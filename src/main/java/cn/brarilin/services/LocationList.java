/*
 * Stores the location fixes of one trace, identified by its key, in the trace database, and drops
 * a fix that lies too close to the last stored point. The constructor opens the database, and add,
 * getLastLocation and size all read or write it under the same key. Each of them does nothing, or
 * returns null or 0, when the database could not be opened or the key is empty.
 */
package cn.brarilin.services;

import android.content.Context;
import android.text.TextUtils;

import cn.brarilin.components.utils.MapUtils;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.TraceDatabase;
import cn.brarilin.field_lib.common.android.log.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

public class LocationList {
    private TraceDatabase mTraceDatabase;
    private String record_key;
    private Context mContext;

    public LocationList(String trace_id, Context context) {
        this.record_key = trace_id;
        mContext = context;
        try {
            // If opening fails, the exception is only printed and mTraceDatabase stays null, which
            // every other method checks before use.
            mTraceDatabase = DatabaseFactory.getTraceData(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public AMapLocation getLastLocation() {
        if (mTraceDatabase == null) {
            return null;
        }
        if (!TextUtils.isEmpty(record_key)) {
            return mTraceDatabase.getLastPoint(null, record_key);
        }
        return null;
    }

    private boolean isClosedTo(AMapLocation location) {
        AMapLocation last_location = getLastLocation();
        if (last_location == null)
            return false;

        float last_dis = AMapUtils.calculateLineDistance(
                new LatLng(location.getLatitude(), location.getLongitude()),
                new LatLng(last_location.getLatitude(), last_location.getLongitude()));

        Log.i(getClass().getSimpleName(), "Last distance", last_dis);
        // Example: with a minimum distance of 10 and a straight-line distance of 4.2 between the
        // new fix and the last one, the new fix counts as too close.
        return last_dis < MapUtils.getMinLocDist(mContext);
    }

    public boolean add(AMapLocation location) {
        // The distance check runs first. With no stored point it never rejects, and true is
        // returned even when nothing is written because the database or key is missing.
        if (isClosedTo(location))
            return false;
        if (mTraceDatabase == null) {
            return true;
        }
        if (!TextUtils.isEmpty(record_key)) {
            mTraceDatabase.insertTracePoint(record_key, location);
        }
        return true;
    }

    public int size() {
        if (TextUtils.isEmpty(record_key))
            return 0;
        if (mTraceDatabase == null) {
            return 0;
        }
        return mTraceDatabase.getTracePointsCount(record_key);
    }
}
