/*
 * Exports the records of a workbook, and also those of each of its sub workbooks when it is a full
 * Workbook, into a timestamped .xls file in the export directory. It can also offer any file to
 * other apps through a send chooser. start() counts the records for the progress maximum, then
 * runs GetDataTask, which pages through the database and writes one or more sheets per workbook
 * with jxl while its progress updates drive the dialog from the LasyProgressDialog base. The saved
 * path goes to the listener, or to a toast when no listener is set.
 */
package cn.brarilin.bio_widget.workbooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brarilin.components.LasyProgressDialog;
import cn.brarilin.components.RowControlManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Row;
import cn.brarilin.components.beans.Sheet;
import cn.brarilin.components.beans.SubWorkbook;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.MetaException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.fielddata.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONObject;

public class ExportExcelUtils extends LasyProgressDialog {

    private Context context;
    private OnExportEventListener onExportEventListener;
    /**
     * Running export, or null when none runs; stop() and onPostExecute both clear it.
     */
    GetDataTask mLoadTask;
    /**
     * Target directory, set by start() before the task is created and read by export_as_xls on the
     * background thread.
     */
    File mExportPath;
    /**
     * Workbook chosen in start(); export_as_xls reaches it as ExportExcelUtils.this.workbook
     * because its local jxl workbook has the same name.
     */
    private SubWorkbook workbook;
    private int mTotalData;

    public ExportExcelUtils(Context context, OnExportEventListener onExportEventListener) {
        this.context = context;
        this.onExportEventListener = onExportEventListener;
    }

    public void start(String datasetId, SubWorkbook workbook) throws IOException, UserException {
        // Cancels any earlier task and closes its dialog before this call replaces the shared
        // fields.
        stop();
        this.workbook = workbook;
        MetaDatabase dbAdapter = DatabaseFactory.getMetadata(context);
        mExportPath = IOManager.getExportPath(context);
        // Progress maximum: a Workbook counts every record in the dataset, while a sub workbook
        // counts only the records under its name.
        if (workbook instanceof Workbook)
            mTotalData = dbAdapter.getWorkbooksCount(datasetId);
        else
            mTotalData = dbAdapter.getWorkbooksCount(datasetId, workbook.getName());
        mLoadTask = new GetDataTask(datasetId);
        mLoadTask.execute();
    }

    public void stop() {
        stopProgressDialog();
        // Requests cancellation with interruption; a cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, so neither the listener nor a toast fires.
        if (mLoadTask != null && !mLoadTask.isCancelled())
            mLoadTask.cancel(true);
        mLoadTask = null;
    }

