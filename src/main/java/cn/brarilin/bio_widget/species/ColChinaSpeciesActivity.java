/*
 * Lets the user pick a species from the species database, filtered by a kingdom saved in settings
 * and by the search text, and returns the pick to the caller. onCreate opens the database, loads
 * the kingdoms, wires the list adapter and search view, then posts the initial query so that
 * setting it drives the first doSearch. doSearch looks results up in DataCaches under a
 * kingdom-plus-query key and stores them in mSpeciesRecords, which ListAdapter reads for its count
 * and rows. Tapping a row's container calls doConfirm, which returns the caller's control_id and
 * extra with the species names and finishes. The kingdom menu item opens a dialog that saves a new
 * kingdom and reruns the current search.
 */
package cn.brarilin.bio_widget.species;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.SpeciesDatabase;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColChinaSpeciesActivity extends BaseActivity {
    /**
     * Menu item ids are offsets from this base, and onOptionsItemSelected switches on the derived
     * constants.
     */
    private static final int MENU_BTN_BASE = 100;

    private static final int MENU_BTN_COPYWRITE = MENU_BTN_BASE + 1;
    private static final int MENU_BTN_KINGDOMS = MENU_BTN_BASE + 2;

    /**
     * Comes from the launching intent and is echoed back in the result; when empty, the title is
     * switched to the standalone species list title.
     */
    String control_id;
    private ListView mListView;
    private ListAdapter mSimpleAdapter;

    private SearchView mSearchView;
    List<SpeciesDatabase.Kingdom> kingdom_arr = new ArrayList<>();
    private SpeciesDatabase mSpeciesDatabase;
    /**
     * Opaque value from the launching intent, returned unchanged in the result intent.
     */
    String extra;

    /**
     * Set true for the whole of doSearch so that a nested call made while a search is running
     * returns at once.
     */
    boolean bBusy = false;

    /**
     * Shared result holder: doSearch writes it, ListAdapter reads it directly without copying.
     */
    private SpeciesRecords mSpeciesRecords = new SpeciesRecords();

    /**
     * The picked species comes back to the fragment's onActivityResult under request code req,
     * with control_id and extra returned as passed.
     */
    public static void startActivityForResult(Fragment fragment, int req, String control_id, String extra, String query) {
        Intent intent = new Intent(fragment.getContext(), ColChinaSpeciesActivity.class);
        intent.putExtra("control_id", control_id);
        intent.putExtra("query", query);
        intent.putExtra("extra", extra);
        fragment.startActivityForResult(intent, req);
    }

    /**
     * Despite its name this starts the screen without a request code or extras, so control_id,
     * extra and query are all null in onCreate.
     */
    public static void startActivityForResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getContext(), ColChinaSpeciesActivity.class);
        fragment.startActivity(intent);
    }

    /**
     * Same as the fragment overload, but the result is delivered to the activity's
     * onActivityResult.
     */
    public static void startActivityForResult(Activity activity, int req, String control_id, String extra, String query) {
        Intent intent = new Intent(activity, ColChinaSpeciesActivity.class);
        intent.putExtra("control_id", control_id);
        intent.putExtra("query", query);
        intent.putExtra("extra", extra);
        activity.startActivityForResult(intent, req);
    }

    /**
     * Builds a spinner over kingdom_arr, preselects the saved kingdom, and on confirm saves the
     * chosen kingdom, updates the subtitle and reruns the search.
     */
    public void doShowDialog() {
        final View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_species_kingdom_template, null);
        final Spinner spinner_kingdom = (Spinner) view.findViewById(R.id.spinner_kingdom);

        ArrayAdapter<SpeciesDatabase.Kingdom> mArrayAdapter = new ArrayAdapter<SpeciesDatabase.Kingdom>(this, android.R.layout.simple_spinner_dropdown_item, this.kingdom_arr);
        spinner_kingdom.setAdapter(mArrayAdapter);

        mArrayAdapter.notifyDataSetChanged();

        String kingdom_id = this.getSetting("kingdom_id", "");

        // The saved id is matched case-insensitively against kingdom_e; with no saved id or no
        // match the spinner keeps its default first entry.
        if (!TextUtils.isEmpty(kingdom_id)) {
            for(int i = 0; i < this.kingdom_arr.size(); i ++){
                if(kingdom_id.equalsIgnoreCase(this.kingdom_arr.get(i).kingdom_e)){
                    spinner_kingdom.setSelection(i);
                    break;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int cur_position = spinner_kingdom.getSelectedItemPosition();
                // The range check covers a spinner with no selection, such as an empty kingdom
                // list, where the position is not a valid index.
                if (cur_position >= 0 && cur_position < ColChinaSpeciesActivity.this.kingdom_arr.size()) {
                    SpeciesDatabase.Kingdom selected_kingdom = ColChinaSpeciesActivity.this.kingdom_arr.get(cur_position);

                    ColChinaSpeciesActivity.this.toolbar.setSubtitle(selected_kingdom.kingdom_c);
                    ColChinaSpeciesActivity.this.setSetting("kingdom_id", selected_kingdom.kingdom_e);
                    // Rerunning with the current text refreshes the list for the new kingdom; the
                    // cache key includes the kingdom, so results from the old kingdom are not
                    // reused.
                    ColChinaSpeciesActivity.this.doSearch(mSearchView.getQuery().toString());
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_colchina_species;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(this.getClass().getSimpleName(), "onCreate", getActivityId());

        Intent intent = this.getIntent();

        // If the database cannot be opened, mSpeciesDatabase stays null, the kingdom setup is
        // skipped (the kingdom list stays empty) and doSearch returns early, leaving the list
        // empty.
        try {
            this.mSpeciesDatabase = DatabaseFactory.getSpeciesData(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.mSpeciesDatabase != null) {
            this.kingdom_arr = this.mSpeciesDatabase.findKingdoms();

            // Restores the subtitle from the saved kingdom so it matches the filter doSearch will
            // apply.
            String kingdom_id = this.getSetting("kingdom_id", "");

            if (!TextUtils.isEmpty(kingdom_id)) {
                for(int i = 0; i < kingdom_arr.size(); i ++){
                    SpeciesDatabase.Kingdom kingdom = kingdom_arr.get(i);
                    if(kingdom_id.equalsIgnoreCase(kingdom.kingdom_e)){
                        toolbar.setSubtitle(kingdom.kingdom_c);
                        break;
                    }
                }
            }
        }

        this.bBusy = false;

        this.mListView = findViewById(R.id.listView);

        this.mSimpleAdapter = new ColChinaSpeciesActivity.ListAdapter();
        this.mListView.setAdapter(this.mSimpleAdapter);

        // This is the same instance as mSimpleAdapter, read back from the list view.
        final ColChinaSpeciesActivity.ListAdapter adapter = (ColChinaSpeciesActivity.ListAdapter)this.mListView.getAdapter();
        adapter.setOnItemEventsListener(new ColChinaSpeciesActivity.OnItemEventsListener() {
            @Override
            public void onEditClick(View view, int position) {
            }

            // Only this callback acts; the adapter fires it when a row's container is tapped, and
            // getItem returns null for a position past the current results.
            @Override
            public void onImagesClick(View view, int position) {
                SpeciesDatabase.Species info = adapter.getItem(position);
                if (info == null) return;
                ColChinaSpeciesActivity.this.doConfirm(info);
            }

            @Override
            public void onDeleteClick(View view, int position) {
            }
        });

        mSearchView = findViewById(R.id.searchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                doSearch(s);
                return false;
            }
        });

        this.control_id = intent.getStringExtra("control_id");
        this.extra = intent.getStringExtra("extra");
        if(TextUtils.isEmpty(this.control_id)){
            this.setTitle(R.string.bio_list_species_2018);
        }

        final String query = intent.getStringExtra("query");
        // Defers setting the caller's query to a later main-thread message after onCreate;
        // changing the search text fires onQueryTextChange, which runs the first doSearch, and
        // false means the query is not submitted.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ColChinaSpeciesActivity.this.mSearchView.setQuery(query, false);
            }
        });
    }

    /**
     * Returns the caller's control_id and extra together with the species' species_c and
     * species_e, then closes the screen.
     */
    private void doConfirm(SpeciesDatabase.Species species) {
        Intent intent = new Intent();
        intent.putExtra("control_id", this.control_id);

        intent.putExtra("extra", this.extra);
        intent.putExtra("species_c", species.species_c);
        intent.putExtra("species_e", species.species_e);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Skips when already searching or with no database; otherwise resolves the list through the
     * cache and tells the adapter to redraw.
     */
    private void doSearch(String s) {
        if (this.bBusy || this.mSpeciesDatabase == null) return;

        this.bBusy = true;
        String kingdom_id = this.getSetting("kingdom_id", "");
        List<SpeciesDatabase.Species> species = null;

        // An empty query means all species of the kingdom: the key is the kingdom id plus a fixed
        // suffix, and findByName is still called with the empty text.
        if (TextUtils.isEmpty(s)) {
            this.mSpeciesRecords.reset();
            String cache_id = kingdom_id + ":__**__all__**__";
            species = DataCaches.getFilterSpecies(cache_id);
            if (species == null) {
                Log.d(this.getClass().getSimpleName(), String.format(Locale.getDefault(), "Loading species"));
                species = this.mSpeciesDatabase.findByName(kingdom_id, s);
                DataCaches.setFilterSpecies(cache_id, species);
            }
        } else {
            // A query key is kingdom id, colon, text; for kingdom K and text pan the key is K:pan,
            // so each kingdom and query pair is cached separately.
            String cache_id = kingdom_id + ":" + s;
            species = DataCaches.getFilterSpecies(cache_id);
            // On a cache miss the database is queried and the result stored, so repeating the same
            // text in the same kingdom skips the database.
            if (species == null) {
                Log.d(this.getClass().getSimpleName(),
                        String.format(Locale.getDefault(), "Loading species, query: %s", s));
                species = this.mSpeciesDatabase.findByName(kingdom_id, s);
                DataCaches.setFilterSpecies(cache_id, species);
            }
        }

        // A null list is allowed here; SpeciesRecords then reports a total of 0 and the list shows
        // nothing.
        this.mSpeciesRecords.assign(species);

        this.mSimpleAdapter.notifyDataSetChanged();

        this.bBusy = false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The kingdom item is always shown in the action bar, while the about item goes to the
        // overflow menu, ordered after it.
        menu.add(0, MENU_BTN_KINGDOMS, 0, R.string.btn_kingdom)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_BTN_COPYWRITE, 1, R.string.btn_about_us);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BTN_KINGDOMS:
                doShowDialog();
                break;

            case MENU_BTN_COPYWRITE:
                Toast.makeText(this, R.string.info_about_us, Toast.LENGTH_SHORT).show();
                break;

            // Finishing without setResult sends the caller RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public class ListAdapter extends BaseAdapter {
        private ColChinaSpeciesActivity.OnItemEventsListener mOnItemEventsListener;

        @Override
        public int getCount() {
            return mSpeciesRecords.total();
        }

        @Override
        public SpeciesDatabase.Species getItem(int position) {
            // Positions past the end give null, and both fillValues and the click callback check
            // for it.
            if (position >= mSpeciesRecords.total()) {
                return null;
            }

            return mSpeciesRecords.mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; only new ones are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(ColChinaSpeciesActivity.this).inflate(R.layout.listitem_species, null);
            }

            fillValues(position, convertView);
            return convertView;
        }

        /**
         * The title joins the non-empty family, genus and species Chinese names with the msg_sep1
         * string; with an empty genus only family and species are joined, and the remarks line
         * shows species_e.
         */
        private void fillValues(final int position, final View convertView) {
            SpeciesDatabase.Species info = getItem(position);
            if (info == null) return;

            // Tags the row with its species so the bound record can be read back from the view.
            convertView.setTag(info);

            TextView txt_title = (TextView) convertView.findViewById(R.id.sp_txt_title);
            TextView txt_remarks = (TextView) convertView.findViewById(R.id.sp_txt_remarks);

            List<String> node_names = new ArrayList<>();
            if (!TextUtils.isEmpty(info.family_c)) {
                node_names.add(info.family_c);
            }
            if (!TextUtils.isEmpty(info.genus_c)) {
                node_names.add(info.genus_c);
            }
            if (!TextUtils.isEmpty(info.species_c)) {
                node_names.add(info.species_c);
            }

            String taxon = Utils.join(node_names,
                    ColChinaSpeciesActivity.this.getString(R.string.msg_sep1));
            txt_title.setText(taxon);
            txt_remarks.setText(info.species_e);

            LinearLayout ds_container = convertView.findViewById(R.id.ds_container);
            // A new listener is set on every bind so a recycled row reports its current position,
            // not the one it was first built for.
            ds_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemEventsListener != null)
                        mOnItemEventsListener.onImagesClick(convertView, position);
                }
            });
        }

        public void setOnItemEventsListener(ColChinaSpeciesActivity.OnItemEventsListener listener) {
            this.mOnItemEventsListener = listener;
        }
    }

    /**
     * Row event callbacks; the adapter only ever fires onImagesClick.
     */
    public interface OnItemEventsListener {
        void onEditClick(View view, int position);

        void onDeleteClick(View view, int position);

        void onImagesClick(View view, int position);
    }

    /**
     * Holds the current search result; a null list stands for no results.
     */
    class SpeciesRecords {
        public List<SpeciesDatabase.Species> mItems;

        public void reset() {
            mItems = null;
        }

        public void assign(List<SpeciesDatabase.Species> items) {
            mItems = items;
        }

        int total() {
            if (mItems == null) {
                return 0;
            }

            return mItems.size();
        }
    }
}
