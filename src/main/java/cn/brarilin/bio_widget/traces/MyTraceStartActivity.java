/*
 * Shows an AMap map that either records a walking trace live or replays a stored one, drawing it
 * as a polyline with a walker marker and a start marker. In record mode, the floating button
 * starts MyTraceService with a trace key or broadcasts a stop. The service's broadcasts carry
 * either a status text for the GPS label or a trace key, and the key makes doDrawLocations pull
 * points from TraceDatabase into the shared mPolyoptions. Launching with a "path_key" extra, or
 * picking a record from the list screen, loads a stored path instead. doClearPath must run before
 * any drawing, because it creates the mPolyoptions that doDrawLocations reads.
 */
package cn.brarilin.bio_widget.traces;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.settings.SettingsActivity;
import cn.brarilin.bio_widget.webviews.WebViewsActivity;
import cn.brarilin.components.maploc.Grids10kmPolygons;
import cn.brarilin.components.traces.PathUtils;
import cn.brarilin.components.utils.MapUtils;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.TraceDatabase;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.R;
import cn.brarilin.services.MyTraceService;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;

public class MyTraceStartActivity extends BaseActivity {

    /**
     * Menu item ids matched in onOptionsItemSelected; they must stay distinct from each other and
     * from android.R.id.home.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_TRACE_LIST = MENU_BTN_BASE + 4;
    private static final int MENU_BTN_SETTING = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_TRACE_MANUAL = MENU_BTN_BASE + 3;

    private BroadcastReceiver locationChangeReceiver;
    private MapView mMapView = null;
    private AMap aMap;
    /**
     * Receives the county title once the 10 km grid has loaded.
     */
    TextView mLocationView = null;
    private TextView mGPSinfoLabel;
    private ImageView bmapReloc;

    /**
     * Only the first doDrawLocations call forces zoom level 15; later draws keep whatever zoom the
     * user chose.
     */
    private boolean ffirst_time = true;
    private Grids10kmPolygons grids10kmPolygons = new Grids10kmPolygons();

    /**
     * Key the points are recorded under. It is set from a "loc_result" extra, by doLoadPath, or
     * randomly in doStartMyTraceService, and cleared on stop. A key set by doLoadPath is therefore
     * reused by the next start.
     */
    private String trace_key;
    private TraceDatabase mTraceDatabase;
    //当前位置
    private AMapLocation my_last_location;
    /**
     * Accumulates every point drawn so far. An empty point list makes doDrawLocations load the
     * whole trace, and a non-empty one makes it append a single point.
     */
    private PolylineOptions mPolyoptions;
    /**
     * Stays null until the options hold at least two points.
     */
    private Polyline mPolyline;

    private Marker mOriginRoleMarker; //代表走路的人的标记
    private Marker mOriginStartMarker;

    private FloatingActionButton fab_trace;
    /**
     * Set when recording starts, by a "loc_result" extra or by any location broadcast; only
     * doStopMyTraceService clears it.
     */
    private boolean ftracing = false;
    /**
     * True in replay mode; it also decides whether onCreateOptionsMenu offers the trace list.
     */
    private boolean mFromRoutes = false;

