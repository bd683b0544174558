/*
 * Draws the 10 km grid polygons of one chosen county on an AMap map and feeds the map's
 * my-location layer from an AMapLocationClient. When the view is created, it reads the saved
 * county title and code from the host activity's settings and, if a code exists, loads and draws
 * that grid. Picking a county from the menu, or tapping the label while no grid center exists,
 * stores the new choice and redraws. The fragment is the map's LocationSource: the map calls
 * activate to start continuous fixes, and each fix goes to the map and the GPS label until one is
 * accurate enough, which stops location. The map view's lifecycle calls are forwarded from the
 * fragment's own, and the fragment registers itself with its BaseActivity between onStart and
 * onStop.
 */
package cn.brarilin.bio_widget.mains;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.IFragment;
import cn.brarilin.bio_widget.settings.SettingsActivity;
import cn.brarilin.bio_widget.traces.MyTraceStartActivity;
import cn.brarilin.components.maploc.Grids10kmPolygons;
import cn.brarilin.components.utils.ChinaDistrictUtils;
import cn.brarilin.components.utils.MapUtils;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;
import cn.brarilin.services.MyTraceService;
import cn.brarilin.survey.Utils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.MyLocationStyle;

import java.io.IOException;
import java.util.Locale;

/**
 * Biodiversity - Fragment Grid Map Frame
 */
