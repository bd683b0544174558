/*
 * Edits one record of a sub workbook, with one tab per sheet, and saves the values gathered from
 * every tab as a single JSON workbook. Callers launch it through either static
 * startActivityForResult, which stores the SubWorkbook and any existing bean in DataCaches under a
 * session id and passes the ids in the intent; onCreate reads them back with that same session id.
 * Saving goes through SectionsPagerAdapter.doCollectWorkbook and then the DatabaseFactory metadata
 * store, and success finishes with RESULT_OK. The floating button opens a bottom sheet listing the
 * media viewers that the sub workbook enables, and a new record must exist in the database before
 * a viewer opens.
 */
package cn.brarilin.bio_widget.editors;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.maploc.GpsLocationService;
import cn.brarilin.components.rows.BaseControl;
import cn.brarilin.components.rows.IActivatePager;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.WorkbookBeans;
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

public class BioSubWorkbookEditorActivity extends BaseActivity {

    /**
     * Menu ids 101 to 103 belong to the bottom-sheet media menu and 110 to the save action. They
     * only need to differ from each other and from android.R.id.home, because each listener
     * switches on them.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_PHOTOS = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_MOVIES = MENU_BTN_BASE + 2;
    private static final int MENU_BTN_VOICES = MENU_BTN_BASE + 3;
    private static final int MENU_BTN_SAVE = MENU_BTN_BASE + 10;


    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager viewPager;
    /**
     * Holds the sheet definitions and media counts read from the cache. getCount and getPageTitle
     * read its sheets on every call, so it must stay non-null for the life of the activity.
     */
    private SubWorkbook subWorkbook;
    private String datasetId;
    /**
     * workbookBeanId is the existing bean's id, or a random 8-character id for a new record. The
     * save and all three media viewers use it, so they refer to the same record.
     */
    private String workbookBeanPid, workbookBeanId;
    /**
     * Null for a new record, otherwise the stored bean whose JSON value becomes the base for the
     * next save.
     */
    private WorkbookBeans.WorkbookBean workbookBean;
    /**
     * Defaults to true when the extra is missing, so an intent without it is treated as a new
     * record.
     */
    private boolean workbookBeanNew;

