/*
 * Hosts the editor for one workbook record: each sheet of the workbook gets a tab, and one extra
 * tab lists the sub-workbooks when there are any. The static starters put the Workbook and its
 * optional saved bean into DataCaches under a session id, and onCreate reads them back from there.
 * On Save, the adapter gathers each sheet fragment's control values into a JSON object, merging
 * them into the record's previous JSON when there is one, and the metadata database stores the
 * result. A floating button opens a bottom-sheet menu that launches photo, video or audio
 * activities, and a record still unsaved must be stored before these open.
 */
package cn.brarilin.bio_widget.editors;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.medias.WorkbookAudioActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.bio_widget.medias.WorkbookVideoActivity;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.Sheet;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.maploc.GpsLocationService;
import cn.brarilin.components.rows.BaseControl;
import cn.brarilin.components.rows.IActivatePager;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.R;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class BioWorkbookEditorActivity extends BaseActivity {

    /**
     * Menu item ids are 101, 102 and 103 for the three media entries and 110 for Save, so every id
     * handled by the switches below is distinct.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_PHOTOS = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_MOVIES = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_VOICES = MENU_BTN_BASE + 3;
    private static final int MENU_BTN_SAVE = MENU_BTN_BASE + 10;

    private BottomSheetLayout bottomSheet;
    private FloatingActionButton fab;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;

    /**
     * Set from the intent in onCreate and passed to every page fragment, media activity and save
     * call.
     */
    private String datasetId;
    /**
     * The previously stored record read from DataCaches, or null when a new record is being
     * created; its value string holds the earlier JSON.
     */
    private WorkbookBeans.WorkbookBean workbookBean;
    /**
     * For a new record this is a random 8-character id generated by the starter; it becomes the
     * "rowid" written by collectWorkbook.
     */
    private String workbookBeanId;
    /**
     * True when the starter got no bean; the media viewers then first check whether the record has
     * been saved since.
     */
    private boolean workbookBeanNew;
    private Workbook workbook;

    /**
     * False when the workbook has zero camera, movie and voice entries; the button is then kept
     * hidden and doShowMenuSheet returns at once.
     */
    private boolean hasMedia;

    /**
     * Workbook and bean go through DataCaches keyed by sessionId, and only the ids go into the
     * intent; the result comes back to the fragment's onActivityResult. With no workbook, nothing
     * is started.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode,
                                              String sessionId,
                                              String datasetId,
                                              Workbook workbook,
                                              WorkbookBeans.WorkbookBean workbookBean) {
        // onCreate dereferences the cached workbook, so the editor is never launched without one.
        if (workbook == null) return;
        Intent intent = new Intent(fragment.getContext(), BioWorkbookEditorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("datasetId", datasetId);
        if (workbookBean == null) {
            intent.putExtra("workbookBeanId", RandomUtil.getRandomNumbersAndLetters(8));
            intent.putExtra("workbookBeanNew", true);
        } else {
            intent.putExtra("workbookBeanId", workbookBean.id);
            intent.putExtra("workbookBeanNew", false);
        }
        // Both values are cached even when the bean is null, so onCreate reads null back and
        // treats the record as new.
        DataCaches.setWorkbook(sessionId, workbook);
        DataCaches.setWorkbookBean(sessionId, workbookBean);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Fragment starter except that the result is delivered to the given activity.
     */
    public static void startActivityForResult(Activity activity, int requestCode,
                                              String sessionId,
                                              String datasetId,
                                              Workbook workbook,
                                              WorkbookBeans.WorkbookBean workbookBean) {
        if (workbook == null) return;
        Intent intent = new Intent(activity, BioWorkbookEditorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("datasetId", datasetId);
        if (workbookBean == null) {
            intent.putExtra("workbookBeanId", RandomUtil.getRandomNumbersAndLetters(8));
            intent.putExtra("workbookBeanNew", true);
        } else {
            intent.putExtra("workbookBeanId", workbookBean.id);
            intent.putExtra("workbookBeanNew", false);
        }
        DataCaches.setWorkbook(sessionId, workbook);
        DataCaches.setWorkbookBean(sessionId, workbookBean);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Exposes the SaveDataHandler, so a message with what equal to MSG_SAVE_EDITOR_DATA sent to it
     * triggers doSaveData.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(getClass().getSimpleName(), "onCreate", getActivityId());
        Intent params = getIntent();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShowMenuSheet();
            }
        });

        // If the dataset lookup throws, the error is printed and the subtitle stays empty instead
        // of the activity failing.
        datasetId = params.getStringExtra("datasetId");
        String subtitle = "";
        try {
            subtitle = DatabaseFactory.getMetadata(this).getDataset(datasetId).title;
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setSubtitle(subtitle);

        String sessionId = params.getStringExtra("sessionId");
        // Reads the objects cached by a starter for this session id; workbook must not be null
        // here, because the code below calls its getters.
        workbook = DataCaches.getWorkbook(sessionId);
        workbookBean = DataCaches.getWorkbookBean(sessionId);
        workbookBeanId = params.getStringExtra("workbookBeanId");
        workbookBeanNew = params.getBooleanExtra("workbookBeanNew", true);
        hasMedia = true;
        if (workbook.getCamera() == 0 && workbook.getMovie() == 0 &&
                workbook.getVoice() == 0) {
            hasMedia = false;
            fab.setVisibility(View.GONE);
        }
        // The two title strings tell a new record apart from one being edited.
        if (workbookBeanNew) {
            setTitle(R.string.title_activity_workbook_editor);
        } else {
            setTitle(R.string.title_activity_workbook_editor0);
        }

        // Create the adapter that will return a fragment for each sheet
        // and for the sub-workbooks page.
        mSectionsPagerAdapter =
                new SectionsPagerAdapter(getSupportFragmentManager(), sessionId);

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        // Per the bottom sheet library, the sheet peeks on dismiss instead of closing straight
        // from its expanded state.
        bottomSheet.setPeekOnDismiss(true);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs take their labels from getPageTitle, so the tabs show sheet captions plus the
        // sub-workbook label.
        tabLayout.setupWithViewPager(viewPager);

        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                doUpdateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageListener);

        // Sets the button state for the first page, because onPageSelected does not fire for the
        // page shown at start.
        doUpdateTitle(0);
    }

    /**
     * A record that already existed, or a new one found in the metadata store because it was saved
     * earlier in this session, opens the photo list at once. Otherwise a dialog asks for
     * confirmation, saves, and opens the list only when doSaveData reports success. For example, a
     * new record that has never been saved gives null from getWorkbook, so the dialog is shown.
     */
    private void doViewWorkbookImages() throws MetaException, IOException, UserException {
        if (!workbookBeanNew) {
            WorkbookPhotosActivity.startActivityForResult(this, StaticConst.RequestCodePhotos, datasetId, workbookBeanId);
            return;
        }
        if (DatabaseFactory.getMetadata(this).getWorkbook(datasetId, workbookBeanId) != null) {
            WorkbookPhotosActivity.startActivityForResult(this, StaticConst.RequestCodePhotos, datasetId, workbookBeanId);
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // When the save fails, doSaveData has already shown a toast or moved to the
                    // page to fix, and the viewer is not opened.
                    if (doSaveData()) {
                        WorkbookPhotosActivity.startActivityForResult(BioWorkbookEditorActivity.this, StaticConst.RequestCodePhotos, datasetId, workbookBeanId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.btn_confirm);
        builder.setMessage(R.string.wbe_error_notsaved);
        builder.setPositiveButton(R.string.btn_confirm, listener);
        builder.show();
    }

    /**
     * Follows the same flow as doViewWorkbookImages, but for videos with RequestCodeVideos.
     */
    private void doViewWorkbookVideos() throws MetaException, IOException, UserException {
        if (!workbookBeanNew) {
            WorkbookVideoActivity.startActivityForResult(this, StaticConst.RequestCodeVideos, datasetId, workbookBeanId);
            return;
        }
        if (DatabaseFactory.getMetadata(this).getWorkbook(datasetId, workbookBeanId) != null) {
            WorkbookVideoActivity.startActivityForResult(this, StaticConst.RequestCodeVideos, datasetId, workbookBeanId);
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (doSaveData()) {
                        WorkbookVideoActivity.startActivityForResult(BioWorkbookEditorActivity.this, StaticConst.RequestCodeVideos, datasetId, workbookBeanId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.btn_confirm);
        builder.setMessage(R.string.wbe_error_notsaved);
        builder.setPositiveButton(R.string.btn_confirm, listener);
        builder.show();
    }

    /**
     * Follows the same flow as doViewWorkbookImages, but for audio with RequestCodeVoices.
     */
    private void doViewWorkbookAudios() throws MetaException, IOException, UserException {
        if (!workbookBeanNew) {
            WorkbookAudioActivity.startActivityForResult(this, StaticConst.RequestCodeVoices, datasetId, workbookBeanId);
            return;
        }
        if (DatabaseFactory.getMetadata(this).getWorkbook(datasetId, workbookBeanId) != null) {
            WorkbookAudioActivity.startActivityForResult(this, StaticConst.RequestCodeVoices, datasetId, workbookBeanId);
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (doSaveData()) {
                        WorkbookAudioActivity.startActivityForResult(BioWorkbookEditorActivity.this, StaticConst.RequestCodeVoices, datasetId, workbookBeanId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.btn_confirm);
        builder.setMessage(R.string.wbe_error_notsaved);
        builder.setPositiveButton(R.string.btn_confirm, listener);
        builder.show();
    }

    /**
     * Builds a new menu sheet on every call, with only the media types the workbook enables. A
     * workbook with camera set and movie and voice at zero gets a single photos entry.
     */
    private void doShowMenuSheet() {
        if (!hasMedia) return;
        MenuSheetView.OnMenuItemClickListener listener = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Exceptions from the media launchers are only printed, so a failing metadata
                // lookup leaves the user on this screen.
                switch (menuItem.getItemId()) {
                    case MENU_BTN_PHOTOS:
                        try {
                            doViewWorkbookImages();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MENU_BTN_MOVIES:
                        try {
                            doViewWorkbookVideos();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MENU_BTN_VOICES:
                        try {
                            doViewWorkbookAudios();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                // The sheet is dismissed after any choice, which fires the dismiss listener that
                // shows the button again.
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                return true;
            }
        };
        MenuSheetView menuSheetView = new MenuSheetView(this, MenuSheetView.MenuType.LIST, null, listener);

        Menu menu = menuSheetView.getMenu();

        // Order values 0, 1 and 2 keep photos, movies and voices in that sequence whichever of
        // them are added.
        if (workbook.getCamera() != 0)
            menu.add(Menu.NONE, MENU_BTN_PHOTOS, Menu.NONE, R.string.wbe_view_images)
                    .setIcon(android.R.drawable.ic_menu_camera);
        if (workbook.getMovie() != 0)
            menu.add(Menu.NONE, MENU_BTN_MOVIES, Menu.FIRST, R.string.wbe_view_movies).
                    setIcon(android.R.drawable.ic_menu_slideshow);
        if (workbook.getVoice() != 0)
            menu.add(Menu.NONE, MENU_BTN_VOICES, Menu.FIRST + 1, R.string.wbe_view_voices).
                    setIcon(android.R.drawable.ic_btn_speak_now);

        // Called after the items are added so the sheet view shows the new menu contents.
        menuSheetView.updateMenu();

        // The button is hidden while the sheet is open and shown again on dismiss; the dismiss
        // listener removes itself, so listeners do not pile up over repeated calls.
        fab.setVisibility(View.GONE);
        bottomSheet.showWithSheetView(menuSheetView);
        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomsheet) {
                fab.setVisibility(View.VISIBLE);
                bottomsheet.removeOnSheetDismissedListener(this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(getClass().getSimpleName(), "onResume", getActivityId());
        // Both callbacks post to a new Handler on the main thread with the same 100 ms delay, so
        // opening and closing of the location service run in the order the lifecycle events
        // happened.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsLocationService.getInstance().openLocationManager(BioWorkbookEditorActivity.this);
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsLocationService.getInstance().closeLocationManager(BioWorkbookEditorActivity.this);
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(getClass().getSimpleName(), "onDestroy", getActivityId());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(getClass().getSimpleName(), "onSaveInstanceState", getActivityId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(getClass().getSimpleName(), "onRestoreInstanceState", getActivityId());
    }

    /**
     * Only sets the button's visibility: shown on a sheet page when the workbook has media, hidden
     * on the sub-workbook page and whenever there is no media.
     */
    private void doUpdateTitle(int i) {
        if (mSectionsPagerAdapter.isSheetFragment(i)) {
            if (!hasMedia)
                fab.setVisibility(View.GONE);
            else
                fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards save requests sent through getHandler to doSaveData on the thread of the handler's
     * looper; exceptions from the save are printed and dropped.
     */
    static final class SaveDataHandler extends Handler {
        private BioWorkbookEditorActivity activity;

        SaveDataHandler(BioWorkbookEditorActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case StaticConst.MSG_SAVE_EDITOR_DATA:
                    try {
                        activity.doSaveData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only when collection succeeds and the metadata store gives back a non-null
     * result; each failure path returns false after a toast or after collectWorkbook has already
     * acted.
     */
    private boolean doSaveData() throws UserException, IOException {
        JSONObject oldJson = null;
        // The stored JSON is parsed fresh each time, so a failed collection never changes the
        // bean's own value string.
        if (workbookBean != null && !TextUtils.isEmpty(workbookBean.value)) {
            try {
                oldJson = new JSONObject(workbookBean.value);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.wbe_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
        }
        JSONObject json = mSectionsPagerAdapter.collectWorkbook(oldJson);
        // Null covers both validation failures and exceptions inside collectWorkbook; in both
        // cases nothing is written.
        if (json == null) {
            return false;
        }
        Log.d(getClass().getSimpleName(), json.toString());
        // A null return from saveWorkbook is treated as a failed write.
        if (DatabaseFactory.getMetadata(this).saveWorkbook(datasetId, workbook.getName(), 0, json) == null) {
            Toast.makeText(this, R.string.wbe_error_save, Toast.LENGTH_SHORT).show();
            return false;
        }
        Toast.makeText(this, R.string.wbe_success_save, Toast.LENGTH_SHORT).show();
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_BTN_SAVE, Menu.NONE, R.string.btn_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Stays true once any Save press succeeds and is read when the user leaves through home.
     */
    boolean data_saved = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_BTN_SAVE:
                try {
                    // doSaveData is evaluated first, so it still runs when data_saved is already
                    // true; putting the flag first would short-circuit the save.
                    data_saved = doSaveData() || data_saved;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                // Leaving returns RESULT_OK once any press of Save has succeeded; a later failed
                // save keeps the flag, as the record is already stored.
                if (data_saved) {
                    setResult(RESULT_OK, new Intent());
                }
                finish();
                break;
            default:
                break;
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the media activities need no handling here; only the superclass sees them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_workbook_editor;
    }

    /**
     * Instance initializers run before the constructor body, so the handler exists before onCreate
     * and is bound to the main looper that constructs the activity.
     */
    private Handler mHandler = new SaveDataHandler(this);

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter implements IActivatePager {

        /**
         * The session id is handed to each page fragment, which can use it to read the same cached
         * workbook.
         */
        private String sessionId;
        private FragmentManager fragmentManager;

        public SectionsPagerAdapter(
                FragmentManager fm,
                String sessionId) {
            super(fm);
            fragmentManager = fm;
            this.sessionId = sessionId;
        }

        /**
         * Jumps to the page without animation; collectWorkbook uses it to show a required sheet
         * that was left empty.
         */
        public void activatePage(int idx) {
            viewPager.setCurrentItem(idx, false);
        }

        /**
         * In FragmentPagerAdapter, instantiateItem returns the fragment already attached for the
         * position or creates one through getItem, so collectWorkbook can reach pages the user
         * never opened.
         */
        Fragment getFragment(int idx) {
            return (Fragment) instantiateItem(viewPager, idx);
        }

        private boolean hasSubworkbooks() {
            return workbook.getSubworkbooks().size() > 0;
        }

        private boolean hasOneSubworkbook() {
            return workbook.getSubworkbooks().size() == 1;
        }

        /**
         * With 3 sheets, positions 0 to 2 give sheet fragments. Position 3 gives the item list of
         * the only sub-workbook when there is exactly one, and the list of sub-workbooks when
         * there are more.
         */
        @Override
        public Fragment getItem(int position) {
            if (isSheetFragment(position)) {
                return BioEditorWorkbookSheetFragment.newInstance(position, sessionId, datasetId, workbookBeanId);
            } else {
                if (hasOneSubworkbook()) {
                    return BioListSubWorkbookItemsFragment.newInstance(position, sessionId, datasetId, workbookBeanId);
                } else {
                    return BioListSubWorkbooksFragment.newInstance(position, sessionId, datasetId, workbookBeanId);
                }
            }
        }

        /**
         * Sheets plus one page when sub-workbooks exist; for example, 2 sheets and 4 sub-workbooks
         * give 3 pages, and 2 sheets with none give 2.
         */
        @Override
        public int getCount() {
            int count = workbook.getSheets().size();
            if (hasSubworkbooks()) {
                count += 1;
            }
            return count;
        }

        /**
         * True for positions 0 to sheets−1; any higher position is the sub-workbook page.
         */
        boolean isSheetFragment(int position) {
            int sheets = workbook.getSheets().size();
            if (position < sheets) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (isSheetFragment(position)) {
                return workbook.getSheets().get(position).getCaption();
            } else {
                // A single sub-workbook lends its own title to the tab; several share one generic
                // label.
                if (hasSubworkbooks()) {
                    if (hasOneSubworkbook()) {
                        return workbook.getSubworkbooks().get(0).getTitle();
                    } else {
                        return getString(R.string.wbe_view_subworkbooks);
                    }
                } else {
                    return "";
                }
            }
        }

        /**
         * Collects the values of all sheet controls into the given JSON object,
         * or into a new one if none is given. Returns null if a control has no
         * valid value or a required sheet was never filled in.
         */
        public JSONObject collectWorkbook(JSONObject json) {
            try {
                boolean hasjson = true;
                if (json == null) {
                    hasjson = false;
                    json = new JSONObject();
                }
                // Overwritten on every save, so a record keeps the id chosen by the starter;
                // p_rowid is always written as an empty string.
                json.put("rowid", workbookBeanId);
                json.put("p_rowid", "");
                // Current time in milliseconds since the epoch, used for mtime and for ctime when
                // none is stored.
                long dt = Calendar.getInstance().getTime().getTime();
                // mtime is set on every save; ctime only when the old JSON has none, so an edited
                // record keeps its creation time.
                json.put("ctime", json.optLong("ctime", dt));
                json.put("mtime", dt);
                // Loops over every page, including the sub-workbook page; that page is skipped by
                // the instanceof test, so only sheets add values.
                for (int i = 0; i < getCount(); i++) {
                    Fragment fragment = getFragment(i);
                    if (fragment instanceof BioEditorWorkbookSheetFragment) {
                        BioEditorWorkbookSheetFragment f = (BioEditorWorkbookSheetFragment) fragment;
                        List<BaseControl> controls = f.getControls();
                        if (controls == null || controls.size() == 0) {
                            // When editing an existing JSON, a sheet with no controls keeps its
                            // earlier stored values and is not checked as required.
                            if (hasjson)
                                continue;
                            Sheet sheet = workbook.getSheet(i);
                            if (sheet.isRequired()) {
                                // Switches to the required sheet before the toast, naming the
                                // required row when the sheet has one.
                                activatePage(i);
                                Row row = sheet.getRequiredRow();
                                if (row != null) {
                                    Toast.makeText(BioWorkbookEditorActivity.this, getString(R.string.wbe_error_empty_field1, row.getTitle()), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(BioWorkbookEditorActivity.this, R.string.wbe_error_empty_field, Toast.LENGTH_SHORT).show();
                                }
                                return null;
                            } else {
                                continue;
                            }
                        }
                        for (BaseControl control : controls) {
                            // Passes this adapter as the IActivatePager; a null value from any
                            // control stops collection, and nothing is saved.
                            JSONObject jsonObject = control.getValue(this);
                            if (jsonObject == null) {
                                return null;
                            }
                            // Each control's value is stored under the control's name, replacing
                            // the value stored earlier under that key.
                            json.put(control.getName(), jsonObject);
                        }
                    }
                }
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