public class BiodGridFragment extends Fragment implements IFragment, LocationSource,
        AMapLocationListener {

    /**
     * Base for menu ID
     */
    private static final int MENU_BTN_BASE = 100;
    /**
     * Item ID: Select County
     */
    private static final int MENU_BTN_COUNTIES = MENU_BTN_BASE + 1;
    /**
     * Item ID: Settings
     */
    private static final int MENU_BTN_SETTING = MENU_BTN_BASE + 2;
    /**
     * Item ID: My Trace
     */
    private static final int MENU_BTN_MYTRACE = MENU_BTN_BASE + 3;

    /**
     * Fragment arguments representing the section number for the fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private View rootView;

    /**
     * GPS info
     */
    private TextView mGPSinfoLabel;

    /**
     * View display current location
     */
    TextView mLocationView = null;
    /**
     * Host activity, set in onCreate by a cast that throws ClassCastException unless the host is a
     * BaseActivity. Its settings hold the chosen county, and its progress dialog, handler and
     * fragment registry are all used here.
     */
    private BaseActivity activity;
    /**
     * Views
     */
    private MapView mMapView;

    /**
     * Grid display helper
     */
    private Grids10kmPolygons grids10kmPolygons = new Grids10kmPolygons();
    /**
     * GPS Listener
     */
    private OnLocationChangedListener mListener;

    /**
     * GPS Location client
     */
    private AMapLocationClient mapLocationClient;
    /**
     * AMap Handler
     */
    private AMap aMap;
    /**
     * Built in onCreateView with the host activity; it supplies the county picker dialog that
     * doSelectCounty opens.
     */
    private ChinaDistrictUtils chinaDistrictUtils;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BiodGridFragment newInstance(int sectionNumber) {
        // The section number goes into the argument bundle, so it survives when the framework
        // re-creates the fragment.
        BiodGridFragment fragment = new BiodGridFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        Log.v(getClass().getSimpleName(), "onCreate", getTag());
        // Assigned here because onCreateView and every later callback use it, and onCreate runs
        // first.
        activity = (BaseActivity) getActivity();
    }

    /**
     * Formats longitude, then latitude, with Utils.DegreeToDFM (second argument 2) and fills
     * msg_gpsinfo_message with that position and the altitude, accuracy and satellite count. It is
     * called only for successful fixes, so the label shows the last good fix.
     */
    private void updateGPSInfo(AMapLocation location) {
        String lng = Utils.DegreeToDFM(location.getLongitude(), 2);
        String lat = Utils.DegreeToDFM(location.getLatitude(), 2);
        String loc = String.format(Locale.getDefault(), "%s, %s", lng, lat);
        String s = getString(R.string.msg_gpsinfo_message,
                loc,
                String.valueOf(location.getAltitude()),
                String.valueOf(location.getAccuracy()),
                String.valueOf(location.getSatellites()));
        mGPSinfoLabel.setText(s);
        mGPSinfoLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bio_grid_biod,
                container, false);
        mLocationView = (TextView) rootView.findViewById(R.id.location_label);
        mGPSinfoLabel = (TextView) rootView.findViewById(R.id.gpsinfo_label);

        mLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A loaded grid with a center makes the label re-center the map there at the
                // configured zoom. With no grid yet, the tap opens the county picker instead.
                if (grids10kmPolygons.center != null) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(grids10kmPolygons.center,
                            MapUtils.getMapLevel(activity)));
                } else {
                    doSelectCounty();
                }
            }
        });

        // 获取地图控件引用
        mMapView = (MapView) rootView.findViewById(R.id.bmapView);
        // The saved state is forwarded to the map view before its AMap is fetched and configured
        // below.
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        MapUtils.setMapType(activity, aMap);

        MyLocationStyle style = new MyLocationStyle();
        style.strokeColor(Color.BLACK);
        style.radiusFillColor(Color.argb(100, 0, 0, 180));
        style.strokeWidth(1f);
        aMap.setMyLocationStyle(style);

        // Makes this fragment the map's location provider, so the map drives activate and
        // deactivate below; the location client exists only between those calls.
        aMap.setLocationSource(this);

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setCompassEnabled(true);

        chinaDistrictUtils = new ChinaDistrictUtils(activity);
        // These keys are written by doSelectCounty. An empty code means no county has been chosen,
        // so only the zoom level is applied.
        String title = activity.getSetting("county_title", "");
        String countyCode = activity.getSetting("county_code", "");
        Log.d(getClass().getSimpleName(), "Load Grid: " + title + ", " + countyCode);
        if (!TextUtils.isEmpty(countyCode)) {
            doDisplayGrid10Km(title, countyCode);
        } else {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(MapUtils.getMapLevel(activity)));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view keeps its own state inside the fragment's bundle, while the view exists.
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The order values 0, 2 and 10 list County, My Trace and Settings in that order. The ids
        // come from MENU_BTN_BASE so they match onOptionsItemSelected.
        menu.add(0, MENU_BTN_COUNTIES, 0, R.string.counties_option);
        MenuItem mitem = menu.add(0, MENU_BTN_MYTRACE, 2, R.string.btn_mytrace);
        mitem.setIcon(android.R.drawable.ic_menu_myplaces);
        mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mitem = menu.add(0, MENU_BTN_SETTING, 10, R.string.btn_menu_settings);
        mitem.setIcon(android.R.drawable.ic_menu_set_as);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For request code 1001 the map type is read again through MapUtils and applied,
            // whatever the result code.
            case StaticConst.RequestCodeSettings:
                MapUtils.setMapType(activity, aMap);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts the grid load to a Handler on the calling thread, 100 ms later, so onCreateView or the
     * picker callback returns before the load runs. The load itself still runs on that thread. If
     * loading throws IOException, only a toast appears: the label and camera keep their old
     * values, and the finally block still closes the progress dialog.
     */
    private void doDisplayGrid10Km(final String title, final String countyCode) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                activity.startProgressDialog();
                try {
                    grids10kmPolygons.loadGriddata(activity, countyCode);
                    grids10kmPolygons.setMap(aMap);
                    mLocationView.setText(title);
                    // When the loaded grid has no center, only the zoom level changes and the
                    // camera stays where it is.
                    if (grids10kmPolygons.center != null) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(grids10kmPolygons.center,
                                MapUtils.getMapLevel(activity)));
                    } else {
                        aMap.moveCamera(CameraUpdateFactory.zoomTo(MapUtils.getMapLevel(activity)));
                    }
                } catch (IOException e) {
                    Toast.makeText(activity, R.string.error_io_exception, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } finally {
                    activity.stopProgressDialog();
                }
            }
        }, 100);
    }

    private void doSelectCounty() {
        chinaDistrictUtils.showDialog(new ChinaDistrictUtils.OnDialogCallback() {
            @Override
            public void call(ChinaDistrictUtils.CountyData countyData) {
                // The province and county titles are joined with no separator: province "A" and
                // county "B" give "AB". Because the display is delayed, both settings are saved
                // before the grid actually loads.
                final String title = countyData.prov.title + countyData.cout.title;
                doDisplayGrid10Km(title, countyData.cout.code);
                activity.setSetting("county_title", title);
                activity.setSetting("county_code", countyData.cout.code);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BTN_COUNTIES:
                doSelectCounty();
                break;
            case MENU_BTN_SETTING:
                SettingsActivity.startActivityForResult(this);
                break;
            case MENU_BTN_MYTRACE:
                MyTraceStartActivity.startActivityForResult(this);
                break;
            default:
                break;
        }
        // Handled items also fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onDestroyView() {
        // Each view built by onCreateView has its own map view, released here with that view.
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        //在退出时停止定位
        if (mapLocationClient != null) {
            // The client may still exist here, because deactivate runs only after an accurate fix,
            // an empty fix or a missing listener.
            mapLocationClient.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.title_fragment_biod_grid);
    }

    @Override
    public CharSequence getSubTitle() {
        return null;
    }

    @Override
    public void onActivated() {
        // Sends the host's handler a message with what 2 and both arguments 0. Nothing is sent
        // when the activity has no handler.
        Log.v(getClass().getSimpleName(), "onActivated", getTag());
        final Handler handler = activity.getHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP, 0, 0));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always false, so the back press is never consumed here.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must register!
        activity.registerFragment(getTag(), this);
    }

    @Override
    public void onStop() {
        // Mirrors the registration done after super.onStart, keyed by the same tag, so the
        // activity holds this fragment only while it is started.
        activity.unregisterFragment(getTag());
        super.onStop();
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // A null listener keeps the previous one instead of clearing it.
        if (listener != null) {
            mListener = listener;
        }
        // A client is built only when none exists, so repeated activate calls never start a second
        // client. After deactivate nulls it, the next activate builds a fresh one with the current
        // settings.
        if (mapLocationClient == null) {
            Log.i(getClass().getSimpleName(), "Loc activate");
            //初始化定位
            mapLocationClient = new AMapLocationClient(activity);
            //设置定位回调监听
            mapLocationClient.setLocationListener(this);
            //初始化定位参数
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setMockEnable(false);  // 禁止模拟定位
            mLocationOption.setNeedAddress(false); // 不需要返回地址
            mLocationOption.setOnceLocation(false); // 连续定位，保持连续定位一直存在
            mLocationOption.setLocationCacheEnable(false); //禁止启用缓存定位
            // The mode comes from MapUtils' stored setting, so a settings change applies only to a
            // client built afterwards.
            AMapLocationClientOption.AMapLocationMode mode = MapUtils.getMapLocType(activity);
            mLocationOption.setLocationMode(mode);
            if (mode == AMapLocationClientOption.AMapLocationMode.Device_Sensors) // 仅设备定位时启用GPS优先
                mLocationOption.setGpsFirst(true);
            //设置定位参数
            mapLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mapLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        Log.i(getClass().getSimpleName(), "Loc deactivate");
        // Clearing the listener and nulling the client lets a later activate start over, and keeps
        // onDestroy from destroying the same client twice.
        mListener = null;
        if (mapLocationClient != null) {
            mapLocationClient.stopLocation();
            mapLocationClient.onDestroy();
        }
        mapLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A fix with no listener to receive it, or a null fix, stops location entirely.
        if (mListener != null && aMapLocation != null) {
            // Error code 15 is dropped silently: no log, no toast and no deactivation, so location
            // keeps running.
            if (aMapLocation.getErrorCode() == 15) return;
            Log.i(getClass().getSimpleName(), aMapLocation.toStr());
            switch (aMapLocation.getErrorCode()) {
                case AMapLocation.LOCATION_SUCCESS:
                    //定位成功回调信息，设置相关消息
                    mListener.onLocationChanged(aMapLocation);// 显示出蓝点

                    updateGPSInfo(aMapLocation);
                    //============= Check Accuracy
                    int accuracy = MapUtils.getMapLocAccu(activity);
                    // With a threshold of 30, a fix with accuracy 45 keeps location running and
                    // only logs, while a fix with accuracy 20 (or exactly 30) stops it through
                    // deactivate. The blue dot and the label are updated either way.
                    final float lastAccu = aMapLocation.getAccuracy();
                    if (lastAccu > accuracy) {
                        // The log tag is MyTraceService's class name, not this fragment's.
                        Log.e(MyTraceService.class.getSimpleName(), "Low Accuracy ");
                    } else {
                        deactivate();
                    }
                    break;
                default:
                    String msg = getString(R.string.error_amap_gps_error, aMapLocation.getErrorInfo());
                    // The code is prefixed in brackets, so code 12 gives "[12] " followed by the
                    // error_amap_gps_error text. Location keeps running after such errors.
                    msg = String.format(Locale.getDefault(), "[%d] %s", aMapLocation.getErrorCode(), msg);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    Log.e(getClass().getSimpleName(), msg);
                    break;
            }
        } else {
            deactivate();
        }
    }
}
