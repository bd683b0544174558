/*
 * Hosts a four-page main screen: a pager whose pages are switched by taps on an IndicatorView
 * built in the toolbar container, while page changes activate the page's fragment and refresh the
 * activity title. A back press, from the hardware key or the action-bar home item, goes first to
 * every registered fragment, then closes an open bottom sheet, then asks for a second press within
 * two seconds before the activity may finish. A lazily created main-looper Handler lets fragments
 * ask the activity, by message, to refresh the title or show or hide the up arrow.
 */
package cn.brarilin.bio_widget.mains;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.IFragment;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.widget.IndicatorView;
import cn.brarilin.field_lib.widget.SViewPager;
import cn.brarilin.fielddata.R;
import cn.brarilin.fielddata.iozs.IozsGridFragment;

import com.flipboard.bottomsheet.BottomSheetLayout;

public class BioMainActivity extends BaseActivity {
    private BottomSheetLayout bottomSheetLayout;

    /**
     * True only during the two-second window after a first unconsumed back press; a second press
     * inside that window makes onMyBackPressed return false, so the activity finishes.
     */
    private boolean toBeQuit;
    private IndicatorView indicator;
    private SViewPager viewPager;
    private Handler mHandler;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Jumps without smooth scrolling; activation and the title update then happen in
     * onPageChangeListener, not here.
     */
    private IndicatorView.OnItemSelectedListener onItemSelectedListener = new IndicatorView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(View view, int position) {
            viewPager.setCurrentItem(position, false);
        }
    };

    /**
     * Always returns false after launching.
     */
    public static boolean startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BioMainActivity.class));
        return false;
    }

    /**
     * Starts at -1, outside the page range 0..3, so the first onPageSelected always counts as a
     * change; MSG_UPDATE_TITLE also reads this field.
     */
    private int position = -1;
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the page already shown skips activation and the title refresh; the field
            // is updated either way.
            if (position != BioMainActivity.this.position) {
                mSectionsPagerAdapter.activate(position);
                updateTitle(position);
            }
            BioMainActivity.this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public Handler getHandler() {
        // Built once and reused; tied to the main looper, so handleMessage runs on the UI thread
        // whichever thread sends the message.
        if (mHandler != null)
            return mHandler;

        mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case StaticConst.MSG_UPDATE_TITLE: // update title
                        updateTitle(position);
                        break;
                    case StaticConst.MSG_UPDATE_HOMEUP: // enable or disable the back button
                        ActionBar actionbar = getSupportActionBar();
                        if (actionbar != null)
                            actionbar.setDisplayHomeAsUpEnabled(msg.arg1 == 1);
                        break;
                }

            }
        };
        return mHandler;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is consumed only when onMyBackPressed handles it; otherwise the superclass handles
        // the item.
        if (id == android.R.id.home && onMyBackPressed()) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the press was consumed, checking in order: fragments, the bottom sheet,
     * then the quit confirmation.
     */
    private boolean onMyBackPressed() {
        boolean toUpdate = false;
        // The loop does not stop at the first fragment that handles the press, so every registered
        // fragment sees it and several may act on the same press.
        for (IFragment fragment : fragments.values()) {
            if (fragment.onBackPressed()) {
                toUpdate = true;
            }
        }

        if (toUpdate){
            return true;
        }
        if (bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
            return true;
        }
        if (!toBeQuit) {
            Toast.makeText(this, R.string.msg_quit_confirm, Toast.LENGTH_SHORT).show();
            toBeQuit = true;
            // Example: a press at 0 s shows the toast; a press at 1.5 s finds toBeQuit true,
            // returns false and onBackPressed lets the activity finish; a press at 2.5 s instead
            // finds the flag reset and shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toBeQuit = false;
                }
            }, 2000);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!onMyBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the inherited flag already holds false while the base
        // class's onCreate runs.
        showHomeUp = false;
        super.onCreate(savedInstanceState);

        toBeQuit = false;
        bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);

        viewPager = (SViewPager) findViewById(R.id.view_container);
        // With scrolling turned off, the indicator listener is the route this class uses to change
        // pages.
        viewPager.setCanScroll(false);
        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(mSectionsPagerAdapter);
        viewPager.addOnPageChangeListener(onPageChangeListener);


        LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        indicator = new IndicatorView(this, toolbarContainer, onItemSelectedListener);
        // The two arrays are parallel and their indices follow the adapter's pages: grid, task,
        // data and profile.
        final int titles[] = {R.string.bio_btn_grid, R.string.bio_btn_line, R.string.bio_btn_data, R.string.bio_btn_account};
        final int icons[] = {R.drawable.maintab_3_selector, R.drawable.maintab_1_selector, R.drawable.maintab_2_selector, R.drawable.maintab_4_selector};
        indicator.init(titles, icons, null, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(getClass().getSimpleName(), "onResume", getActivityId());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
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
     * The lookup is posted to the current thread's looper, so it runs after the current callback
     * returns rather than inside it.
     */
    private void updateTitle(final int position) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CharSequence title = mSectionsPagerAdapter.getPageTitle(position);
                setTitle(title);
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bio_main;
    }


    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the primary
     * sections of the activity.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept so getFragment can look up already-added page fragments by tag.
         */
        private FragmentManager fragmentManager;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment ret = null;
            switch (position) {
                case 0:
                    // Page 0 is one of two grid fragments chosen by GlobalConf.isIozs(); any
                    // position outside 0..3 returns null.
                    ret = GlobalConf.isIozs() ? IozsGridFragment.newInstance(position) : BiodGridFragment.newInstance(position);
                    break;
                case 1:
                    ret = BioTaskFragment.newInstance(position);
                    break;
                case 2:
                    ret = BioDataFragment.newInstance(position);
                    break;
                case 3:
                    ret = BioProfileFragment.newInstance(position);
                    break;
                default:
                    break;
            }

            return ret;
        }

        /**
         * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds; with the default
         * getItemId returning the position, page 2 in a pager of id V gets "android:switcher:V:2".
         */
        private String makeFragmentName(int viewId, long index) {
            return "android:switcher:" + viewId + ":" + index;
        }

        private IFragment getFragment(int position) {
            long itemId = getItemId(position);
            String tag = makeFragmentName(viewPager.getId(), itemId);
            // Null when that page's fragment has not been added yet; the cast assumes every page
            // fragment implements IFragment.
            return (IFragment) fragmentManager.findFragmentByTag(tag);
        }

        /**
         * Does nothing for a page whose fragment does not exist yet.
         */
        public void activate(int position) {
            IFragment fragment = getFragment(position);
            if (fragment != null) {
                fragment.onActivated();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A live fragment supplies its own title; otherwise a string resource is chosen by
            // position.
            IFragment fragment = getFragment(position);
            if (fragment != null) {
                return fragment.getTitle();
            }
            String title = null;
            int id = -1;
            switch (position) {
                case 0:
                    id = (GlobalConf.isIozs() ? R.string.title_fragment_iozs_grid : R.string.title_fragment_biod_grid);
                    break;
                case 1:
                    id = R.string.title_fragment_task;
                    break;
                case 2:
                    id = R.string.title_fragment_data;
                    break;
                case 3:
                    id = R.string.title_fragment_profile;
                    break;
            }
            // id stays -1 for positions outside 0..3, so the title returned is null.
            if (id != -1)
                title = getString(id);

            return title;
        }

        @Override
        public int getCount() {
            // Four pages, matching the cases in getItem and getPageTitle and the four indicator
            // entries.
            return 4;
        }
    }
}
