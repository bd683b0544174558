/*
 * Places a dataset's samples on an AMap map, one marker per distinct GPS location, and opens a
 * bottom-sheet detail view for the samples under a tapped marker. doSwitchDataset builds the
 * workbook definition from the dataset's uiconfig, finds its GPS row and posts a refresh.
 * GetWorkbooksTask then pages through the stored workbooks off the main thread, groups their
 * coordinates into Point entries and hands them to addMarkers. When launched with showAll,
 * GetDatasetsTask also loads every dataset, so the action-bar button can list them in a bottom
 * sheet and switch the map to another one. mLoadWorkbooksTask doubles as a busy flag, so only one
 * load runs at a time.
 */
package cn.brarilin.bio_widget.samples;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.Sheet;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.components.beans.rows.RowGps;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MapSamplesActivity extends BaseActivity implements AMap.OnMarkerClickListener {

    /**
     * Both launchers put the dataset key and the showAll flag as extras, which onCreate reads back
     * under the same names.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode, String datasetId, boolean showAll)
    {
        Intent intent = new Intent(fragment.getContext(), MapSamplesActivity.class);
        intent.putExtra("datasetId", datasetId);
        intent.putExtra("showAll", showAll);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Activity activity, int requestCode, String datasetId, boolean showAll)
    {
        Intent intent = new Intent(activity, MapSamplesActivity.class);
        intent.putExtra("datasetId", datasetId);
        intent.putExtra("showAll", showAll);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_map_samples;
    }

    private DatasetBean datasetBean;

    private Workbook workbook;

    private MapView mMapView;

    private String datasetId;

    private Row gpsRow;

    private AMap aMap;

    /**
     * Markers currently on the map; they are removed and the list cleared before every workbook
     * load and on a switch to a dataset without a GPS row, so a dataset switch leaves no old
     * markers behind.
     */
    List<Marker> markers = new ArrayList<Marker>();

    private DatasetBean lastDatasetBean;

    private DatasetBeans datasetBeens = new DatasetBeans();
    private BottomSheetLayout bottomSheetLayout;

    private GetDatasetsTask mLoadDatasetTask;

    private GetWorkbooksTask mLoadWorkbooksTask;

    private boolean showAll;



    /**
     * Maps a bottom-sheet position (item id minus MENU_SHEET_BASE) to the dataset shown there; it
     * is rebuilt each time the sheet opens.
     */
    private Map<Integer, DatasetBean> datasetBeanMap = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //获取Intent中的参数
        Intent intent = getIntent();
        datasetId = intent.getStringExtra("datasetId");

        try
        {
            // A failing metadata lookup closes the screen before mMapView is assigned, which is
            // why onDestroy checks it for null.
            datasetBean = DatabaseFactory.getMetadata(this).getDataset(datasetId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finish();
            return;
        }
        // Without a dataset key there is no dataset yet; doSwitchDataset sets the workbook later.
        if (null != datasetBean)
            workbook = WorkbookFactory.fromJson(this, datasetBean.uiconfig);

        // showAll stays false unless the extra is present.
        if (intent.hasExtra("showAll"))
        {
            showAll = intent.getBooleanExtra("showAll", false);
        }


        bottomSheetLayout = (BottomSheetLayout)findViewById(R.id.bottomsheet);

        mMapView = (MapView)findViewById(R.id.bmapView);

        // Forwards the saved state to the map view, as the later lifecycle methods forward their
        // calls.
        mMapView.onCreate(savedInstanceState);

        aMap = mMapView.getMap();
        aMap.setOnMarkerClickListener(this);

        // Only with a dataset key is a workbook load started here; otherwise the map stays without
        // markers until a dataset is picked from the sheet.
        if (!TextUtils.isEmpty(datasetId))
        {
            try
            {
                DatasetBean ds = DatabaseFactory.getMetadata(this).getDataset(datasetId);
                doSwitchDataset(ds);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // Loads the dataset list for the bottom sheet in the background; until it arrives, the
        // tasks button does nothing because the list is still empty.
        if (showAll)
        {
            mLoadDatasetTask = new GetDatasetsTask();
            mLoadDatasetTask.execute();
        }


    }


    /**
     * One map location and the ids of all workbooks whose coordinates fall on it.
     */
    class Point
    {
        public LatLng pt;
        public ArrayList<String> workbookBeanIds = new ArrayList<>();

        /**
         * Takes longitude first, but LatLng takes latitude first, so the arguments are swapped
         * here.
         */
        public Point(double log, double lat)
        {
            pt = new LatLng(lat, log);
        }
    }

    private class GetDatasetsTask extends AsyncTask<Integer, Void, DatasetBeans>
    {

        @Override
        protected void onPreExecute() {

            startProgressDialog();
        }

        @Override
        protected void onPostExecute(DatasetBeans result){

            // Replaces the list wholesale; a database failure in doInBackground yields an empty
            // set, which leaves the sheet with nothing to show.
            datasetBeens.clear();
            datasetBeens.addAll(result);
            // Clearing the reference lets onDestroy skip a task that has already finished.
            mLoadDatasetTask = null;

            stopProgressDialog();
        }

        @Override
        protected DatasetBeans doInBackground(Integer... params) {

            DatasetBeans ds = new DatasetBeans();

            Log.d(getClass().getSimpleName(), "Loading datasets");
            try
            {
                ds = DatabaseFactory.getMetadata(MapSamplesActivity.this).getDatasets();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(), "%d datasets loaded", ds.size()));

            return ds;
        }
    }

    private class GetWorkbooksTask extends AsyncTask<Integer, Void, List<Point>>
    {

        @Override
        protected void onPreExecute() {

            startProgressDialog();

            // Runs on the main thread before the background load starts, so old markers are gone
            // before new ones arrive.
            for (Marker m : markers)
            {
                m.remove();
            }

            markers.clear();
        }

        @Override
        protected void onPostExecute(List<Point> result){

            addMarkers(result);

            stopProgressDialog();

            // Clearing the field lets refresh start the next load.
            mLoadWorkbooksTask = null;
        }

        /**
         * Linear search for an existing Point within 0.00001 degrees on both axes, where the first
         * match wins; for example, workbooks at longitude 116.300001 and 116.300005 with equal
         * latitude differ by 0.000004 and share one Point and one marker.
         */
        private Point findNearby(List<Point> points, double log, double lat)
        {


            for (Point pt : points)
            {
                if (Math.abs(pt.pt.longitude -log)< 0.00001
                        && Math.abs(pt.pt.latitude - lat)< 0.00001)
                {

                    return pt;
                }
            }
            return null;
        }

        @Override
        protected List<Point> doInBackground(Integer... params) {

            List<Point> points = new ArrayList<Point>();

            Log.d(getClass().getSimpleName(), "Loading workbooks");

            MetaDatabase metadata;
            final WorkbookBeans beans;


            try
            {
                metadata = DatabaseFactory.getMetadata(MapSamplesActivity.this);
            }
            catch (Exception e){
                e.printStackTrace();

                return points;
            }



            // Pages through the dataset's workbooks: the first call passes -1 and offset 0, later
            // calls pass the total from that first page and the running count, and the loop ends
            // when a page comes back empty.
            beans = metadata.getWorkbooks(datasetId, -1, 0);

            int total = beans.total;

            int loaded = 0;

            WorkbookBeans info= beans;

            while (info.items.size() != 0)
            {
                loaded += info.items.size();

                for (WorkbookBeans.WorkbookBean bean : info.items)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(bean.value);

                        // The GPS row's name is the key of a nested object holding "long" and
                        // "lat" strings; a workbook without it is skipped.
                        obj = JsonFactory.getJson(obj, gpsRow.getName(), (JSONObject) null);
                        if(null == obj)
                        {
                            continue;
                        }

                        String log = JsonFactory.getJson(obj, "long", "");
                        String lat = JsonFactory.getJson(obj, "lat", "");

                        // An empty or non-numeric string makes Double.valueOf throw, and the catch
                        // below then skips only that workbook.
                        double longitude = Double.valueOf(log).doubleValue();
                        double latitude = Double.valueOf(lat).doubleValue();

                        Point pt = findNearby(points, longitude, latitude);

                        if (null == pt)
                        {
                            pt = new Point(longitude, latitude);

                            points.add(pt);
                        }

                        // Each workbook id goes into the Point it falls on, so a Point holding
                        // three ids becomes one marker for three samples.
                        pt.workbookBeanIds.add(bean.id);


                    }catch (Exception ee)
                    {
                        ee.printStackTrace();
                    }
                }



                info = metadata.getWorkbooks(datasetId, total, loaded);

            }

            // total counts the workbooks reported, while points.size() counts distinct locations,
            // so 40 workbooks at 3 sites log 40 and 3.
            Log.d(getClass().getSimpleName(), String.format(Locale.getDefault(),
                    "%d workbooks loaded, %d to display!", total, points.size()));

            return points;
        }
    }



    @Override
    public void onDestroy() {

        Log.v(getClass().getSimpleName(), "onDestroy");

        // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so no markers are
        // added after this point.
        if (null != mLoadDatasetTask && !mLoadDatasetTask.isCancelled()) {
            mLoadDatasetTask.cancel(true);
        }

        if (null != mLoadWorkbooksTask && !mLoadWorkbooksTask.isCancelled()) {
            mLoadWorkbooksTask.cancel(true);
        }

        // the map view is not created yet if onCreate finished early
        if (null != mMapView) {
            mMapView.onDestroy();
            mMapView = null;
        }

        super.onDestroy();
    }

    private void addMarkers(List<Point> points)
    {
        // An empty result, whether from no workbooks, no usable GPS values or a database failure,
        // only shows a toast and leaves the camera where it was.
        if(points.size()==0)
        {
            Toast.makeText(this, R.string.error_empty_workbooks, Toast.LENGTH_SHORT).show();

            return;
        }

        // The Handler is created on the main thread inside onPostExecute, so marker placement runs
        // on a later pass of the message loop.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                for (Point pt : points) {

                    addMarker(pt.workbookBeanIds, pt.pt);
                }

                // A single location only recentres the camera; two or more fit it to bounds around
                // all of them with 12 pixels of padding.
                if (points.size() == 1)
                {
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(points.get(0).pt));
                }
                else
                {
                    LatLngBounds.Builder builder = null;
                    if (points.size() > 1) {

                        builder = new LatLngBounds.Builder();

                        for (Point pt : points) {
                            builder.include(pt.pt);
                        }

                        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 12));
                    }
                }

            }
        });

    }

    private void addMarker(ArrayList<String> ids, LatLng pt) {
        MarkerOptions option = new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(30))
                .position(pt)
                .draggable(true);


        Marker marker = aMap.addMarker(option);
        // The id list is stored on the marker and read back in onMarkerClick.
        marker.setObject(ids);


        markers.add(marker);
    }


    /**
     * Sheet item ids are MENU_SHEET_BASE plus the position index, and the sheet's click listener
     * subtracts it again to look up datasetBeanMap.
     */
    private final static int MENU_SHEET_BASE = 200;
    private final static int MENU_BTN_BASE = 100;
    private final static int MENU_BTN_TASKS = MENU_BTN_BASE + 5;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handle presses on the action bar items
        switch(item.getItemId()) {
            case android.R.id.home:
            {
                finish();
            }
            break;
            case MENU_BTN_TASKS:
                doShowMenuSheetForDatasets();

                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showAll)
        {
            // The tasks button is added only when showAll was requested, since only then is the
            // dataset list loaded.
            menu.add(Menu.NONE, MENU_BTN_TASKS, 2, R.string.btn_tasks).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }


    /**
     * Prefers the row named by the workbook's gps setting; if that is empty or names no row, it
     * falls back to the first RowGps found scanning sheets in order, and returns null if there is
     * none.
     */
    private Row findGpsRow()
    {
        Row gpsRow = null;

        String gps = workbook.getGps();

        if (!TextUtils.isEmpty(gps))
        {
            gpsRow = workbook.getRow(gps);
        }

        if (null != gpsRow)
        {
            return gpsRow;
        }

        for (Sheet sheet : workbook.getSheets())
        {
            for (Row row : sheet.getRows())
            {
                if (row instanceof RowGps)
                {
                    return row;

                }
            }
        }

        return null;

    }

    private void refresh()
    {
        // A load already in progress makes a new request a no-op rather than queuing it.
        if (null != mLoadWorkbooksTask)
        {
            Log.e(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        mLoadWorkbooksTask = new GetWorkbooksTask();
        mLoadWorkbooksTask.execute();
    }

    private void refresh_manual()
    {
        if (null != mLoadWorkbooksTask)
        {
            Log.e(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }

        refresh();
    }

    /**
     * Posting to the main thread's queue defers the load until the current callback, such as
     * onCreate or a sheet click, has returned.
     */
    private void refresh_delay()
    {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                //占个位，相当于delay
                refresh_manual();
            }
        });
    }

    private void doSwitchDataset(DatasetBean ds)
    {
        if (null == ds)
        {
            return;
        }

        lastDatasetBean = ds;
        // GetWorkbooksTask and onMarkerClick both read datasetId, so it is set before the refresh
        // below.
        datasetId = lastDatasetBean.key;
        setTitle(lastDatasetBean.title);

        workbook = WorkbookFactory.fromJson(this, ds.uiconfig);

        gpsRow = findGpsRow();

        // Without a GPS row nothing can be plotted, so no load starts; the previous dataset's
        // markers are removed, as their ids belong to that dataset.
        if (null == gpsRow)
        {
            for (Marker m : markers)
            {
                m.remove();
            }
            markers.clear();
            Toast.makeText(this, R.string.error_empty_gpsrow, Toast.LENGTH_SHORT).show();
            return;
        }

        refresh_delay();
    }

    private void doShowMenuSheetForDatasets()
    {

        if (null == datasetBeens || datasetBeens.isEmpty())
        {
            return;
        }


        MenuSheetView.OnMenuItemClickListener itemClickListener = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Subtracting the base recovers the position key; an id not in the map is ignored
                // but still reported as handled.
                int key = item.getItemId() - MENU_SHEET_BASE;

                if (!datasetBeanMap.containsKey(key))
                {

                    return true;
                }

                DatasetBean datasetBean = datasetBeanMap.get(key);
                doSwitchDataset(datasetBean);

                if (bottomSheetLayout.isSheetShowing()) {
                    bottomSheetLayout.dismissSheet();
                }

                return true;
            }
        };



        MenuSheetView menuSheetView =
                new MenuSheetView(this,
                        MenuSheetView.MenuType.LIST, null, itemClickListener);

        Menu menu = menuSheetView.getMenu();


        datasetBeanMap.clear();
        int position = 0;

        // Example: for datasets A (with sub-datasets A1 and A2) and B, the positions are A=0,
        // A1=1, A2=2, B=3 and the item ids 200 to 203, so tapping id 202 maps back to key 2, which
        // is A2.
        for (DatasetBean bean : datasetBeens)
        {
            List<DatasetBean> subDatasets = bean.subDatasets;

            // A dataset with sub-datasets becomes a submenu header with each child as an item
            // under it; header and children each take the next position, so numbering runs
            // depth-first.
            if (subDatasets.size() > 0)
            {
                datasetBeanMap.put(position, bean);
                SubMenu subMenu = menu.addSubMenu(Menu.NONE, MENU_SHEET_BASE + position,
                        position, bean.title);
                position++;

                for (DatasetBean sbean : subDatasets)
                {
                    datasetBeanMap.put(position, sbean);
                    MenuItem menuItem = subMenu.add(Menu.NONE, MENU_SHEET_BASE + position,
                            position, sbean.title);
                    position++;

                    menuItem.setIcon(android.R.drawable.ic_dialog_dialer);

                    // Checks the entry whose key matches the dataset now on the map.
                    menuItem.setChecked(lastDatasetBean != null && lastDatasetBean.key.equals(sbean.key));

                }

            }
            else
            {
                datasetBeanMap.put(position, bean);
                MenuItem menuItem = menu.add(Menu.NONE, MENU_SHEET_BASE + position,
                        position, bean.title);
                position++;

                menuItem.setIcon(android.R.drawable.ic_dialog_dialer);

                menuItem.setChecked(lastDatasetBean != null && lastDatasetBean.key.equals(bean.key));
            }
        }

        menuSheetView.updateMenu();
        bottomSheetLayout.showWithSheetView(menuSheetView);
    }

    @Override
    public void onResume() {

        //在activity执行onResume时必须调用mMapView. onResume ()
        super.onResume();

        mMapView.onResume();

        Log.v(getClass().getSimpleName(), "onResume", getActivityId());
    }

    @Override
    public void onPause() {

        super.onPause();

        //在activity执行onPause时必须调用mMapView. onPause ()
        mMapView.onPause();

        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        //在activity执行onSaveInstanceState时执行mMapView. onSaveInstanceState (outState)
        mMapView.onSaveInstanceState(outState);

        Log.v(getClass().getSimpleName(), "onSaveInstanceState", getActivityId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        Log.v(getClass().getSimpleName(), "onRestoreInstanceState", getActivityId());
    }

    /**
     * 让marker从上方弹跳落下
     */
    protected void doJumpPoint(final Marker marker) {
        // The marker starts 100 screen pixels above its real position, turned back into a LatLng
        // through the current projection, and falls to it over 1500 ms.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = aMap.getProjection();
        final LatLng markerLatlng = marker.getPosition();
        android.graphics.Point markerPoint = proj.toScreenLocation(markerLatlng);
        markerPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(markerPoint);
        final long duration = 1500;

        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t comes from a BounceInterpolator applied to elapsed/duration, so at 750 ms the
                // input is 0.5; the position is t of the target plus 1 - t of the start, and the
                // runnable reposts itself every 16 ms while t is below 1.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * markerLatlng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0 ) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        if (aMap != null) {
            doJumpPoint(marker);
        }

        // Reads back the id list set in addMarker; a marker without one returns false, so the map
        // handles the click itself.
        ArrayList<String> ids = (ArrayList<String>) marker.getObject();

        if(null == ids)
        {
            return false;
        }

        String activityId = getActivityId();


        // The workbook definition is cached under this activity's id, and that same id is passed
        // to the fragment.
        DataCaches.setWorkbook(activityId, workbook);

        SamplesInfoFragment infoFragment = SamplesInfoFragment.newInstance(ids, datasetId, activityId);

        infoFragment.show(getSupportFragmentManager(), R.id.bottomsheet);

        return true;
    }
}
