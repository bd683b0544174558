/*
 * Presents a hierarchy parsed from the row's option values as up to five chained spinners.
 * Choosing an item in one level fills and shows the next level with that item's children, and
 * hides all deeper levels when there is nothing below. Position 0 of every spinner is a
 * placeholder meaning no selection, so spinner positions double as the stored index. render must
 * run first to bind the spinners and listeners. setValue or setDefaultValue then queue saved names
 * in valuesQueue, and updateSpinner consumes one name per level as each level appears, so
 * restoring walks down the chain; serialize and getValue read back the visible levels.
 */
package cn.brarilin.components.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.CTreeBuider;
import cn.brarilin.components.beans.CTreeBuider.CTreeItem;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.rows.RowSelect;
import cn.brarilin.components.utils.DataFormatter;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

//val1|val2|val3|val4
public class RowCascadeSelect extends BaseControl {
    Spinner                                    row_spinner1;
    Spinner                                    row_spinner2;
    Spinner                                    row_spinner3;
    Spinner                                    row_spinner4;
    Spinner                                    row_spinner5;
    /**
     * Saved names still waiting to be applied, the first entry belonging to the topmost level not
     * yet restored; filled by setValue or setDefaultValue and drained one entry at a time by
     * pickup.
     */
    ArrayList<String>                          valuesQueue    = new ArrayList<>();
    CTreeBuider                                cTreeBuider    = new CTreeBuider();
    /**
     * Shared placeholder that every adapter returns at position 0; its name and code are set in
     * render.
     */
    CTreeItem                                  treeItem0      = new CTreeBuider.CTreeItem();
    /**
     * Top-level items parsed from the row's values; deeper levels come from each chosen item's
     * children.
     */
    private ArrayList<CTreeBuider.CTreeItem>   cTreeItems;
    /**
     * One adapter per spinner; levels 2 to 5 receive their items from the listener of the level
     * above.
     */
    private CTreeItemsAdapter                  arrayAdapter1  = new CTreeItemsAdapter();
    private CTreeItemsAdapter                  arrayAdapter2  = new CTreeItemsAdapter();
    private CTreeItemsAdapter                  arrayAdapter3  = new CTreeItemsAdapter();
    private CTreeItemsAdapter                  arrayAdapter4  = new CTreeItemsAdapter();
    private CTreeItemsAdapter                  arrayAdapter5  = new CTreeItemsAdapter();

    /**
     * This control declares no separate output fields, so the list is always empty.
     */
    public static List<RowControlManager.FieldDefn> getFieldsDefn(Context context, Row row) {
        return new ArrayList<>();
    }

