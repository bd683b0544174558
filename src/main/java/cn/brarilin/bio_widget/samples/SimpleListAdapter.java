/*
 * Lists workbook records as rows of up to ten text cells, plus a creation time and photo, video
 * and voice icons. Records come from the WorkbookBeans passed to the constructor, which the caller
 * may refill in place before calling notifyDataSetChanged. The SubWorkbook decides which fields
 * appear and how each is formatted. Each record's value is parsed as a JSON object keyed by row
 * name, and each visible view item is formatted by a control class chosen for its row. A click on
 * a row's container is passed to the OnItemEventsListener with that row's position.
 */
package cn.brarilin.bio_widget.samples;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import cn.brarilin.fielddata.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SimpleListAdapter extends BaseAdapter {

  private Context mContext;
  private WorkbookBeans workbookBeans;
  /**
   * fillValues draws nothing until this is set, because it returns early while the workbook is
   * null.
   */
  SubWorkbook workbook;

  private OnItemEventsListener mOnItemEventsListener;

  public SimpleListAdapter(Context mContext, WorkbookBeans workbookBeans) {
    this.mContext = mContext;
    this.workbookBeans = workbookBeans;
  }

  public void setWorkbook(SubWorkbook workbook) {
    this.workbook = workbook;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup container) {
    if (convertView == null) {
      convertView = generateView(position, container);
    }

    // fill with the value
    fillValues(position, convertView);

    return convertView;
  }

  @Override
  public int getCount() {
    // Reads the size live, so the count follows in-place changes to workbookBeans after
    // notifyDataSetChanged.
    return workbookBeans.items.size();
  }

  @Override
  public WorkbookBeans.WorkbookBean getItem(int position) {
    // A position past the end gives null rather than throwing; callers must check for it.
    if (position >= workbookBeans.items.size()) {
      return null;
    } else {
      return workbookBeans.items.get(position);
    }
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it does not follow a record across reloads.
    return position;
  }

  public View generateView(int position, ViewGroup container) {
    // The view is inflated without a parent, so layout_* attributes on the item layout's root are
    // not applied.
    return LayoutInflater.from(mContext).inflate(R.layout.listitem_workbooks, null);
  }

  public void fillValues(final int position, final View convertView) {

    final WorkbookBeans.WorkbookBean curItem = getItem(position);
    if (curItem == null) {
      return;
    }
    if (workbook == null) {
      return;
    }

    Resources resources = this.mContext.getResources();

    convertView.setTag(curItem);

    LinearLayout wbContainer = convertView.findViewById(R.id.wb_container);
    // The listener is set again on every fill, so a recycled view always reports its current
    // position.
    wbContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOnItemEventsListener != null) {
          mOnItemEventsListener.onEditClick(convertView, position);
        }
      }
    });

    // One-based number for display: position 0 is shown as "1. ".
    int num = position + 1;
    final int[] cellIds = new int[]{R.id.wb_row0_left, R.id.wb_row0_mid, R.id.wb_row0_right,
            R.id.wb_row1_left, R.id.wb_row1_mid, R.id.wb_row1_right,
            R.id.wb_row2_left, R.id.wb_row2_mid, R.id.wb_row2_right,
            R.id.wb_row3_left};

    // Every cell is hidden first, and only cells that receive text are shown again, so a recycled
    // row keeps no stale cells.
    final TextView cells[] = new TextView[cellIds.length];
    for (int i = 0; i < cells.length; i++) {
      TextView tv = convertView.findViewById(cellIds[i]);
      tv.setVisibility(View.GONE);
      cells[i] = tv;
    }

    TextView tvCtime = convertView.findViewById(R.id.wb_txt_ctime);
    // ctime is passed to formatDateTime, which takes milliseconds since the epoch.
    String ctimeString = DateUtils.formatDateTime(mContext, curItem.ctime,
            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
    tvCtime.setText(ctimeString);

    ImageView photoVew = convertView.findViewById(R.id.wb_photo);
    if (curItem.camCount > 0) {
      photoVew.setVisibility(View.VISIBLE);
    } else {
      photoVew.setVisibility(View.GONE);
    }

    ImageView videoView = convertView.findViewById(R.id.wb_video);
    if (curItem.movCount > 0) {
      videoView.setVisibility(View.VISIBLE);
    } else {
      videoView.setVisibility(View.GONE);
    }

    ImageView voiceView = convertView.findViewById(R.id.wb_voice);
    if (curItem.voiCount > 0) {
      voiceView.setVisibility(View.VISIBLE);
    } else {
      voiceView.setVisibility(View.GONE);
    }

    // With no views configured, a default is built from the first four rows across the sheets in
    // order. For example, sheet A with 3 rows and sheet B with 5 gives A's three rows and B's
    // first. The defaults are added to the list returned by getViews.
    ListViewItems views = workbook.getViews();
    if (views.size() == 0) {
      ArrayList<Sheet> sheets = workbook.getSheets();

      // build views with the first four rows
      ArrayList<Row> rows = new ArrayList<>();
      for (Sheet sheet : sheets) {
        for (Row row : sheet.getRows()) {
          if (rows.size() >= 4) {
            break;
          }
          rows.add(row);
        }

        // The inner break stops only the row loop, so this check is what stops the sheet loop.
        if (rows.size() >= 4) {
          break;
        }
      }

      // add ListViewItem
      for (Row row : rows) {
        ListViewItem item = new ListViewItem();
        item.setVisible(true);
        item.setName(row.getName());
        views.add(item);
      }
    }

    // get data object
    try {
      // value must parse as a JSON object. A parse error, or any failure in the loop, shows a
      // toast and stops filling, so later cells stay hidden.
      JSONObject dataObj = new JSONObject(curItem.value);
      // View item i always fills cell i. Items past the tenth cell are skipped, and a hidden or
      // nameless item leaves its cell empty instead of shifting later items up.
      for (int i = 0; i< views.size(); i++) {
        ListViewItem item = views.get(i);

        if (i < 0 || i >= cells.length) {
          continue;
        }

        // check visible
        if (!item.isVisible()) {
          continue;
        }

        if (TextUtils.isEmpty(item.getName())) {
          continue;
        }

        // get row by name
        Row row = workbook.getRow(item.getName());
        if (row == null) {
          continue;
        }

        // get control class by row
        Class rowControlClass = RowControlManager.getRowClass(row);
        if (rowControlClass == null) {
          continue;
        }

        // The control class needs an accessible no-argument constructor; if instantiation fails,
        // the catch below handles it.
        BaseControl rowControl = (BaseControl) rowControlClass.newInstance();

        // get row value
        JSONObject valObj = null;
        // A row missing from the data passes a null value to format, which decides what to show
        // for it.
        if (dataObj.has(item.getName())) {
          valObj = dataObj.getJSONObject(item.getName());
        }

        // build the format string
        String text = rowControl.format(mContext, row, item.getFormat(), valObj);

        // set text to cell
        TextView cell = cells[i];

        // prefix the first cell with the item number in sequential views
        if (views.isSeq() && i == 0) {
          text = String.valueOf(num) + ". " + text;
        }
        cell.setText(text);
        cell.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      Toast.makeText(this.mContext, resources.getString(
              R.string.wb_error_parse_data, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
      Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
    }
  }

  public void setOnItemEventsListener(OnItemEventsListener itemEventsListener) {
    this.mOnItemEventsListener = itemEventsListener;
  }

  public interface OnItemEventsListener {
    /**
     * Called when an item is clicked.
     */
    void onEditClick(View convertView, int position);
  }
}
