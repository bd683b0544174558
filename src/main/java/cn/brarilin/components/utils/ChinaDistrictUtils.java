/*
 * Fills linked province, city and county spinners from the district database and reads the chosen
 * entries back. Each spinner's adapter wraps a title list kept in step with a list of AliasData
 * records, so spinner position i names record i. Lists are refilled in place and adapters
 * notified, and selection listeners cascade a change downward. The three-spinner init lets the
 * first selection of a freshly filled province list load the lower levels. The six-argument init
 * fills every level itself and restores given positions. showDialog wraps the three-spinner form
 * in an alert dialog.
 */
package cn.brarilin.components.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.DistrictDatabase;
import cn.brarilin.fielddata.R;

import java.io.IOException;
import java.util.ArrayList;

public class ChinaDistrictUtils {

    /**
     * Stays null if loading fails in the constructor. Both init methods then only store the
     * spinners and return.
     */
    private DistrictDatabase districtDatabase;
    private Spinner spinner_prov, spinner_city, spinner_cout;
    /**
     * Records from the last load at each level, parallel to prov_arr, city_arr and cout_arr.
     * getSelection indexes them by spinner position.
     */
    private ArrayList<DistrictDatabase.AliasData> prov, city, cout;
    private ArrayList<String> prov_arr = new ArrayList<>();
    private ArrayList<String> city_arr = new ArrayList<>();
    private ArrayList<String> cout_arr = new ArrayList<>();
    /**
     * Each adapter is built over its title list, so clearing and refilling that list followed by
     * notifyDataSetChanged redraws the spinner.
     */
    private ArrayAdapter<String> provAdapter, cityAdapter, coutAdapter;

    private Context context;

