/*
 * Writes all trace records from the trace database to a timestamped KML file in the export folder
 * on a background AsyncTask, showing a progress dialog as it goes. start cancels any earlier run,
 * opens the database and export path, reads the trace count as the progress maximum, then runs
 * GetDataTask. stop raises mStopped, which the export callback checks to abort, closes the dialog
 * and cancels the task. When done, the path goes to the OnExportEventListener, or to a toast if
 * none is set; shareFileTo hands a finished file to a share chooser.
 */
package cn.brarilin.bio_widget.traces;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import cn.brarilin.components.LasyProgressDialog;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.TraceDatabase;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.io.IOUtils;
import cn.brarilin.fielddata.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExportKMLUtils extends LasyProgressDialog
{
    private Context context;
    private OnExportEventListener onExportEventListener;
    TraceDatabase mTraceDatabase;
    File mExportPath;
    private int mTotalData;
    GetDataTask mLoadTask;
    private volatile boolean mStopped = false;

    public ExportKMLUtils(Context c, OnExportEventListener onExportEventListener)
    {
        super();
        this.context = c;
        this.onExportEventListener = onExportEventListener;
    }

    /**
     * Calling stop first cancels any running export and closes its dialog before the fields are
     * reassigned; failures opening the database or export path propagate before any task starts.
     */
    public void start() throws IOException, UserException {
        this.stop();
        mStopped = false;

        mTraceDatabase = DatabaseFactory.getTraceData(context);
        mExportPath = IOManager.getExportPath(context);
        // The trace count becomes the maximum of the progress dialog.
        mTotalData = mTraceDatabase.getTracesCount();

        mLoadTask = new GetDataTask();
        mLoadTask.execute();
    }

    public void stop(){
        mStopped = true;

        this.stopProgressDialog();

        // A cancelled AsyncTask never reaches onPostExecute, so the task reference is cleared here
        // as well.
        if(mLoadTask != null && !mLoadTask.isCancelled()){
            mLoadTask.cancel(true);
        }

        mLoadTask = null;
    }

    private class GetDataTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            startProgressDialog(context, R.string.wb_export_data, R.string.msg_exporting, mTotalData);
        }

        @Override
        protected void onPostExecute(String outpath) {
            stopProgressDialog();
            // An empty or null path marks a failed or stopped export and gets the error toast.
            if(TextUtils.isEmpty(outpath)) {
                Toast.makeText(context, R.string.wb_error_export_kml, Toast.LENGTH_SHORT).show();
            }else{
                if(onExportEventListener != null){
                    onExportEventListener.onFinished(outpath);
                }else{
                    Toast.makeText(context, context.getString(R.string.wb_success_export_kml, outpath), Toast.LENGTH_LONG).show();
                }
            }
            mLoadTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            ProgressDialog dialog = getProgressDialog();
            if (dialog == null) return;
            // Every non-negative report adds exactly one step whatever its value, so the final
            // report of mTotalData also adds one step.
            if (progress[0] >= 0) {
                dialog.incrementProgressBy(1);
            }
        }

        @Override
        protected String doInBackground(Integer... count) {
            FileWriter writer = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date today = new Date();
            // The yyyyMMddHHmmss local timestamp makes names sort by creation time; two exports in
            // the same second share a name, and FileWriter truncates the earlier file.
            String out_filename = "Route_" + sdf.format(today) + ".kml";
            File outfile = new File(mExportPath, out_filename);
            try {
                writer = new FileWriter(outfile);
                // the callback reports progress and aborts the export once stop() was called
                boolean exported = mTraceDatabase.ExportAsKML(writer, new TraceDatabase.OnExportEvent(){
                    @Override
                    public boolean call(int progress) {
                        publishProgress(progress);
                        return (!mStopped && !isCancelled());
                    }
                });

                publishProgress(mTotalData);

                // A false return from the export, after a stop or a failure, yields null so
                // onPostExecute shows the error toast.
                if(!exported){
                    return null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // The writer is closed on every path; a partly written file stays on disk when the
                // export fails.
                IOUtils.closeQuietly(writer);
            }

            return outfile.toString();
        }
    }

    /**
     * Warns with a toast when the file is missing; otherwise sends a file URI with a generic
     * binary type through a chooser.
     */
    public void shareFileTo(Activity activity, String filepath) {
        File f = new File(filepath);
        if (!f.exists()) {
            String msg = activity.getString(R.string.wb_error_nofile, filepath);
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(f);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        intent.setType("application/octet-stream");

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.msg_shareto)));
    }

    public interface OnExportEventListener {
        void onFinished(String out);
    }
}