    /**
     * A missing file only raises a toast naming the path. An existing one is sent as a file Uri
     * with a generic binary type through ACTION_SEND, so the user picks the target app in a
     * chooser.
     */
    public void shareFileTo(Activity act, String path) {
        File src = new File(path);
        if (!src.exists()) {
            Toast.makeText(act, act.getString(R.string.wb_error_nofile, path), Toast.LENGTH_SHORT).show();
            return;
        }
        //定义一个mime消息
        Uri shareFileUrl = Uri.fromFile(src);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUrl);
        shareIntent.setType("application/octet-stream");
        act.startActivity(Intent.createChooser(shareIntent, act.getString(R.string.msg_shareto)));
    }

    /**
     * Receives the saved file path after a successful export.
     */
    public interface OnExportEventListener {
        void onFinished(String path);
    }

    /**
     * One progress message: a non-empty title replaces the dialog text, and a count of zero or
     * more moves the bar by one step, whatever the count is.
     */
    private class ProgressV {
        public String title;
        public int count;

        public ProgressV(String title, int count) {
            this.title = title;
            this.count = count;
        }
    }

    /**
     * Runs the export off the UI thread; the result is the saved path, or null on failure.
     */
    private class GetDataTask extends AsyncTask<Integer, ProgressV, String> {

        private String datasetId;

        public GetDataTask(String datasetId) {
            this.datasetId = datasetId;
        }

        @Override
        protected void onPreExecute() {
            startProgressDialog(context, R.string.wb_export_data, R.string.msg_exporting, mTotalData);
        }

        @Override
        protected String doInBackground(Integer... params) {
            return export_as_xls();
        }


        @Override
        protected void onPostExecute(String path) {
            stopProgressDialog();
            // A null or empty path means the export failed.
            if (TextUtils.isEmpty(path))
                Toast.makeText(context, R.string.wb_error_export_excel, Toast.LENGTH_SHORT).show();
            else {
                if (onExportEventListener != null) {
                    onExportEventListener.onFinished(path);
                } else {
                    Toast.makeText(context, context.getString(R.string.wb_success_export_excel, path), Toast.LENGTH_LONG).show();
                }
            }
            mLoadTask = null;
        }

        @Override
        protected void onProgressUpdate(ProgressV... values) {
            ProgressDialog dialog = getProgressDialog();
            if (dialog == null)
                return;
            ProgressV vi = values[0];
            if (!TextUtils.isEmpty(vi.title))
                dialog.setMessage(context.getString(R.string.msg_exporting) + "\n" +
                        context.getString(R.string.wb_export_for, vi.title));
            if (vi.count >= 0)
                dialog.incrementProgressBy(1);
        }

        private String export_as_xls() {
            WritableWorkbook workbook = null;
            // The name carries the local time to the second in the pattern yyyyMMddHHmmss.
            String filename = "Export_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".xls";
            File save = new File(mExportPath, filename);
            try {
                workbook = jxl.Workbook.createWorkbook(save);
                exportWorkbook(workbook, ExportExcelUtils.this.workbook);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the sheets yields null, though the finally block
                // still writes out the partial workbook.
                return null;
            } finally {
                // Whatever was exported so far is written out
                if (workbook != null)
                    try {
                        workbook.write();
                        workbook.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A file that could not be written out is no export
                        return null;
                    }
            }
            // Final progress step once the file is closed.
            publishProgress(new ProgressV(null, mTotalData));
            return save.toString();
        }

        /**
         * Adds a sheet named after the sanitized title plus its index, so "Plot/A" with index 1
         * becomes "Plot A_1". Row 0 gets No., UniqueID and ParentID, then one column per field of
         * each row in sheet and row order, then LastModified. exportSubWorkbook walks the same
         * order, so the two must change together.
         */
        private WritableSheet createWorkbookSheet(WritableWorkbook workbook, SubWorkbook workbook_on_sheet, int sheet_index) throws WriteException {
            String name = WorkbookUtil.createSafeSheetName(workbook_on_sheet.getTitle());
            String sheetName = String.format(Locale.getDefault(), "%s_%d", name, sheet_index);
            // Each sheet goes after those already written.
            WritableSheet st = workbook.createSheet(sheetName, workbook.getNumberOfSheets());
            int index = 0;
            int col = 0;
            //Create the header
            st.addCell(new Label(col++, index, "No."));
            st.addCell(new Label(col++, index, "UniqueID"));
            st.addCell(new Label(col++, index, "ParentID"));
            for (Sheet sheet : workbook_on_sheet.getSheets()) {
                for (Row row : sheet.getRows()) {
                    List<RowControlManager.FieldDefn> flds = RowControlManager.getFieldsDefn(context, row);
                    // Rows without field definitions get no column here, matching the skip in
                    // exportSubWorkbook.
                    if (flds == null)
                        continue;
                    for (RowControlManager.FieldDefn fld : flds) {
                        st.addCell(new Label(col++, index, fld.title));
                    }
                }
            }
            st.addCell(new Label(col++, index, "LastModified"));
            return st;
        }

        /**
         * The given workbook's own records go first, and each sub workbook follows on sheets of
         * its own.
         */
        private void exportWorkbook(WritableWorkbook out, SubWorkbook workbook_on_sheet) throws Exception {
            exportSubWorkbook(out, workbook_on_sheet, true);
            if (workbook_on_sheet instanceof Workbook) {
                Workbook workbook = (Workbook) workbook_on_sheet;
                List<SubWorkbook> subWorkbooks = workbook.getSubworkbooks();
                for (SubWorkbook subWorkbook : subWorkbooks) {
                    exportSubWorkbook(out, subWorkbook, false);
                }
            }
        }

        private void exportSubWorkbook(WritableWorkbook out, SubWorkbook workbook_on_sheet, boolean self) throws UserException, IOException, MetaException, WriteException {
            String sheetName=workbook_on_sheet.getTitle();
            // A count of -1 only changes the dialog message to this title.
            publishProgress(new ProgressV(sheetName,-1));
            String workbookName=workbook_on_sheet.getName();
            MetaDatabase dbAdapter = DatabaseFactory.getMetadata(context);
            // Only a top-level Workbook reads its first page from the dataset-wide query; every
            // other case queries by name. Later pages are always fetched by name, passing the
            // total from this first page and the running offset.
            WorkbookBeans workbooks = self && workbook_on_sheet instanceof Workbook ? dbAdapter.getWorkbooks(datasetId, -1, 0) : dbAdapter.getWorkbooks(datasetId, workbookName, -1, 0);

            int total = workbooks.total;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // itemId is the row within the current sheet, seq the running number over all sheets
            int itemId = 1;
            int seq = 1;
            int dataOffset = 0;
            int current_sheet_index=-1;
            WritableSheet out_sheet=null;
            // Stops at the first empty page, so an empty first page creates no sheet at all.
            while (workbooks.items.size() != 0)
            {
                // Rows are split over sheets of 60000 records each. Pages of WorkbookBeans.PageSize
                // (15) divide 60000, so no page crosses the boundary and a sheet holds at most
                // 60000 records under its header, within the 65536 rows of an xls sheet.
                int sheet_index=dataOffset/60000;
                if(sheet_index!=current_sheet_index)
                {
                    out_sheet=createWorkbookSheet(out,workbook_on_sheet,sheet_index);
                    current_sheet_index=sheet_index;
                    // Data rows restart at 1 under the new header while seq keeps counting, so the
                    // 60001st record sits in row 1 of sheet _1 with No. 60001.
                    itemId=1;
                }
                if(out_sheet==null)
                    break;
                // The offset moves past the whole page before its rows are written, so the next
                // query starts after this page even if some rows fail.
                dataOffset+=workbooks.items.size();
                for (WorkbookBeans.WorkbookBean res : workbooks.items) {
                    try {
                        JSONObject json = new JSONObject(res.value);
                        int col = 0;
                        //Create row line
                        out_sheet.addCell(new jxl.write.Number(col++, itemId, seq));
                        out_sheet.addCell(new Label(col++, itemId, res.id));
                        out_sheet.addCell(new Label(col++, itemId, res.pid));
                        for (Sheet sheet : workbook_on_sheet.getSheets()) {
                            for (Row row : sheet.getRows()) {
                                String row_name = row.getName();
                                // Each row's values are held in a sub-object keyed by the row
                                // name.
                                JSONObject json_from = JsonFactory.getJson(json, row_name, (JSONObject) null);
                                List<RowControlManager.FieldDefn> flds = RowControlManager.getFieldsDefn(context, row);
                                if (flds == null)
                                    continue;
                                if (json_from == null) {
                                    // keep the columns in line with the header
                                    col += flds.size();
                                    continue;
                                }
                                // One column per field; an absent value leaves the cell blank, but
                                // col still advances so later fields stay under their headers.
                                for (RowControlManager.FieldDefn fld : flds) {
                                    // The field's declared class picks the cell type: Integer and
                                    // Float give numeric cells, Boolean a boolean cell, and
                                    // anything else a text label.
                                    if (Integer.class.equals(fld.clazz)) {
                                        Integer tmp_int = JsonFactory.getJson(json_from, fld.key, (Integer) null);
                                        if (tmp_int != null)
                                            out_sheet.addCell(new jxl.write.Number(col, itemId, tmp_int));
                                    } else if (Boolean.class.equals(fld.clazz)) {
                                        Boolean tmp_bool = JsonFactory.getJson(json_from, fld.key, (Boolean) null);
                                        if (tmp_bool != null)
                                            out_sheet.addCell(new jxl.write.Boolean(col, itemId, tmp_bool));
                                    } else if (Float.class.equals(fld.clazz)) {
                                        Float tmp_float = JsonFactory.getJson(json_from, fld.key, (Float) null);
                                        if (tmp_float != null)
                                            out_sheet.addCell(new jxl.write.Number(col, itemId, tmp_float));
                                    } else {
                                        String value = JsonFactory.getJson(json_from, fld.key, "");
                                        if (value != null)
                                            out_sheet.addCell(new Label(col, itemId, value));
                                    }
                                    col++;
                                }
                            }
                        }
                        Date date = new Date(res.mtime);
                        // mtime lands in the column after every field, under LastModified.
                        out_sheet.addCell(new Label(col, itemId, df.format(date)));
                        publishProgress(new ProgressV(null, itemId));
                        itemId++;
                        seq++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                workbooks = dbAdapter.getWorkbooks(datasetId, workbookName, total, dataOffset);
            }
        }
    }
}
