/*
 * Abstract base for the app's screens. onCreate gives each instance a fresh id, inflates the
 * subclass layout, installs its toolbar as the action bar and restores a Bundle kept across
 * recreation. It also keeps a keyed registry of fragments and offers settings access through
 * UserStoreUtil. Its other helpers play one sound at a time and show a progress dialog only when
 * work lasts longer than 200 ms.
 */
package cn.brarilin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.field_lib.R;
import cn.brarilin.field_lib.common.utils.RandomUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

abstract public class BaseActivity extends AppCompatActivity {

    protected MyApplication myApplication;

    private String activityId;
    private Runnable mLazyRunnable;
    private Handler mLazyHandler;
    private MediaPlayer mCurrentMediaPlayer;
    protected Map<String, IFragment> fragments = new HashMap<>();


    /**
     * The previous player is stopped and released first, so at most one player is held at a time.
     * MediaPlayer.create returns null when the resource can't be prepared, so nothing plays in
     * that case.
     */
    protected void playSound(int resId) {
        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.stop();
            mCurrentMediaPlayer.release();
        }
        mCurrentMediaPlayer = MediaPlayer.create(this, resId);
        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.setLooping(false);
            mCurrentMediaPlayer.start();
        }
    }
    public Uri getUriForFile(Intent cIntent, File file) {
        return Uri.fromFile(file);
    }

    public Handler getHandler(){
        return  null;
    }

    public Bundle getData() {
        return inner_data;
    }

    public void setData(Bundle data) {
        this.inner_data = data;
    }

    /**
     * A later call with the same key replaces the earlier fragment. Register and unregister lock
     * the activity, so they don't interleave.
     */
    synchronized public void registerFragment(String key, IFragment value) {
        if (fragments.containsKey(key)) {
            fragments.remove(key);
        }
        fragments.put(key, value);
    }

    synchronized public void unregisterFragment(String key) {
        if (fragments.containsKey(key)) {
            fragments.remove(key);
        }
    }

    public String getActivityId() {
        return activityId;
    }

    public MyApplication getMyApplication() {
        return myApplication;
    }

    protected abstract int getContentView();

    protected Toolbar toolbar;

    private ProgressDialog progressDialog;

    /**
     * Read only once, in onCreate, so a subclass must change it before calling super.onCreate.
     */
    protected boolean showHomeUp = true;
    private Bundle inner_data = null;

    public String getSetting(String name, String defaultValue) {
        return UserStoreUtil.readSetting(this, name, defaultValue);
    }

    public void setSetting(String name, String value) {
        UserStoreUtil.writeSetting(this, name, value);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both are set before super.onCreate, so they are already available to code that runs
        // during it, such as fragments being restored.
        activityId = RandomUtil.getRandomNumbersAndLetters(8);
        myApplication = (MyApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // The layout from getContentView is expected to contain a Toolbar with id toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (showHomeUp) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Brings back the Bundle saved under "_inner_data_" by onSaveInstanceState. On a fresh
        // start inner_data stays null.
        if (savedInstanceState != null) {
            inner_data = savedInstanceState.getBundle("_inner_data_");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("_inner_data_", inner_data);
    }

    protected void onDestroy() {
        stopProgressDialog();
        super.onDestroy();
    }

    /**
     * Any pending or visible dialog is cancelled first. The new dialog is posted 200 ms ahead and
     * appears only if stopProgressDialog isn't called within that time, so short tasks never flash
     * it. new Handler() binds to the calling thread's Looper, so call this from the main thread.
     */
    public void startProgressDialog(final int msgRes) {
        stopProgressDialog();

        mLazyHandler = new Handler();
        mLazyRunnable = new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(BaseActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(msgRes));
                progressDialog.show();
            }
        };
        mLazyHandler.postDelayed(mLazyRunnable, 200);
    }

    /**
     * Same delayed dialog as the overload above, but it shows the shared loading message.
     */
    public void startProgressDialog() {
        stopProgressDialog();

        mLazyHandler = new Handler();
        mLazyRunnable = new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(BaseActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(cn.brarilin.fielddata.R.string.msg_loading));
                progressDialog.show();
            }
        };
        mLazyHandler.postDelayed(mLazyRunnable, 200);
    }

    /**
     * Dismisses a visible dialog and removes the not-yet-run runnable, so a pending dialog never
     * appears later. Both fields are null-checked, so calling this with nothing pending does
     * nothing. onDestroy calls it before the activity goes away.
     */
    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        if (mLazyHandler != null) {
            mLazyHandler.removeCallbacks(mLazyRunnable);
        }
        mLazyHandler = null;
    }
}