    private BottomSheetLayout bottomSheet;
    private FloatingActionButton fab;
    /**
     * False when the sub workbook enables no camera, movie or voice media; doShowMenuSheet then
     * does nothing.
     */
    private boolean hasMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShowMenuSheet();
            }
        });


        datasetId = intent.getStringExtra("datasetId");
        String sessionId = intent.getStringExtra("sessionId");
        // The cache entries must be written under this session id before launch, because
        // subWorkbook is dereferenced a few lines below with no null check.
        subWorkbook = DataCaches.getSubWorkbook(sessionId);
        workbookBean = DataCaches.getWorkbookBean(sessionId);
        workbookBeanPid = intent.getStringExtra("workbookBeanPid");
        workbookBeanId = intent.getStringExtra("workbookBeanId");
        workbookBeanNew = intent.getBooleanExtra("workbookBeanNew", true);

        hasMedia = true;
        // Example: camera 0, movie 0, voice 2 leaves hasMedia true and the button visible, and the
        // sheet later lists only the voices entry.
        if (subWorkbook.getCamera() == 0 && subWorkbook.getMovie() == 0 && subWorkbook.getVoice() == 0) {
            hasMedia = false;
            fab.setVisibility(View.GONE);
        }

        // The title tells a new record apart from an existing one.
        if (workbookBeanNew) {
            setTitle(R.string.title_activity_workbook_editor);
        } else {
            setTitle(R.string.title_activity_workbook_editor0);
        }
        // The subtitle names the sub workbook being edited.
        toolbar.setSubtitle(getString(R.string.wbe_view_subworkbooks_prefix, subWorkbook.getTitle()));

        // Create the adapter that will return a fragment for each sheet
        // of the sub workbook.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), sessionId);

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setPeekOnDismiss(true);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(cn.brarilin.qrscaner.R.id.container);
        viewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from getPageTitle, which returns each sheet's caption.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(getClass().getSimpleName(), "onResume", getActivityId());
        // The handler is created on the main thread, so the open runs there 100 ms later. onPause
        // posts its close with the same delay, so the two calls run in the order they were posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsLocationService.getInstance().openLocationManager(BioSubWorkbookEditorActivity.this);
            }
        }, 100);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsLocationService.getInstance().closeLocationManager(BioSubWorkbookEditorActivity.this);
            }
        }, 100);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(getClass().getSimpleName(), "onDestroy", getActivityId());
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_workbook_editor;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the save action is added here; the home button is handled in onOptionsItemSelected
        // without being added.
        menu.add(Menu.NONE, MENU_BTN_SAVE, Menu.NONE, R.string.btn_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }


    /**
     * Returns true only after the database accepts the workbook. It returns false when collection
     * fails or the store returns null, and it shows a toast in the store-failure and success
     * cases. Exceptions from the store reach the caller, and each caller catches and prints them.
     */
    private boolean doSaveData() throws UserException, IOException {
        JSONObject workbook = null;

        // An existing bean's stored JSON is the base, so values on pages that were never opened
        // are kept. If parsing fails, a toast is shown and workbook stays null, and the save then
        // proceeds as for a new record, including the required-sheet check.
        if (workbookBean != null && !TextUtils.isEmpty(workbookBean.value)) {
            try {
                workbook = new JSONObject(workbookBean.value);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.wbe_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
        }

        // May return a new object, or null when a required value is missing or a control rejects
        // its input; in those cases nothing is written.
        workbook = mSectionsPagerAdapter.doCollectWorkbook(workbook);
        if (workbook == null) return false;
        Log.d(getClass().getSimpleName(), workbook.toString());
        // The record is stored under the dataset id and the sub workbook's name.
        Object datasetWorkbook = DatabaseFactory.getMetadata(BioSubWorkbookEditorActivity.this).saveWorkbook(
                datasetId, subWorkbook.getName(), 1, workbook);
        if (datasetWorkbook == null) {
            Toast.makeText(BioSubWorkbookEditorActivity.this, R.string.wbe_error_save, Toast.LENGTH_SHORT).show();
            return false;
        }

        Toast.makeText(BioSubWorkbookEditorActivity.this, R.string.wbe_success_save, Toast.LENGTH_SHORT).show();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Home finishes without saving, so unsaved edits are dropped. Save finishes only when
        // doSaveData succeeds; otherwise the editor stays open with the toast already shown. Every
        // item returns true, including ids not listed here.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case MENU_BTN_SAVE:
                try {
                    if (doSaveData()) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return true;
    }

    /**
     * The menu is rebuilt on every tap, so its entries always match the sub workbook's current
     * media counts.
     */
    private void doShowMenuSheet() {
        if (!hasMedia) return;

        MenuSheetView.OnMenuItemClickListener listener = new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case MENU_BTN_PHOTOS:
                            doViewWorkbookImages();
                            break;
                        case MENU_BTN_MOVIES:
                            doViewWorkbookVideos();
                            break;
                        case MENU_BTN_VOICES:
                            doViewWorkbookAudios();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The sheet is dismissed after any item, even when opening the viewer threw.
                if (bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
                return true;
            }
        };
        MenuSheetView menuSheetView =
                new MenuSheetView(this, MenuSheetView.MenuType.LIST, null, listener);


        Menu menu = menuSheetView.getMenu();
        // The order values 0, 1 and 2 keep photos, movies and voices in that order whichever
        // entries are present.
        if (subWorkbook.getCamera() != 0) {
            menu.add(Menu.NONE, MENU_BTN_PHOTOS, 0, R.string.wbe_view_images).setIcon(android.R.drawable.ic_menu_camera);
        }
        if (subWorkbook.getMovie() != 0) {
            menu.add(Menu.NONE, MENU_BTN_MOVIES, 1, R.string.wbe_view_movies).setIcon(android.R.drawable.ic_menu_slideshow);
        }
        if (subWorkbook.getVoice() != 0) {
            menu.add(Menu.NONE, MENU_BTN_VOICES, 2, R.string.wbe_view_voices).setIcon(android.R.drawable.ic_btn_speak_now);
        }
        menuSheetView.updateMenu();
        // Hides the button while the sheet is shown; the dismiss listener shows it again and
        // removes itself, so a new one added each time the sheet opens does not pile up.
        fab.setVisibility(View.GONE);
        bottomSheet.showWithSheetView(menuSheetView);
        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                fab.setVisibility(View.VISIBLE);
                bottomSheetLayout.removeOnSheetDismissedListener(this);
            }
        });
    }


    /**
     * For an existing record the viewer opens at once. For a new record, the database is checked
     * first for a workbook with this id, for example one saved earlier through this dialog, and
     * the viewer opens if it is found. Otherwise a dialog asks to save; on a successful save the
     * viewer opens, and on failure the dialog simply closes. workbookBeanNew stays true after such
     * a save, so the next tap takes the lookup path and finds the saved record.
     */
    private void doViewWorkbookImages() throws IOException, UserException {
        if (!workbookBeanNew) {
            WorkbookPhotosActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodePhotos, datasetId, workbookBeanId);
        } else {

            // The lookup uses the same id the viewer will receive, so a hit means the media can
            // attach to an existing record.
            Object workbook = DatabaseFactory.getMetadata(BioSubWorkbookEditorActivity.this).getWorkbook(datasetId, workbookBeanId);
            if (workbook != null) {
                WorkbookPhotosActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodePhotos, datasetId, workbookBeanId);
                return;
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int item) {
                    try {
                        if (doSaveData()) {
                            WorkbookPhotosActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodePhotos, datasetId, workbookBeanId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog is dismissed whether or not the save and launch succeeded.
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(BioSubWorkbookEditorActivity.this);
            builder.setTitle(R.string.btn_confirm);
            builder.setMessage(R.string.wbe_error_notsaved);
            builder.setPositiveButton(R.string.btn_confirm, listener);
            builder.show();
        }
    }

    /**
     * Same flow as doViewWorkbookImages, for videos with request code RequestCodeVideos.
     */
    private void doViewWorkbookVideos() throws IOException, UserException {
        if (!workbookBeanNew) {
            WorkbookVideoActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodeVideos, datasetId, workbookBeanId);
        } else {

            Object workbook = DatabaseFactory.getMetadata(BioSubWorkbookEditorActivity.this).getWorkbook(datasetId, workbookBeanId);
            if (workbook != null) {
                WorkbookVideoActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodeVideos, datasetId, workbookBeanId);
                return;
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int item) {
                    try {
                        if (doSaveData()) {
                            WorkbookVideoActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodeVideos, datasetId, workbookBeanId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(BioSubWorkbookEditorActivity.this);
            builder.setTitle(R.string.btn_confirm);
            builder.setMessage(R.string.wbe_error_notsaved);
            builder.setPositiveButton(R.string.btn_confirm, listener);
            builder.show();
        }
    }


    /**
     * Same flow as doViewWorkbookImages, for audio with request code RequestCodeVoices.
     */
    private void doViewWorkbookAudios() throws IOException, UserException {
        if (!workbookBeanNew) {
            WorkbookAudioActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodeVoices, datasetId, workbookBeanId);
        } else {
            Object workbook = DatabaseFactory.getMetadata(BioSubWorkbookEditorActivity.this).getWorkbook(datasetId, workbookBeanId);
            if (workbook != null) {
                WorkbookAudioActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodeVoices, datasetId, workbookBeanId);
                return;
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int item) {
                    try {
                        if (doSaveData()) {
                            WorkbookAudioActivity.startActivityForResult(BioSubWorkbookEditorActivity.this, StaticConst.RequestCodeVoices, datasetId, workbookBeanId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(BioSubWorkbookEditorActivity.this);
            builder.setTitle(R.string.btn_confirm);
            builder.setMessage(R.string.wbe_error_notsaved);
            builder.setPositiveButton(R.string.btn_confirm, listener);
            builder.show();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter implements IActivatePager {

        private String sessionId;
        private FragmentManager fragmentManager;

        SectionsPagerAdapter(FragmentManager fm, String sessionId) {
            super(fm);
            this.fragmentManager = fm;
            this.sessionId = sessionId;
        }

        @Override
        public void activatePage(int page) {
            // Passing false jumps to the page without the smooth-scroll animation.
            viewPager.setCurrentItem(page, false);
        }


        /**
         * Used so doCollectWorkbook reaches every page's fragment, not only those currently
         * visible.
         */
        Fragment getFragment(int index) {
            return (Fragment) this.instantiateItem(viewPager, index);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return BioEditorSubWorkbookSheetFragment.newInstance(position, sessionId, datasetId, workbookBeanId);
        }

        @Override
        public int getCount() {
            // One page per sheet.
            return subWorkbook.getSheets().size();
        }

        /**
         * Returns the merged workbook, or null when a new record has an unopened required sheet,
         * when any control returns null, or when anything throws. With a null result the caller
         * writes nothing.
         */
        JSONObject doCollectWorkbook(JSONObject workbook) {
            try {
                // True only when no stored JSON exists, which is the only case where unopened
                // required sheets are checked.
                boolean dataUpdated = false;
                if (workbook == null) {
                    workbook = new JSONObject();
                    dataUpdated = true;
                }
                // The ids are written on every save, so the record always carries its own id and
                // its parent id.
                workbook.put("rowid", workbookBeanId);
                workbook.put("p_rowid", workbookBeanPid);
                // mtime is set on every save; ctime only when the stored value has none, so an
                // existing record keeps its creation time.
                long mtime = Calendar.getInstance().getTime().getTime();
                // Example: with a stored ctime of 1000 and a current time of 5000, ctime stays
                // 1000 and mtime becomes 5000. A fresh object gets 5000 for both.
                workbook.put("ctime", workbook.optLong("ctime", mtime));
                workbook.put("mtime", mtime);

                // Page i matches sheet i, because getCount and getPageTitle both read the same
                // sheet list.
                for (int i = 0; i < getCount(); i++) {
                    // instantiateItem returns the fragment the FragmentManager already holds for
                    // this position, or creates one through getItem, so pages never shown still
                    // appear here, with no controls.
                    Fragment pageFragment = getFragment(i);
                    if (pageFragment instanceof BioEditorSubWorkbookSheetFragment) {
                        List<BaseControl> controls = ((BioEditorSubWorkbookSheetFragment) pageFragment).getControls();
                        // Controls are empty for a page whose views were never built; its stored
                        // values in workbook are left untouched.
                        if (controls == null || controls.size() == 0) {
                            // required sheets that were never opened are only checked for new records
                            if (dataUpdated) {
                                // The first unopened required sheet stops collection. Its page is
                                // brought forward, and the toast names its required row when
                                // getRequiredRow returns one.
                                Sheet sheet = subWorkbook.getSheet(i);
                                if (sheet.isRequired()) {
                                    activatePage(i);
                                    Row row = sheet.getRequiredRow();
                                    if (row != null) {
                                        Toast.makeText(BioSubWorkbookEditorActivity.this,
                                                getString(R.string.wbe_error_empty_field1, row.getTitle()), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(BioSubWorkbookEditorActivity.this,
                                                R.string.wbe_error_empty_field, Toast.LENGTH_SHORT).show();
                                    }
                                    // Returning here skips every later page, so one toast reports
                                    // only the first missing sheet.
                                    return null;
                                }
                            }
                            continue;
                        }

                        for (BaseControl control : controls) {
                            // Each control's value is stored under the control's name. If two
                            // controls share a name, the later one overwrites the earlier.
                            JSONObject o = control.getValue(this);
                            // A null value aborts the whole collection, which leaves the workbook
                            // unsaved.
                            if (o == null) return null;
                            workbook.put(control.getName(), o);
                        }
                    }

                }

                return workbook;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Sheet sheet = subWorkbook.getSheets().get(position);
            return sheet.getCaption();
        }
    }

    /**
     * The two overloads differ only in launching from a Fragment or an Activity, which decides
     * where the result is delivered. A null workbook means a new record, and it gets a random
     * 8-character id up front so the media viewers can use that id before the first save.
     */
    public static void startActivityForResult(Fragment context, int requestCode, String sessionId, String datasetId, SubWorkbook subWorkbook,
                                              String workbookPid, WorkbookBeans.WorkbookBean workbook) {
        Intent intent = new Intent(context.getContext(), BioSubWorkbookEditorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("datasetId", datasetId);
        intent.putExtra("workbookBeanPid", workbookPid);
        if (workbook == null) {
            intent.putExtra("workbookBeanId", RandomUtil.getRandomNumbersAndLetters(8));
            intent.putExtra("workbookBeanNew", true);
        } else {
            intent.putExtra("workbookBeanId", workbook.id);
            intent.putExtra("workbookBeanNew", false);
        }
        // The cache is written before the launch because onCreate reads it. For a new record the
        // cached bean is null.
        DataCaches.setSubWorkbook(sessionId, subWorkbook);
        DataCaches.setWorkbookBean(sessionId, workbook);
        context.startActivityForResult(intent, requestCode);
    }


    /**
     * Same as the Fragment overload, but the result returns to this Activity.
     */
    public static void startActivityForResult(Activity context, int requestCode, String sessionId, String datasetId, SubWorkbook subWorkbook,
                                              String workbookPid, WorkbookBeans.WorkbookBean workbook) {
        Intent intent = new Intent(context, BioSubWorkbookEditorActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("datasetId", datasetId);
        intent.putExtra("workbookBeanPid", workbookPid);
        if (workbook == null) {
            intent.putExtra("workbookBeanId", RandomUtil.getRandomNumbersAndLetters(8));
            intent.putExtra("workbookBeanNew", true);
        } else {
            intent.putExtra("workbookBeanId", workbook.id);
            intent.putExtra("workbookBeanNew", false);
        }
        DataCaches.setSubWorkbook(sessionId, subWorkbook);
        DataCaches.setWorkbookBean(sessionId, workbook);
        context.startActivityForResult(intent, requestCode);
    }


}
