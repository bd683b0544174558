package cn.brarilin;

import android.app.Application;

import cn.brarilin.constances.GlobalConf;
import cn.brarilin.fielddata.R;

/**
 * The application class named in the manifest. It gives GlobalConf the package name and the build's
 * app key (string resource app_key: "biod" or "iozs"), on which isBiod()/isIozs() and the server
 * addresses depend.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConf.setPackageName(getPackageName());
        GlobalConf.setAppKey(getString(R.string.app_key));
    }
}
