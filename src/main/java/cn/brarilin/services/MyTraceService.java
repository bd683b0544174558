/*
 * Runs a long-lived service that records a location trace under a record key. onStartCommand
 * builds a LocationList, registers receivers, starts the AMap location client and schedules an
 * alarm that delivers another start command 30 seconds later. Each successful fix is broadcast as
 * text and shown in a foreground notification. If it is accurate enough and not too close to the
 * last point, it is stored and the key is broadcast so listeners can refresh. A close broadcast or
 * destroy removes the receivers, location updates, foreground state and alarm.
 */
package cn.brarilin.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brarilin.bio_widget.traces.MyTraceStartActivity;
import cn.brarilin.components.utils.MapUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.IOManager;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.Locale;

public class MyTraceService extends Service {
    /**
     * The broadcast action strings below append a suffix to this tag, so changing it changes every
     * action that other components send or listen for.
     */
    private static String Tag = "cn.brarilin.services.MyTraceService";

    /**
     * This is the extra name for the trace key. startAlarm writes the same literal, so the alarm's
     * restart intent carries the key back into onStartCommand.
     */
    private static final String RECORD_KEY = "record_key";
    public static final String RECEIVER_ACTION = Tag + ".Receiver";
    public static final String START_SERVICE_ACTION = Tag + ".Service";
    public static final String CLOSE_SERVICE_BRODECAST_ACTION = Tag + ".CloseService";
    public static final String CHECK_SERVICE_BRODECAST_ACTION = Tag + ".Checkervice";

    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    private BroadcastReceiver mCloseReceiver;
    private BroadcastReceiver mCheckReceiver;

    private LocationList locationList;
    private String record_key;

    /**
     * Calling this on a running instance keeps its fields and simply runs onStartCommand again
     * with the given key.
     */
    public static void startService(Context context, String record_key) {
        Intent service = new Intent(context, MyTraceService.class);
        service.putExtra(MyTraceService.RECORD_KEY, record_key);
        service.setAction(MyTraceService.START_SERVICE_ACTION);
        context.startService(service);
    }

    /**
     * Broadcasts the current key under "loc_result", and setPackage limits delivery to this app.
     * It runs after setup, after each stored fix and on every check broadcast.
     */
    private void updateLocation() {
        Intent checkIntent = new Intent(MyTraceService.RECEIVER_ACTION);
        checkIntent.setPackage(getPackageName());
        checkIntent.putExtra("loc_result", record_key);
        sendBroadcast(checkIntent);
    }

    /**
     * Runs for every successful fix, including fixes later rejected for accuracy, and sends a
     * formatted position, altitude, accuracy and satellite count as "loc_message".
     */
    private void updateGPSInfo(AMapLocation location) {
        String longtitude = Utils.DegreeToDFM(location.getLongitude(), 2);
        String latitude = Utils.DegreeToDFM(location.getLatitude(), 2);
        String loc_info_msg = getString(R.string.msg_gpsinfo_message
                , String.format(Locale.getDefault(), "%s, %s", longtitude, latitude)
                , String.valueOf(location.getAltitude())
                , String.valueOf(location.getAccuracy())
                , String.valueOf(location.getSatellites()));
        Intent checkIntent = new Intent(MyTraceService.RECEIVER_ACTION);
        checkIntent.setPackage(getPackageName());
        checkIntent.putExtra("loc_message", loc_info_msg);
        sendBroadcast(checkIntent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these
        // receivers. Older versions have no such flag and register normally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void startReceiver() {
        // Unregistering first stops the alarm-driven onStartCommand, which runs every 30 seconds,
        // from registering the same receivers twice.
        closeReceiver();
        mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles the close request by running the same teardown as a real destroy:
                // foreground, receivers, location and alarm; then the service stops, so the
                // system does not restart it.
                MyTraceService.this.onDestroy();
                stopSelf();
            }
        };
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction(CLOSE_SERVICE_BRODECAST_ACTION);
        registerAppReceiver(mCloseReceiver, closeFilter);

        mCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLocation();
            }
        };
        IntentFilter checkFilter = new IntentFilter();
        checkFilter.addAction(CHECK_SERVICE_BRODECAST_ACTION);
        registerAppReceiver(mCheckReceiver, checkFilter);

        Log.d(getClass().getSimpleName(), "startReceiver, newWakeLock");
        // A new partial wake lock is created on each start. It keeps the CPU running with the
        // screen off and is only acquired, with a timeout, in wake().
        wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MyTraceService.class.getSimpleName());
        wl.setReferenceCounted(false);
        // watch screen state changes
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        mWakeLockReceiver = new WakeLockReceiver();
        registerReceiver(mWakeLockReceiver, screenFilter);
    }

    /**
     * Each field is nulled after unregistering, so a second call, for example from a second
     * onDestroy, unregisters nothing.
     */
    private void closeReceiver() {
        if (mCloseReceiver != null) {
            unregisterReceiver(mCloseReceiver);
            mCloseReceiver = null;
        }
        if (mCheckReceiver != null) {
            unregisterReceiver(mCheckReceiver);
            mCheckReceiver = null;
        }
        if (mWakeLockReceiver != null) {
            unregisterReceiver(mWakeLockReceiver);
            mWakeLockReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(getClass().getSimpleName(), "onStartCommand");
        // record_key
        if (intent != null && intent.hasExtra(MyTraceService.RECORD_KEY)) {
            // Without the extra, for example on a sticky restart with a null intent, the previous
            // record_key field is kept.
            record_key = intent.getStringExtra(MyTraceService.RECORD_KEY);
        }
        if (TextUtils.isEmpty(record_key)) {
            // An empty key would make LocationList skip all storage, so a random 8-character key
            // starts a new trace instead.
            record_key = RandomUtil.getRandomNumbersAndLetters(8);
        }
        // The list is rebuilt on every start command, including each alarm-driven one. Points
        // persist in the database under the key, so they carry over.
        locationList = new LocationList(record_key, this);

        // receiver
        startReceiver();

        // GPS listener
        startLocation();

        // display
        updateLocation();

        // timer
        startAlarm(record_key);

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy");
        // Cancelling the alarm last, in stopAlarm, is what keeps the service from being started
        // again after teardown.
        stopForeground(true);
        closeReceiver();
        stopLocation();
        stopAlarm();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location == null)
                return;

            IOManager.WriteLog(MyTraceService.this, location.toStr());
            Log.i(MyTraceService.class.getSimpleName(), location.toStr());

            int errorCode = location.getErrorCode();
            if (errorCode == AMapLocation.LOCATION_SUCCESS) {
                updateGPSInfo(location);
                // Display happens before the accuracy check, so the notification and GPS message
                // also show fixes that are then discarded.
                updateNotify(location);

                int minAccuracy = MapUtils.getMapLocAccu(MyTraceService.this);
                // Accuracy is a radius, so a larger value is worse. With a threshold of 30, a fix
                // reporting 45.0 is logged and not stored.
                if (location.getAccuracy() > minAccuracy) {
                    Log.e(MyTraceService.class.getSimpleName(), "Low Accuracy ");
                    return;
                }
                try {
                    // add returns false for a fix too close to the last stored one, and only a
                    // stored fix triggers the key broadcast. Storage exceptions are printed and
                    // the listener keeps running.
                    if (locationList.add(location)) {
                        updateLocation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (errorCode == 15) {
                // still locating, nothing to report
            } else {
                //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息
                String errMsg = getString(R.string.error_amap_gps_error, location.getErrorInfo());
                // The error is shown as "[code] message": for example, code 4 gives "[4] "
                // followed by the localized error text.
                String errInfo = String.format(Locale.getDefault(), "[%d] %s", errorCode, errMsg);
                Toast.makeText(MyTraceService.this, errInfo, Toast.LENGTH_LONG).show();
                Log.e(MyTraceService.class.getSimpleName(), errInfo);
            }
        }
    };

    private String formatTitle(AMapLocation location) {
        // The location argument is unused. The title shows how many points are stored under the
        // current key, read from the database on each call.
        return getString(R.string.msg_mytrace_title, locationList.size());
    }

    /**
     * For a null fix, as startLocation passes, the message falls back to the last stored point.
     * With neither, it shows the locating text.
     */
    private String formatMessage(AMapLocation info) {
        AMapLocation last_info = locationList.getLastLocation();
        if (info == null)
            info = last_info;
        if (info != null) {
            String longtitude = Utils.DegreeToDFM(info.getLongitude(), 2);
            String latitude = Utils.DegreeToDFM(info.getLatitude(), 2);

            return getString(R.string.msg_mytrace_message
                    , String.format(Locale.getDefault(), "%s, %s", longtitude, latitude)
                    , String.valueOf(info.getAltitude())
                    , String.valueOf(info.getAccuracy()));
        }
        return getString(R.string.msg_mytrace_locating);
    }

    private void updateNotify(AMapLocation info) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MyTraceStartActivity.class);
        intent.putExtra("loc_result", record_key);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the start activity with the current key.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyMgr.createNotificationChannel(new NotificationChannel(getPackageName(), this.getClass().getSimpleName(), NotificationManager.IMPORTANCE_LOW));
            Notification.Builder mBuilder = new Notification.Builder(this, getPackageName());
            mBuilder.setSmallIcon(GlobalConf.getLauncherIcon());
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(formatTitle(info));
            mBuilder.setContentText(formatMessage(info));
            mBuilder.setContentIntent(pendingIntent);
            notify = mBuilder.build();
            notify.flags = Notification.FLAG_ONGOING_EVENT;
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(GlobalConf.getLauncherIcon());
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(formatTitle(info));
            mBuilder.setContentText(formatMessage(info));
            mBuilder.setContentIntent(pendingIntent);
            notify = mBuilder.build();
            notify.flags = Notification.FLAG_ONGOING_EVENT;
        }
        // Using the same notification id on every call replaces the visible notification and keeps
        // the service in the foreground.
        startForeground(GlobalConf.NOTIFY_ID_TRACE, notify);
    }

    void startLocation() {
        // Stopping any earlier client first keeps two clients from delivering fixes when this runs
        // again from onStartCommand or on screen-off.
        stopLocation();
        IOManager.WriteLog(this, "startLocation");
        Log.i(getClass().getSimpleName(), "startLocation");
        updateNotify(null);
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationOption = new AMapLocationClientOption();
        // 设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(false);
        // 设置是否开启缓存,默认true, 这样当网络定位失败时, 就会返回一个缓存的位置
        // 设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setLocationCacheEnable(false);
        mLocationOption.setNeedAddress(false);
        mLocationOption.setMockEnable(false);

        AMapLocationClientOption.AMapLocationMode locationMode = MapUtils.getMapLocType(this);
        // GPS is preferred for the first fix only in device-sensor mode. Other modes keep the
        // option's default.
        if (locationMode == AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            mLocationOption.setGpsFirst(true);
        }
        mLocationOption.setLocationMode(locationMode);
        mLocationOption.setInterval(MapUtils.getMapLocFreq(this));
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(locationListener);
        mLocationClient.startLocation();
    }

    void stopLocation() {
        if (mLocationClient != null) {
            Log.i(getClass().getSimpleName(), "stopLocation");
            mLocationClient.stopLocation();
        }
        mLocationClient = null;
    }

    private class WakeLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-on and unlock only clear the flag. A lock already held runs out through its
            // own timeout.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(getClass().getSimpleName(), "Screen On");
                bScreenOff = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d(getClass().getSimpleName(), "Screen Off");
                bScreenOff = true;
                // Turning the screen off acquires the wake lock and restarts location, so updates
                // continue while the screen is dark.
                wake();
                startLocation();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.d(getClass().getSimpleName(), "Screen Present");
                bScreenOff = false;
            }
        }
    }

    private WakeLock wl = null;
    private WakeLockReceiver mWakeLockReceiver = null;
    /**
     * WakeLockReceiver sets this flag and wake() reads it. wake() takes the lock only while it is
     * true.
     */
    boolean bScreenOff = false;

    @SuppressLint("WakelockTimeout")
    private void wake() {
        if (!bScreenOff)
            return;
        if (wl != null) {
            // Releasing before acquiring means the lock is not held twice. acquire(300000) then
            // holds it for 300000 ms (5 minutes) unless it is released earlier.
            wl.release();
            IOManager.WriteLog(this, "Screen off, Wakeup system");
            Log.d(getClass().getSimpleName(), "System wakeup");
            wl.acquire(300000);
        }
    }

    public void stopAlarm() {
        // The intent has no extras, but PendingIntent matching ignores extras. Same component and
        // request code 0 therefore find the PendingIntent that startAlarm registered.
        Intent intent = new Intent(MyTraceService.this, MyTraceService.class);
        PendingIntent sender = PendingIntent.getService(MyTraceService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        try {
            am.cancel(sender);
            Log.d(getClass().getSimpleName(), "Alarm is Canceled");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), "Alarm is not Canceled: " + e.toString());
        }
    }

    public void startAlarm(String key_id) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(MyTraceService.this, MyTraceService.class);
        intent.putExtra("record_key", key_id);
        PendingIntent sender = PendingIntent.getService(MyTraceService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            am.cancel(sender);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(getClass().getSimpleName(), "Alarm is not Canceled: " + e.toString());
        }
        // We want the alarm to go off 30 seconds from now.
        int interval = 30 * 1000;
        long firstime = System.currentTimeMillis();
        // Example: with now at 1,000,000 ms, firstime becomes 1,030,000 ms, which is 30 seconds
        // ahead in wall-clock time.
        firstime += interval;
        // API23使用setExactAndAllowWhileIdle，API>=19使用setExact
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP wakes the device, and from API 23 the alarm also fires during Doze idle.
            // Each delivery reruns onStartCommand, which schedules the next alarm, so the loop
            // repeats every 30 seconds until stopAlarm.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstime, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, firstime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, firstime, sender);
        }
    }
}