    private RowSelect getRowSelect() {
        return (RowSelect)this.row;
    }
    /**
     * Appends one entry per visible spinner, top to bottom, to each of the three collections so
     * they stay aligned by level. The index is the spinner position, which the adapter also
     * returns as the item id, so 0 means the placeholder and stores an empty name. Example: A
     * chosen at position 2, B at position 1 and the third level left on the placeholder give index
     * [2,1,0] and value [A,B,""]. Hidden levels add nothing, so the arrays can be shorter than
     * five.
     */
    private void collectValues(JSONArray values, JSONArray indexes, ArrayList<String> displayValuesQueue) {
        if(row_spinner1.getVisibility() == View.VISIBLE){
            long    code_of_item1 = row_spinner1.getSelectedItemId();
            indexes.put(code_of_item1);
            if( code_of_item1 > 0 ){
                String item1  = ((CTreeItem)row_spinner1.getSelectedItem()).name;
                values.put(item1);
                displayValuesQueue.add(item1);
            }else{
                values.put("");
                displayValuesQueue.add("");
            }
        }
        if(row_spinner2.getVisibility() == View.VISIBLE){
            long    code_of_item2 = row_spinner2.getSelectedItemId();
            indexes.put(code_of_item2);
            if( code_of_item2 > 0 ){
                String item2 =  ((CTreeItem)row_spinner2.getSelectedItem()).name;
                values.put(item2);
                displayValuesQueue.add(item2);
            }else{
                values.put("");
                displayValuesQueue.add("");
            }
        }
        if(row_spinner3.getVisibility() == View.VISIBLE){
            long    code_of_item3 = row_spinner3.getSelectedItemId();
            indexes.put(code_of_item3);
            if( code_of_item3 > 0 ){
                String item3  =  ((CTreeItem)row_spinner3.getSelectedItem()).name;
                values.put(item3);
                displayValuesQueue.add(item3);
            }else{
                values.put("");
                displayValuesQueue.add("");
            }
        }
        if(row_spinner4.getVisibility() == View.VISIBLE){
            long    code_of_item4 = row_spinner4.getSelectedItemId();
            indexes.put(code_of_item4);
            if( code_of_item4 > 0 ){
                String item4  =  ((CTreeItem)row_spinner4.getSelectedItem()).name;
                values.put(item4);
                displayValuesQueue.add(item4);
            }else{
                values.put("");
                displayValuesQueue.add("");
            }
        }
        if(row_spinner5.getVisibility() == View.VISIBLE){
            long    code_of_item5 = row_spinner5.getSelectedItemId();
            indexes.put(code_of_item5);
            if( code_of_item5 > 0 ){
                String item5  =  ((CTreeItem)row_spinner5.getSelectedItem()).name;
                values.put(item5);
                displayValuesQueue.add(item5);
            }else{
                values.put("");
                displayValuesQueue.add("");
            }
        }
    }
    /**
     * Hides the spinner at the given level and every deeper one, e.g. level 3 hides spinners 3, 4
     * and 5. The work is posted to mHandler, the same handler the show runnables use, so hide and
     * show requests run in the order they were posted.
     */
    private void hiddenSpinner(final int level){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( level <= 1){
                    row_spinner1.setVisibility(View.GONE);
                }
                if( level <= 2){
                    row_spinner2.setVisibility(View.GONE);
                }
                if( level <= 3){
                    row_spinner3.setVisibility(View.GONE);
                }
                if( level <= 4){
                    row_spinner4.setVisibility(View.GONE);
                }
                if( level <= 5){
                    row_spinner5.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 按可见的各级下拉框收集所选名称（value）和所选位置（index），位置0表示未选择
     */
    @Override
    public JSONObject serialize(){
        JSONObject obj = new JSONObject();
        JSONArray values = new JSONArray();
        JSONArray indexes = new JSONArray();
        ArrayList<String> displayValuesQueue = new ArrayList<>();
        try{
            collectValues(values, indexes, displayValuesQueue);
            obj.put("value", values);
            obj.put("index", indexes);
        }catch (Exception e){
            // Errors are only printed, so the returned object may lack one or both keys.
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * 获取用户所选的各类值
     * 取各级spinner的值作为标准；必填时任一级未选择则提示并返回null
     */
    @Override
    public JSONObject getValue(IActivatePager pager) {
        JSONArray indexes = new JSONArray();
        JSONArray values = new JSONArray();
        ArrayList<String> displayValuesQueue = new ArrayList<>();
        JSONObject obj = new JSONObject();
        try {
            collectValues(values, indexes, displayValuesQueue);
            // A visible level left on the placeholder fails the required check, and so does having
            // no visible level at all. Example: index [2,0] fails and index [2,1] passes.
            if (this.row.isRequired()) {
                boolean bRequiredEmpty = false;
                for (int i = 0; i < indexes.length(); i++) {
                    long idx = indexes.getLong(i);
                    if (idx == 0) {
                        bRequiredEmpty = true;
                        break;
                    }
                }
                if (indexes.length() == 0 || bRequiredEmpty) {
                    // Brings the page holding this row to the front before warning; returning null
                    // tells the caller the value was rejected.
                    pager.activatePage(this.position);
                    this.showRequiredMessage();
                    return null;
                }
            }
            obj.put("value", values);
            obj.put("index", indexes);
            // Remembers the names as one pipe-joined string, which setDefaultValue reads back
            // through getLastValue when the row has no value of its own; a trailing placeholder
            // leaves an empty last part, e.g. A|B|.
            this.setLastValue(Utils.join(displayValuesQueue, "|"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }


    /**
     * 根据cTreeBuider的分析结果,将cTreeBuider.cTreeItems中的各个字样绑定到视图
     * @param inflater
     * @param parentView
     */
    @Override
    public void render(LayoutInflater inflater, LinearLayout parentView) {
        super.render(inflater, parentView);
        // The placeholder gets a localized name, and its code -1 marks it as no real item.
        this.treeItem0.name = activity.getString(R.string.msg_no_selection);
        this.treeItem0.code = -1;
        RowSelect    row_select  = this.getRowSelect();

        // Parsing also sets cTreeBuider.cascade_level, which is checked below before any level is
        // shown.
        cTreeItems = cTreeBuider.parse(row_select.getValues());  //decode all into treeItems

        // All five spinners are bound to their adapters before the early return, so the fields are
        // non-null for collectValues and the adapter cast in updateSpinner works.
        row_spinner1 = (Spinner)this.rootView.findViewById(R.id.row_spinner1);
        row_spinner1.setAdapter(this.arrayAdapter1);

        row_spinner2 = (Spinner)this.rootView.findViewById(R.id.row_spinner2);
        row_spinner2.setAdapter(this.arrayAdapter2);

        row_spinner3 = (Spinner)this.rootView.findViewById(R.id.row_spinner3);
        row_spinner3.setAdapter(this.arrayAdapter3);

        row_spinner4 = (Spinner)this.rootView.findViewById(R.id.row_spinner4);
        row_spinner4.setAdapter(this.arrayAdapter4);

        row_spinner5 = (Spinner)this.rootView.findViewById(R.id.row_spinner5);
        row_spinner5.setAdapter(this.arrayAdapter5);

        // With no cascade levels parsed, no spinner is made visible here and no listener is
        // attached.
        if( this.cTreeBuider.cascade_level <= 0 ){
            return;
        }

        row_spinner1.setVisibility(View.VISIBLE);
        arrayAdapter1.setTreeItems(cTreeItems);
        arrayAdapter1.notifyDataSetChanged();
        // Every level's listener follows the same steps. On a real item that has children, it
        // shows the next spinner filled with those children. Otherwise it hides the next level and
        // everything below it.
        row_spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                final ArrayList<CTreeItem>   items = arrayAdapter1.getTreeItems();
                if( items == null ){
                    // No items are bound to this adapter, so this level and everything under it is
                    // hidden.
                    hiddenSpinner(1);
                    return;
                }
                int index = position - 1; //when choose no_selection(first = 0), see getView&getItem
                // The placeholder at position 0 gives index -1, so choosing it collapses all
                // deeper levels.
                if( index < 0 || index > items.size() - 1 ){
                    hiddenSpinner(2);
                    return;
                }
                final CTreeItem    cItem  = items.get(index);
                // A leaf item ends the chain here, so any deeper spinners left over from an
                // earlier choice are hidden.
                if( cItem.children.size() == 0 ){
                    hiddenSpinner(2);
                    return;
                }
                // The next level starts on its placeholder. updateSpinner then moves it to the
                // next queued name if one is waiting, which fires that level's listener and
                // continues the restore chain.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        row_spinner2.setVisibility(View.VISIBLE);
                        row_spinner2.setSelection(0);
                        arrayAdapter2.setTreeItems(cItem.children);
                        arrayAdapter2.notifyDataSetChanged();
                        updateSpinner(row_spinner2);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // With nothing selected, this level and all deeper ones are hidden.
                hiddenSpinner(1);
            }

        });
        // Second level: the same steps as the first, feeding spinner 3 from the chosen item's
        // children.
        row_spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                final ArrayList<CTreeItem>   items = arrayAdapter2.getTreeItems();
                if( items == null ){
                    hiddenSpinner(2);
                    return;
                }
                int index = position - 1; //when choose no_selection(first = 0), see getView&getItem
                if( index < 0 || index > items.size() - 1 ){
                    hiddenSpinner(3);
                    return;
                }
                final CTreeItem    cItem  = items.get(index);
                if( cItem.children.size() == 0 ){
                    hiddenSpinner(3);
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        row_spinner3.setVisibility(View.VISIBLE);
                        row_spinner3.setSelection(0);
                        arrayAdapter3.setTreeItems(cItem.children);
                        arrayAdapter3.notifyDataSetChanged();
                        updateSpinner(row_spinner3);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                hiddenSpinner(2);
            }

        });
        // Third level: the same steps, feeding spinner 4.
        row_spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                final ArrayList<CTreeItem>   items = arrayAdapter3.getTreeItems();
                if( items == null ){
                    hiddenSpinner(3);
                    return;
                }
                int index = position - 1; //when choose no_selection(first = 0), see getView&getItem
                if( index < 0 || index > items.size() - 1 ){
                    hiddenSpinner(4);
                    return;
                }
                final CTreeItem    cItem  = items.get(index);
                if( cItem.children.size() == 0 ){
                    hiddenSpinner(4);
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        row_spinner4.setVisibility(View.VISIBLE);
                        row_spinner4.setSelection(0);
                        arrayAdapter4.setTreeItems(cItem.children);
                        arrayAdapter4.notifyDataSetChanged();
                        updateSpinner(row_spinner4);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                hiddenSpinner(3);
            }

        });
        // Fourth level feeds spinner 5. Spinner 5 gets no listener, so the cascade never goes
        // beyond five levels.
        row_spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                final ArrayList<CTreeItem>   items = arrayAdapter4.getTreeItems();
                if( items == null ){
                    hiddenSpinner(4);
                    return;
                }
                int index = position - 1; //when choose no_selection(first = 0), see getView&getItem
                if( index < 0 || index > items.size() - 1 ){
                    hiddenSpinner(5);
                    return;
                }
                final CTreeItem    cItem  = items.get(index);
                if( cItem.children.size() == 0 ){
                    hiddenSpinner(5);
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        row_spinner5.setVisibility(View.VISIBLE);
                        row_spinner5.setSelection(0);
                        arrayAdapter5.setTreeItems(cItem.children);
                        arrayAdapter5.notifyDataSetChanged();
                        updateSpinner(row_spinner5);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                hiddenSpinner(4);
            }

        });

    }

    /**
     * Removes and returns the first queued name, or null when the queue is empty, so each call
     * serves the next deeper level.
     */
    private String pickup() {
        if( this.valuesQueue.size() == 0 )
            return null;
        return this.valuesQueue.remove(0);
    }
    /**
     * Restores one level. A hidden spinner is skipped without consuming a name, and an empty queue
     * leaves the selection where it is, which after a listener reset is the placeholder.
     */
    private void updateSpinner(Spinner spinner){
        if( spinner.getVisibility() == View.GONE ) return;
        int idx = 0;
        String   display_val  = this.pickup();
        if( !TextUtils.isEmpty(display_val) ){
            CTreeItemsAdapter   adapter = (CTreeItemsAdapter)spinner.getAdapter();
            ArrayList<CTreeItem>   items = adapter.getTreeItems();
            // idx counts 1-based to skip the placeholder. If no name matches, the placeholder is
            // selected and the deeper values are dropped with it.
            boolean found = false;
            // Example: with items [A,B,C] and queued name B, the loop stops at idx 2, which is B's
            // spinner position because position 0 is the placeholder.
            for( CTreeItem item : items){
                idx++;
                if( display_val.equals(item.name) ){
                    found = true;
                    break;
                }
            }
            if( !found ){
                idx = 0;
                this.valuesQueue.clear();
            }
            // When the position changes, this spinner's listener fires, shows and fills the level
            // below, and calls back here for that level.
            spinner.setSelection(idx);
        }
    }

    /**
     * Chooses the source for restoring: the row's own value, else the last value remembered by
     * getValue, else empty. Blank tokens are skipped, so a blank part does not stop later names
     * from being queued.
     */
    protected void setDefaultValue() {
        String    value = this.row.getValue();
        if( TextUtils.isEmpty(value)){
            value = this.getLastValue();
        }
        if( value == null ){
            value = "";
        }
        this.valuesQueue.clear();
        StringTokenizer st = CTreeBuider.getTokenizer(value);
        while (st.hasMoreTokens()) {
            String val = st.nextToken().trim();
            if (TextUtils.isEmpty(val)) {
                continue;
            }
            this.valuesQueue.add(val);
        }
        // Starts the restore chain at the top level; this needs render to have assigned
        // row_spinner1 and made it visible.
        this.updateSpinner(this.row_spinner1);
    }
    @Override
    public void setValue(JSONObject old_val) {
        // A null saved value falls back to the defaults.
        if(old_val == null){
            this.setDefaultValue();
            return;
        }
        JSONArray values = JsonFactory.getJson(old_val, "value", new JSONArray());
        this.valuesQueue.clear();
        for (int i = 0; i < values.length(); i++) {
            String val = JsonFactory.getJson(values, i, "").trim();
            // Unlike setDefaultValue, an empty name ends the queue, matching collectValues storing
            // an empty name for a level left on the placeholder. Example: value [A,"",C] queues
            // only A.
            if (TextUtils.isEmpty(val)) {
                break;
            }
            this.valuesQueue.add(val);
        }
        this.updateSpinner(this.row_spinner1);
    }

    @Override
    public String format(Context context, Row row, String template, JSONObject value) {
        String sep = context.getString(R.string.msg_sep0);
        String display_nodata = context.getString(R.string.msg_nodata);
        JSONArray values = JsonFactory.getJson(value, "value", (JSONArray) null);
        String str_value = "";
        ArrayList<String> v = new ArrayList<String>();
        if( values != null ) {
            try {
                int num = values.length();
                for (int i = 0; i < num; i++) {
                    v.add(values.getString(i));
                }
                str_value = Utils.join(v, ",");
            } catch (Exception ex) {
                // If reading an entry fails, the error is logged and nothing is joined, so the
                // no-data text is shown.
                Log.e(this.getClass().getSimpleName(), ex.getLocalizedMessage());
            }
        }
        String formatString = row.getFormat();
        if( TextUtils.isEmpty(template)==false)
            formatString = template;
        if(TextUtils.isEmpty(formatString) )
            formatString = "{title}{sep}{value}";
        DataFormatter dataFormatter = new DataFormatter();
        dataFormatter.setFormat(formatString);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", row.getTitle());
        map.put("sep", sep);
        if(TextUtils.isEmpty(str_value) ){
            str_value = display_nodata;
        }
        map.put("value", str_value);
        try {
            return dataFormatter.format(map);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,
                    context.getString(R.string.wb_format_error, row.getTitle()),
                    Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    /**
     * Shows one level's items behind a leading placeholder row, so list position n maps to
     * treeItems index n-1.
     */
    class CTreeItemsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        ArrayList<CTreeItem>       treeItems;

        /**
         * Created lazily from the activity on first use and reused for every later view.
         */
        private LayoutInflater getDropDownInflater() {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(activity);
            }
            return mInflater;
        }

        public ArrayList<CTreeItem> getTreeItems() {
            return treeItems;
        }

        public void setTreeItems(ArrayList<CTreeItem> treeItems) {
            this.treeItems = treeItems;
        }

        @Override
        public int getCount() {
            // One extra row is counted for the placeholder, and an unbound adapter counts no rows
            // at all.
            if(treeItems==null) return 0;
            return treeItems.size() + 1;
        }


        @Override
        public Object getItem(int position) {
            if( treeItems == null )
                return null;
            // With an empty list the count is still 1, yet even position 0 yields null instead of
            // the placeholder.
            if( treeItems.size() == 0 )
                return null;
            if( position <= 0 ){
                return treeItem0;
            }
            int     sub_idx = position - 1;
            if( sub_idx > (treeItems.size() - 1)  )
                return null;
            return treeItems.get(sub_idx);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getDropDownInflater();
            if (view == null) {
                // Recycled views are reused; only new ones are inflated from the platform dropdown
                // layout, whose root is a TextView, hence the cast below.
                view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            CTreeItem    cs = (CTreeItem)getItem(position);
            // The tag holds the item shown, or null when getItem found none; a null item leaves
            // the view's text unchanged.
            view.setTag(cs);
            if( cs == null )
                return view;
            TextView textView = (TextView) view;
            textView.setText(cs.name);
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Returning the position makes getSelectedItemId equal the position, which
            // collectValues and getValue treat as the index, with 0 meaning no selection.
            return position;
        }
    }

    @Override
    protected int getResid() {
        return R.layout.row_cascade_select;
    }
}
