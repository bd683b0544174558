/*
 * Shows a progress dialog only after a 100 ms delay, so work that calls stopProgressDialog within
 * that time never shows one. startProgressDialog schedules the dialog's construction on a Handler,
 * and stopProgressDialog dismisses any dialog already shown and cancels any pending construction.
 * progressDialog stays null until the delayed runnable runs, so getProgressDialog can return null
 * right after start.
 */
package cn.brarilin.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

public abstract class LasyProgressDialog {
    private Runnable mLazyRunnable;
    private Handler mLazyHandler;

    protected ProgressDialog progressDialog;

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void startProgressDialog(Context context, int titleId, int informationId, int maxValue) {
        // Stopping first drops any earlier dialog or pending runnable, so at most one construction
        // is pending.
        stopProgressDialog();
        // A Handler made this way binds to the calling thread's Looper, so start must be called
        // from such a thread.
        mLazyHandler = new Handler();
        mLazyRunnable = new Runnable() {
            @Override
            public void run() {
                Resources res = context.getResources();
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                // A titleId of zero or less means no title; a maxValue of zero or less gives an
                // indeterminate dialog in the default style.
                if (titleId > 0)
                    progressDialog.setTitle(res.getString(titleId));
                if (maxValue > 0) {
                    progressDialog.setMax(maxValue);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                } else
                    progressDialog.setIndeterminate(true);
                progressDialog.setMessage(res.getString(informationId));
                progressDialog.show();
            }
        };
        mLazyHandler.postDelayed(mLazyRunnable, 100);
    }

    public void stopProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        if (mLazyHandler != null) {
            // Removing the callback cancels construction if the 100 ms delay has not yet passed.
            mLazyHandler.removeCallbacks(mLazyRunnable);
        }
        mLazyHandler = null;
    }
}