    /**
     * Opens record mode with no extras; the result goes back to the fragment under
     * RequestCodeMyTrace.
     */
    public static void startActivityForResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getContext(), MyTraceStartActivity.class);
        fragment.startActivityForResult(intent, StaticConst.RequestCodeMyTrace);
    }

    public static void startActivityForResult(Activity activity) {
        Intent intent = new Intent(activity, MyTraceStartActivity.class);
        activity.startActivityForResult(intent, StaticConst.RequestCodeMyTrace);
    }

    /**
     * Opens replay mode for one stored path, with no result expected.
     */
    public static void startActivity(Activity context, String path_key) {
        Intent intent = new Intent(context, MyTraceStartActivity.class);
        intent.putExtra("path_key", path_key);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mLocationView = (TextView) findViewById(R.id.location_label);
        mGPSinfoLabel = (TextView) findViewById(R.id.gpsinfo_label);

        // A database failure only shows a toast. mTraceDatabase then stays null, so nothing is
        // ever drawn and onDestroy skips closing it.
        try {
            mTraceDatabase = DatabaseFactory.getTraceData(this);
        } catch (Exception e) {
            Toast.makeText(MyTraceStartActivity.this, R.string.error_database_failed, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        bmapReloc = (ImageView) findViewById(R.id.bmapReloc);
        //监听重定位按钮
        bmapReloc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // my_last_location is null until a point has been drawn, and the button stays
                // hidden until then, so a click before that does nothing.
                if (my_last_location != null) {
                    LatLng center = PathUtils.parseLatLng(my_last_location);
                    CameraUpdate update = CameraUpdateFactory.changeLatLng(center);
                    aMap.moveCamera(update);
                }
            }
        });

        mMapView = (MapView) findViewById(R.id.bmapView);
        // The MapView must be told about each lifecycle step; the matching calls are in onResume,
        // onPause, onSaveInstanceState and onDestroy.
        mMapView.onCreate(savedInstanceState);
        //设置地图属性
        aMap = mMapView.getMap();
        MapUtils.setMapType(this, aMap); //地图类型
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(true);
        // The zoom level comes from the user's settings until the first trace draw replaces it
        // with 15.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(MapUtils.getMapLevel(this)));
        //显示本地网格
        String county_title = getSetting("county_title", "");
        final String county_code = getSetting("county_code", "");
        // The grid is drawn only when a county code has been saved in settings.
        if (!TextUtils.isEmpty(county_code)) {
            doDisplayGrid10Km(county_title, county_code);
        }
        //清空轨迹
        doClearPath();
        fab_trace = findViewById(R.id.fab_trace);

        // A "loc_result" extra means a recording is already under way with that key, so the stop
        // icon is shown and the stored points are drawn at once.
        if (intent.hasExtra("loc_result")) {
            ftracing = true;
            fab_trace.setImageResource(R.drawable.bd_trace_stop);
            trace_key = intent.getStringExtra("loc_result");
            doDrawLocations(trace_key);
        }

        mFromRoutes = false;
        //判断是否显示轨迹
        if (intent.hasExtra("path_key")) {
            final String path_key = intent.getStringExtra("path_key");
            // Posted so the load runs after onCreate returns. If "loc_result" was also present,
            // ftracing is already true and doLoadPath only shows a toast.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doLoadPath(path_key);
                }
            });
            mFromRoutes = true;
        }

        ComponentName callingActivity = getCallingActivity();
        if (callingActivity != null) {
            Log.i(getClass().getSimpleName(), "CallingActivity:", callingActivity.getClassName());
        } else {
            Log.i(getClass().getSimpleName(), "CallingActivity: Null");
        }

        // Replay mode never creates the receiver, so locationChangeReceiver stays null and
        // onDestroy skips unregistering it.
        if (mFromRoutes) {
            fab_trace.setVisibility(View.GONE);
            setTitle(R.string.title_activity_my_trace_details);
        } else {
            //追踪按钮时间
            fab_trace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ftracing) {
                        doStopMyTraceService();
                    } else {
                        doStartMyTraceService();
                    }
                }
            });
            fab_trace.setVisibility(View.VISIBLE);
            //接收被动追寻的消息
            locationChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A broadcast with "loc_message" only updates the label. Any other broadcast
                    // counts as a location update: it forces the tracing state on and draws from
                    // the key it carries, though it leaves trace_key unchanged.
                    if (MyTraceService.RECEIVER_ACTION.equals(action)) {
                        String mMsg = intent.getStringExtra("loc_message");
                        if (mMsg != null) {
                            mGPSinfoLabel.setText(mMsg);
                            mGPSinfoLabel.setVisibility(View.VISIBLE);
                        } else {
                            String loc_result = intent.getStringExtra("loc_result");
                            ftracing = true;
                            fab_trace.setImageResource(R.drawable.bd_trace_stop);
                            doDrawLocations(loc_result);
                        }
                    }
                }
            };

            // Registered only in record mode and unregistered in onDestroy.
            registerReceiver(locationChangeReceiver, new IntentFilter(MyTraceService.RECEIVER_ACTION));

            //监测服务是否启动
            doCheckMyTraceService();

            // The manual opens once per install. The "trace_manual_showed" flag is written only
            // when the posted runnable actually runs.
            if (!"1".equalsIgnoreCase(UserStoreUtil.readSetting(MyTraceStartActivity.this, "trace_manual_showed", "0"))) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doShowManual();
                        UserStoreUtil.writeSetting(MyTraceStartActivity.this, "trace_manual_showed", "1");
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both checks cover replay mode and a failed database open.
        if (locationChangeReceiver != null) {
            unregisterReceiver(locationChangeReceiver);
        }
        if (mTraceDatabase != null) {
            mTraceDatabase.close();
        }
        mMapView.onDestroy();
        super.onDestroy();
    }

    // 操作菜单
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving while recording sends no stop broadcast; the toast is the only notice.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (ftracing) {
                    Toast.makeText(MyTraceStartActivity.this, R.string.msg_record_tracing, Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case MENU_BTN_TRACE_LIST:
                // The chosen record comes back through onActivityResult.
                MyTraceRecordsActivity.startActivityForResult(this, StaticConst.RequestCodeMyRecords);
                break;
            case MENU_BTN_SETTING:
                SettingsActivity.startActivityForResult(MyTraceStartActivity.this);
                break;
            case MENU_BTN_TRACE_MANUAL:
                doShowManual();
                break;
        }
        // Returns true for every item, including ids not listed here.
        return true;
    }

    private void doShowManual() {
        WebViewsActivity.startActivityForResult(this, R.string.btn_mytrace_manual,
                "file:///android_asset/routes/routes.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The trace list entry is offered only in record mode. Its result (RequestCodeMyRecords) comes
        // back through onActivityResult and loads the picked path.
        if (!mFromRoutes) {
            menu.add(Menu.NONE, MENU_BTN_TRACE_LIST, 3, R.string.btn_mytrace_list);
        }
        menu.add(Menu.NONE, MENU_BTN_SETTING, 10, R.string.btn_menu_settings).setIcon(android.R.drawable.ic_menu_set_as);
        menu.add(Menu.NONE, MENU_BTN_TRACE_MANUAL, 11, R.string.btn_mytrace_manual);
        return true;
    }

    /**
     * Runs 100 ms later on the main thread. The grid file is read between startProgressDialog and
     * stopProgressDialog, and the finally block closes the dialog whether or not loading throws.
     */
    private void doDisplayGrid10Km(final String county_title, final String county_code) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //显示进度对话框
                startProgressDialog();
                try {
                    grids10kmPolygons.loadGriddata(MyTraceStartActivity.this, county_code);
                    grids10kmPolygons.setMap(aMap);
                    mLocationView.setText(county_title);
                } catch (IOException e) {
                    Toast.makeText(MyTraceStartActivity.this, R.string.error_io_exception, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } finally {
                    //关闭进度对话框
                    stopProgressDialog();
                }
            }
        }, 100L);
    }

    /**
     * Loading is refused while recording, so the live polyline is never replaced. An empty key
     * does nothing. Otherwise doClearPath empties the point list, so doDrawLocations takes its
     * full-load branch.
     */
    private void doLoadPath(String path_key) {
        if (ftracing) {
            Toast.makeText(MyTraceStartActivity.this, R.string.msg_record_tracing_now, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(path_key)) {
            my_last_location = null;
            trace_key = path_key;
            doClearPath();
            doDrawLocations(path_key);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // RESULT_OK with RequestCodeMyRecords is assumed to carry a non-null Intent.
        if (requestCode == StaticConst.RequestCodeMyRecords && resultCode == RESULT_OK) {
            // The load is posted, so it runs after this callback has returned.
            if (data.hasExtra("path_key")) {
                final String path_key = data.getStringExtra("path_key");
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doLoadPath(path_key);
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With points already present, the database is asked for a last point given the current
     * my_last_location, and a non-null result is appended as one point. With none, the whole trace
     * is read. For example, a first call that reads 5 points leaves my_last_location on the fifth,
     * and the next call can grow the line to 6.
     */
    private void doDrawLocations(String path_key) {
        //缩放显示范围
        if (ffirst_time) {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            ffirst_time = false;
        }
        Log.d(getClass().getSimpleName(), "doDrawLocations", path_key);
        //判断有没有必要进行重置
        boolean need_redraw = false;
        List<LatLng> array = mPolyoptions.getPoints();
        if (mTraceDatabase != null) {
            if (array.size() > 0) {
                AMapLocation last_location = mTraceDatabase.getLastPoint(my_last_location, path_key);
                if (last_location != null) {
                    my_last_location = last_location;
                    mPolyoptions.add(PathUtils.parseLatLng(last_location));
                    need_redraw = true;
                }
            } else {
                List<AMapLocation> locations = mTraceDatabase.getTracePoints(path_key);
                if (locations != null) {
                    //角色从最后一个点开始移动
                    int location_size = locations.size();
                    if (location_size > 0) {
                        my_last_location = locations.get(location_size - 1);
                        mPolyoptions.addAll(PathUtils.parseLatLngList(locations));
                        need_redraw = true;
                    }
                }
            }
        }
        // Markers and line are touched only when this call added something.
        if (need_redraw) {
            doResetOriginRole();
            doRedrawLine();
        }
    }

    /**
     * Centres the camera on the last point. It creates the walker marker once and moves it on
     * later calls. The start marker is placed at the first point once two points exist and never
     * moves afterwards.
     */
    private void doResetOriginRole() {
        if (my_last_location == null) {
            return;
        }
        bmapReloc.setVisibility(View.VISIBLE);
        LatLng last_latlng = PathUtils.parseLatLng(my_last_location);
        //角色在地图中心
        CameraUpdate update = CameraUpdateFactory.changeLatLng(last_latlng);
        aMap.moveCamera(update);
        //在最后位置创建一个人
        if (mOriginRoleMarker == null) {
            BitmapDescriptor role_marker = BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.walk));
            MarkerOptions role_option = new MarkerOptions().position(last_latlng).icon(role_marker);
            mOriginRoleMarker = aMap.addMarker(role_option);
            Log.i(getClass().getSimpleName(), "Create walk man!");
        }
        //如果创建成功了，移动到当前最后位置
        if (mOriginRoleMarker != null) {
            mOriginRoleMarker.setPosition(last_latlng);
        }
        //如果有一个以上的坐标，创建一个标记点
        List<LatLng> array = mPolyoptions.getPoints();
        if (array.size() > 1) {
            if (mOriginStartMarker == null) {
                //在起点画一个红点
                MarkerOptions start_option = new MarkerOptions().position(array.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.bd_trace_beg));
                mOriginStartMarker = aMap.addMarker(start_option);
            }
        }
    }

    /**
     * One point draws no line. At two points the polyline is created from the options; after that,
     * for example at 3 points, its points are replaced with the full list.
     */
    private void doRedrawLine() {
        //如果有一个以上的坐标，就画一条线
        if (mPolyoptions.getPoints().size() > 1) {
            if (mPolyline != null) {
                mPolyline.setPoints(mPolyoptions.getPoints());
            } else {
                mPolyline = aMap.addPolyline(mPolyoptions);
            }
        }
    }

    /**
     * Builds fresh options (width 30, red, textured) and removes the markers and line. Resetting
     * my_last_location makes the next doDrawLocations call load the full trace.
     */
    private void doClearPath() {
        //清除之前的轨迹
        if (mPolyline != null) {
            mPolyline.remove();
        }
        mPolyline = null;
        //创建一条线
        mPolyoptions = new PolylineOptions();
        mPolyoptions.width(30);
        mPolyoptions.color(0xFFFF0000);
        mPolyoptions.setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.grasp_trace_line));
        //清除人物和起点图标
        if (mOriginRoleMarker != null) {
            mOriginRoleMarker.remove();
        }
        mOriginRoleMarker = null;
        if (mOriginStartMarker != null) {
            mOriginStartMarker.remove();
        }
        mOriginStartMarker = null;
        //清除该标记
        bmapReloc.setVisibility(View.GONE);
        //最后一个经纬度设置为null
        my_last_location = null;
    }

    /**
     * Repeat clicks while recording are ignored. The map is cleared so the new recording is drawn
     * only from the service's broadcasts. An existing trace_key is kept; otherwise a random
     * 12-character key is made.
     */
    private void doStartMyTraceService() {
        if (ftracing) {
            return;
        }
        Log.i(getClass().getSimpleName(), "doStartMyTraceService");
        ftracing = true;
        my_last_location = null;
        doClearPath();
        if (TextUtils.isEmpty(trace_key)) {
            trace_key = RandomUtil.getRandomNumbersAndLetters(12);
        }
        //启动Service记录数据
        MyTraceService.startService(getApplicationContext(), trace_key);
        fab_trace.setImageResource(R.drawable.bd_trace_stop);
        //提示
        Toast.makeText(this, R.string.msg_trace_start, Toast.LENGTH_LONG).show();
    }

    /**
     * The service is closed by broadcast. The drawn path stays on the map, while trace_key is
     * cleared so the next start makes a new key.
     */
    private void doStopMyTraceService() {
        if (!ftracing) {
            return;
        }
        Log.i(getClass().getSimpleName(), "doStopMyTraceService");
        trace_key = null;
        ftracing = false;
        //发送关闭服务的广播
        Intent closeMyTraceService = new Intent(MyTraceService.CLOSE_SERVICE_BRODECAST_ACTION);
        sendBroadcast(closeMyTraceService);
        fab_trace.setImageResource(R.drawable.bd_trace);
        //提示
        Toast.makeText(this, R.string.msg_trace_stop, Toast.LENGTH_LONG).show();
    }

    private void doCheckMyTraceService() {
        Log.i(getClass().getSimpleName(), "doCheckMyTraceService");
        // Fire-and-forget; this method reads no reply.
        Intent checkMyTraceService = new Intent(MyTraceService.CHECK_SERVICE_BRODECAST_ACTION);
        sendBroadcast(checkMyTraceService);
    }

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时必须调用mMapView. onResume ()
        Log.v(getClass().getSimpleName(), "onResume", getActivityId());
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时必须调用mMapView. onPause ()
        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(getClass().getSimpleName(), "onSaveInstanceState", getActivityId());
        // Map state goes into the same bundle that onCreate later passes to mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(getClass().getSimpleName(), "onRestoreInstanceState", getActivityId());
    }

    /**
     * The findViewById calls in onCreate, made right after super.onCreate, depend on this layout.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_my_trace_start;
    }
}