    public ChinaDistrictUtils(Context context) {
        this.context = context;
        try {
            districtDatabase = DatabaseFactory.getDistdata(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers reach this only after checking that spinner_prov is non-null; the lower spinners are
     * optional.
     */
    private void reset_events() {
        spinner_prov.setOnItemSelectedListener(null);
        if (spinner_city != null)
            spinner_city.setOnItemSelectedListener(null);
        if (spinner_cout != null)
            spinner_cout.setOnItemSelectedListener(null);
    }

    /**
     * Attaches the listeners after the selections that init posts, so that the first selection
     * event of a refilled list (position 0, from its layout) does not reload the lists below it.
     */
    private void post_init_events() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init_events();
            }
        }, 1);
    }

    /**
     * Needs at least the province and city spinners, otherwise no listener is attached. With two
     * spinners only the city list follows the province. With three, a province change also reloads
     * counties.
     */
    private void init_events() {
        if (spinner_prov == null || spinner_city == null) {
            return;
        }
        if (spinner_cout == null) {
            spinner_prov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (districtDatabase == null) return;
                    city = districtDatabase.load_city(prov.get(position).code);
                    city_arr.clear();
                    for (DistrictDatabase.AliasData data : city) {
                        city_arr.add(data.title);
                    }
                    cityAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            // Reloads the cities and, since the city spinner resets to its first entry, the
            // counties of the first city.
            spinner_prov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (districtDatabase == null)
                        return;
                    city = districtDatabase.load_city(prov.get(position).code);
                    city_arr.clear();
                    for (DistrictDatabase.AliasData data : city) {
                        city_arr.add(data.title);
                    }
                    cityAdapter.notifyDataSetChanged();
                    // A province with no cities empties the county list, because city.get(0) would
                    // not exist.
                    if (city_arr.size() == 0) {
                        cout_arr.clear();
                        coutAdapter.notifyDataSetChanged();
                    } else {
                        cout = districtDatabase.load_cout(city.get(0).code);
                        cout_arr.clear();
                        for (DistrictDatabase.AliasData data : cout) {
                            cout_arr.add(data.title);
                        }
                        coutAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // A city change reloads only the counties for the city at that position.
            spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (districtDatabase == null)
                        return;
                    cout = districtDatabase.load_cout(city.get(position).code);
                    cout_arr.clear();
                    for (DistrictDatabase.AliasData data : cout) {
                        cout_arr.add(data.title);
                    }
                    coutAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Positions default to -1 for absent spinners, and Spinner also reports -1 when nothing is
     * selected. A missing level is returned as null.
     */
    public CountyData getSelection() {
        int ip = -1, ic = -1, io = -1;
        if (spinner_prov != null)
            ip = spinner_prov.getSelectedItemPosition();
        if (spinner_city != null)
            ic = spinner_city.getSelectedItemPosition();
        if (spinner_cout != null)
            io = spinner_cout.getSelectedItemPosition();
        CountyData data = new CountyData(
                ip >= 0 ? prov.get(ip) : null,
                ic >= 0 ? city.get(ic) : null,
                io >= 0 ? cout.get(io) : null
        );
        // Writes the position into the same AliasData object held in the loaded list, so that
        // record keeps it after this call.
        if (ip >= 0) data.prov.index = ip;
        if (ic >= 0) data.city.index = ic;
        if (io >= 0) data.cout.index = io;
        return data;
    }

    /**
     * Adapters are attached and listeners set before the province list is filled. When the spinner
     * then selects position 0, the province listener fills the cities and counties.
     */
    public void init(Spinner spinner_prov, Spinner spinner_city, Spinner spinner_cout) {

        this.spinner_prov = spinner_prov;
        this.spinner_city = spinner_city;
        this.spinner_cout = spinner_cout;

        if (districtDatabase == null)
            return;

        if (this.spinner_prov == null)
            return;

        provAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, prov_arr);
        spinner_prov.setAdapter(provAdapter);

        if (this.spinner_city != null) {
            cityAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, city_arr);
            spinner_city.setAdapter(cityAdapter);
        }

        if (this.spinner_cout != null) {
            coutAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, cout_arr);
            spinner_cout.setAdapter(coutAdapter);
        }

        init_events();

        // Filling the provinces last is what starts the cascade; init_events above must already
        // have run.
        prov = districtDatabase.load_prov();
        prov_arr.clear();
        for (DistrictDatabase.AliasData data : prov)
            prov_arr.add(data.title);
        provAdapter.notifyDataSetChanged();
    }

    public void init(Spinner spinner_prov, Spinner spinner_city, Spinner spinner_cout, int selection_prov, int selection_city, int selection_cout) {

        this.spinner_prov = spinner_prov;
        this.spinner_city = spinner_city;
        this.spinner_cout = spinner_cout;

        if (districtDatabase == null)
            return;

        if (this.spinner_prov == null)
            return;

        // Detaches listeners while the lists are refilled by hand, so that a firing cascade does
        // not overwrite the restored city and county lists. Listeners are reattached on every exit
        // path, after the posted selections.
        reset_events();

        // Adapters are built only once, so a repeated call reuses the existing ones.
        if (provAdapter == null) {
            provAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, prov_arr);
            spinner_prov.setAdapter(provAdapter);
        }

        prov = districtDatabase.load_prov();
        prov_arr.clear();
        for (DistrictDatabase.AliasData data : prov)
            prov_arr.add(data.title);
        provAdapter.notifyDataSetChanged();
        // Clamps the requested position into range. For example, 40 with 34 provinces becomes 33
        // and -2 becomes 0. With an empty list the clamp yields -1, which prov.get below does not
        // accept.
        if (selection_prov < 0)
            selection_prov = 0;
        if (selection_prov >= prov_arr.size())
            selection_prov = prov_arr.size() - 1;
        final int finalSelection_prov = selection_prov;
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the UI thread. The selection is applied once the spinner has taken the
        // refilled list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner_prov.setSelection(finalSelection_prov);
            }
        }, 1);

        if (this.spinner_city == null) {
            post_init_events();
            return;
        }

        if (cityAdapter == null) {
            cityAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, city_arr);
            spinner_city.setAdapter(cityAdapter);
        }

        // Cities are loaded for the clamped province directly, not through a listener, because
        // listeners are detached at this point.
        city = districtDatabase.load_city(prov.get(selection_prov).code);
        city_arr.clear();
        for (DistrictDatabase.AliasData data : city)
            city_arr.add(data.title);
        cityAdapter.notifyDataSetChanged();

        if (selection_city < 0)
            selection_city = 0;
        if (selection_city >= city_arr.size())
            selection_city = city_arr.size() - 1;
        final int finalSelection_city = selection_city;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner_city.setSelection(finalSelection_city);
            }
        }, 1);

        if (this.spinner_cout == null) {
            post_init_events();
            return;
        }

        if (coutAdapter == null) {
            coutAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, cout_arr);
            spinner_cout.setAdapter(coutAdapter);
        }

        // Counties come from the clamped city in the list just loaded, with the same clamping that
        // follows.
        cout = districtDatabase.load_cout(city.get(selection_city).code);
        cout_arr.clear();
        for (DistrictDatabase.AliasData data : cout)
            cout_arr.add(data.title);
        coutAdapter.notifyDataSetChanged();

        if (selection_cout < 0)
            selection_cout = 0;
        if (selection_cout >= cout_arr.size())
            selection_cout = cout_arr.size() - 1;
        final int finalSelection_cout = selection_cout;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spinner_cout.setSelection(finalSelection_cout);
            }
        }, 1);

        // Posted after the three selections with the same delay, so the listeners are attached
        // once those have run.
        post_init_events();
    }

    public interface OnDialogCallback {
        public void call(CountyData data);
    }

    /**
     * Uses the three-spinner init, so the dialog opens on the first province and its first city
     * and county. The confirm button reads getSelection, and a null callback is allowed.
     */
    public void showDialog(OnDialogCallback callback) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_china_district_template, null);
        init((Spinner) contentView.findViewById(R.id.spinner_prov), (Spinner) contentView.findViewById(R.id.spinner_city), (Spinner) contentView.findViewById(R.id.spinner_cout));
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(contentView);
        dialog.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CountyData countyData = getSelection();
                if (callback != null)
                    callback.call(countyData);
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Any level may be null when built from getSelection.
     */
    public static class CountyData {
        public DistrictDatabase.AliasData prov, city, cout;

        public CountyData(DistrictDatabase.AliasData prov, DistrictDatabase.AliasData city, DistrictDatabase.AliasData cout) {
            this.prov = prov;
            this.city = city;
            this.cout = cout;
        }

        /**
         * Always builds all three records, even from null codes or titles.
         */
        public CountyData(String prov_code, String prov_title, String city_code, String city_title, String cout_code, String cout_title) {
            this.prov = new DistrictDatabase.AliasData(prov_code, prov_title);
            this.city = new DistrictDatabase.AliasData(city_code, city_title);
            this.cout = new DistrictDatabase.AliasData(cout_code, cout_title);
        }

        /**
         * Joins the titles without a separator, so "A", "B" and "C" give "ABC", and a null level
         * is skipped.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (prov != null)
                builder.append(prov.title);
            if (city != null)
                builder.append(city.title);
            if (cout != null)
                builder.append(cout.title);
            return builder.toString();
        }
    }
}
