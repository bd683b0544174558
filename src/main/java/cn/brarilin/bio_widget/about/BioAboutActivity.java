/*
 * Shows a full-screen about screen. onCreate hides the action bar and system bars, picks one of
 * four background images at random, fills the title with the installed version name, and closes
 * the screen on a tap on the main view.
 */
package cn.brarilin.bio_widget.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brarilin.BaseActivity;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.R;

public class BioAboutActivity extends BaseActivity {

    public BioAboutActivity() {
    }

    /**
     * Both overloads open the screen without expecting a result. The Fragment overload takes its
     * context from the fragment.
     */
    public static void startActivity(Activity self) {
        self.startActivity(new Intent(self, BioAboutActivity.class));
    }

    public static void startActivity(Fragment self) {
        self.startActivity(new Intent(self.getContext(), BioAboutActivity.class));
    }

    private void hideUI() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        View main_view = findViewById(R.id.fullscreen_content);
        // The low-profile, fullscreen and hide-navigation flags with immersive sticky hide both
        // system bars, and a swipe shows them only for a moment. Layout-stable keeps the content
        // from shifting when the bars appear.
        main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come after super.onCreate, since hideUI looks up fullscreen_content in the layout.
        hideUI();

        int bg_res[] = { R.drawable.bg0, R.drawable.bg1, R.drawable.bg2, R.drawable.bg3 };
        // getRandom is given 4, and its result indexes bg_res, so the result must lie in 0..3.
        int id = bg_res[RandomUtil.getRandom(bg_res.length)];
        ImageView imageView = (ImageView)findViewById(R.id.imageView0);
        imageView.setImageResource(id);

        // Stays empty if the package lookup fails, so the title is then formatted with an empty
        // version.
        String versionName = "";
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView bio_app_name = (TextView)findViewById(R.id.bio_app_name);
        bio_app_name.setText(getString(R.string.bio_app_name_biod0, versionName));

        findViewById(R.id.fullscreen_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getContentView() {
        if(GlobalConf.isIozs()) {
            return R.layout.activity_biod_about;
        }else {
            return R.layout.activity_biod_about;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
