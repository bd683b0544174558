/*
 * Binds workbook records to swipeable list rows. Each item shows its creation time, media and
 * upload markers, an optional thumbnail and up to ten summary lines, which the row controls of the
 * workbook passed to setWorkbook render. The summary lines follow the workbook's view list, or its
 * first four rows when that list is empty. Taps on the thumbnail, the edit and delete buttons and
 * the item body go with their position to the OnItemEventsListener, if one is set.
 */
package cn.brarilin.bio_widget.workbooks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.ListViewItem;
import cn.brarilin.components.beans.ListViewItems;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.Sheet;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.rows.BaseControl;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.utils.BitmapUtil;
import cn.brarilin.field_lib.widget.swipelayout.adapters.BaseSwipeAdapter;
import cn.brarilin.fielddata.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SwipeListAdapter extends BaseSwipeAdapter {

    private Context mContext;
    private WorkbookBeans workbookBeans;
    private OnItemEventsListener mOnItemEventsListener;
    SubWorkbook workbook;
    /**
     * Controls whether the thumbnail is shown; it stays true until a non-null workbook without
     * camera, movie or voice settings is set.
     */
    private boolean hasMedia = true;

    public void setWorkbook(SubWorkbook workbook) {
        this.workbook = workbook;
        if (workbook != null)
            hasMedia = workbook.getCamera() != 0 || workbook.getMovie() != 0 || workbook.getVoice() != 0;
    }

    public SwipeListAdapter(Context mContext, WorkbookBeans workbookBeans) {
        this.mContext = mContext;
        this.workbookBeans = workbookBeans;
    }

    @Override
    public int getCount() {
        return workbookBeans.items.size();
    }

    @Override
    public WorkbookBeans.WorkbookBean getItem(int position) {
        // Returns null past the end so fillValues can stop early.
        if (position >= workbookBeans.items.size())
            return null;
        return workbookBeans.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.wb_swipelayout;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.swipe_listitem_workbooks, null);
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        WorkbookBeans.WorkbookBean bean = getItem(position);
        // Without a record or a workbook the view is left untouched, so a recycled view keeps its
        // previous content.
        if (bean == null)
            return;
        if (workbook == null) {
            return;
        }
        Resources res=mContext.getResources();

        convertView.setTag(bean);

        TextView btnEdit = (TextView) convertView.findViewById(R.id.wb_edit_item);
        TextView btnDelete = (TextView) convertView.findViewById(R.id.wb_delete_item);
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.wb_img_icon);
        imgIcon.setVisibility(hasMedia ? View.VISIBLE : View.GONE);

        // Listeners capture this position and are replaced on every bind, so a recycled view
        // reports its current item.
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemEventsListener != null)
                    mOnItemEventsListener.onImagesClick(v, position);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemEventsListener != null)
                    mOnItemEventsListener.onDeleteClick(v, position);
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemEventsListener != null)
                    mOnItemEventsListener.onEditClick(v, position);
            }
        });

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.wb_container);
        // A tap on the body counts as an edit but passes the whole item view rather than the
        // tapped container.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemEventsListener != null)
                    mOnItemEventsListener.onEditClick(convertView, position);
            }
        });

        // Numbering shown to users starts at 1, so position 4 is prefixed "5. ".
        int data_index=position+1;
        // Ten text slots in fixed order; view item i goes to slot i, and items past the tenth are
        // not shown.
        int[] res_id = new int[]{
                R.id.wb_row0_left, R.id.wb_row0_mid, R.id.wb_row0_right,
                R.id.wb_row1_left, R.id.wb_row1_mid, R.id.wb_row1_right,
                R.id.wb_row2_left, R.id.wb_row2_mid, R.id.wb_row2_right,
                R.id.wb_row3_left};
        TextView[] lines = new TextView[res_id.length];
        for (int i = 0; i < res_id.length; i++) {
            lines[i] = (TextView) convertView.findViewById(res_id[i]);
            // Every slot starts hidden so a recycled view shows no stale lines; only the slots
            // filled below become visible.
            lines[i].setVisibility(View.GONE);
        }
        TextView create_time = (TextView) convertView.findViewById(R.id.wb_txt_ctime);
        create_time.setText(DateUtils.formatDateTime(mContext, bean.ctime,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.wb_photo);
        if (bean.camCount > 0)
            imgPhoto.setVisibility(View.VISIBLE);
        else
            imgPhoto.setVisibility(View.GONE);

        ImageView imgVideo = (ImageView) convertView.findViewById(R.id.wb_video);
        if (bean.movCount > 0)
            imgVideo.setVisibility(View.VISIBLE);
        else
            imgVideo.setVisibility(View.GONE);

        ImageView imgVoice = (ImageView) convertView.findViewById(R.id.wb_voice);
        if (bean.voiCount > 0)
            imgVoice.setVisibility(View.VISIBLE);
        else
            imgVoice.setVisibility(View.GONE);

        ImageView imgUpload = (ImageView) convertView.findViewById(R.id.wb_upload);
        // The upload marker shows only while uploaded is 0.
        if (bean.uploaded == 0)
            imgUpload.setVisibility(View.VISIBLE);
        else
            imgUpload.setVisibility(View.GONE);

        // Check for input thumb
        if (hasMedia) {
            // Starts from the system gallery icon, and that default stays if the stored bytes are
            // absent or fail to decode.
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.ic_menu_gallery);
            if (bean.icon != null) {
                try {
                    b = BitmapUtil.byteToBitmap(bean.icon);
                } catch (Exception e) {
                }
            }
            imgIcon.setImageBitmap(b);
        }

        ListViewItems items= workbook.getViews();
        // With no configured views, the first four rows across sheets, in order, become visible
        // items. For example, sheets of 3 and 2 rows give all three rows of the first sheet and
        // the first row of the second.
        if(items.size()==0){
            ArrayList<Sheet> sheets = workbook.getSheets();
            ArrayList<Row> rows = new ArrayList<>();
            for (Sheet sheet : sheets) {
                for (Row row : sheet.getRows()) {
                    if (rows.size() < 4)
                        rows.add(row);
                    else
                        break;
                }
                if (rows.size() >= 4)
                    break;
            }
            for(Row row:rows)
            {
                ListViewItem item=new ListViewItem();
                item.setVisible(true);
                item.setName(row.getName());
                items.add(item);
            }
        }
        try {
            JSONObject json = new JSONObject(bean.value);
            for (int i = 0; i < items.size(); i++) {
                ListViewItem item = items.get(i);
                if (i < 0 || i >= lines.length||!item.isVisible()||TextUtils.isEmpty(item.getName()))
                    continue;
                Row row = workbook.getRow(item.getName());
                if (row == null)
                    continue;

                Class clazz = RowControlManager.getRowClass(row);
                if (clazz == null)
                    continue;

                // Each row type maps to a control class that is built through its no-argument
                // constructor; its format() turns the row's JSON into display text.
                BaseControl lib = (BaseControl) clazz.newInstance();
                JSONObject curRes = null;
                // curRes stays null when the record has no entry for this row, and format()
                // receives that null.
                if (json.has(item.getName()))
                    curRes = json.getJSONObject(item.getName());
                String show = lib.format(mContext,row, item.getFormat(), curRes);
                TextView line = lines[i];
                // With numbering on, only the first line gets the prefix.
                if (items.isSeq()&&i==0) {
                    show = String.valueOf(data_index) +". "+show;
                }
                line.setText(show);
                line.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // A parse or format error shows a toast and is logged; lines set before the error stay
            // visible and the rest stay hidden.
            Toast.makeText(mContext, res.getString(R.string.wb_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
        }
    }

    public void setOnItemEventsListener(OnItemEventsListener listener) {
        this.mOnItemEventsListener = listener;
    }

    public interface OnItemEventsListener {
        void onImagesClick(View view, int position);

        void onEditClick(View view, int position);

        void onDeleteClick(View view, int position);
    }

}
