/*
 * Runs startup in order. Permissions are verified first. checkUpdate then migrates extra data and
 * asks for an update, and the resource check shows its progress in the loading views. The resource
 * callback ends the flow: a signed-in user gets user-data migration and the main screen, and the
 * activity finishes either way.
 */
package cn.brarilin.fielddata;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.checkers.PermissionChecker;
import cn.brarilin.components.checkers.ResourceChecker;
import cn.brarilin.components.checkers.UpdateChecker;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.database.IOManager;

/**
 * The start: asks for the permissions, checks for an update and the data files, then opens
 * sign-in or the main screen.
 */
public class LauncherActivity extends AppCompatActivity {
    private PermissionChecker permissionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        permissionChecker = new PermissionChecker(this);
        // When verification fails, startup continues only from onRequestPermissionsResult.
        if (permissionChecker.verifyPermissions()) checkUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // checkUpdate runs only when the checker accepts this result; otherwise the launcher
        // layout stays shown.
        if (permissionChecker.checkPermissions(requestCode, permissions, grantResults)) checkUpdate();
    }

    private final ResourceChecker.CheckCallback checkCallback = new ResourceChecker.CheckCallback() {
        @Override
        public void onCheckDone(boolean downloading) {
            if (UserStoreUtil.check_sign_in(LauncherActivity.this)) {
                try {
                    // A migration failure is only printed, and the main screen still opens.
                    IOManager.MakeUserMigrates(LauncherActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BioMainActivity.startActivity(LauncherActivity.this);
            }
            // This runs whether or not the user is signed in, so without sign-in nothing else is
            // opened here.
            finish();
        }
    };

    private void checkUpdate() {
        try {
            // Errors are only printed, so startup goes on.
            IOManager.MakeExtraMigrates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UpdateChecker updateChecker = new UpdateChecker(this, new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpdateDone(String data) {
                // The update data and the two progress views are handed to the resource check.
                new ResourceChecker(LauncherActivity.this, checkCallback, data,
                        findViewById(R.id.loadings), (TextView) findViewById(R.id.msg_init)).check();
            }
        });
        // When update returns false, the resource check is skipped and the flow ends through the
        // callback with downloading false.
        if (!updateChecker.update()) checkCallback.onCheckDone(false);
    }
}
