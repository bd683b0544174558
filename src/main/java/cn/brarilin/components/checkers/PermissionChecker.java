/*
 * Walks a fixed queue of permission groups and asks the user for the first group whose leading
 * permission is not yet granted. verifyPermissions pops groups in order and stops at the first
 * request it sends. The activity's permission result must then be passed to checkPermissions. That
 * method matches the request code of the group last popped, shows the group's message on a denial,
 * and otherwise resumes the queue. True from either method means no group is left to request.
 */
package cn.brarilin.components.checkers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import cn.brarilin.fielddata.R;

import java.util.ArrayList;

public class PermissionChecker {
    private Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity=activity;
        initPermissions();
    }

    private class PermissionData {
        public int requestCode;
        public String[] permissions = {};
        public int messageResId;

        public PermissionData(int code, String[] permissions, int messageResId) {
            this.requestCode = code;
            this.permissions = permissions;
            this.messageResId = messageResId;
        }
    }

    private ArrayList<PermissionData> permissionDatas;
    PermissionData permissionData;

    /**
     * Request codes 1 to 5 tie each group to its denial message; checkPermissions matches on these
     * codes, so they must stay distinct.
     */
    private void initPermissions() {
        permissionDatas = new ArrayList<>();

        permissionDatas.add(new PermissionData(1, new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE},
                R.string.error_no_writable_sdcard));
        permissionDatas.add(new PermissionData(2, new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
        }, R.string.error_no_location_access));
        permissionDatas.add(new PermissionData(3, new String[]{
                android.Manifest.permission.CAMERA
        }, R.string.error_no_media_access));
        permissionDatas.add(new PermissionData(4, new String[]{
                android.Manifest.permission.RECORD_AUDIO,
        }, R.string.error_no_audio_access));
        permissionDatas.add(new PermissionData(5, new String[]{
                android.Manifest.permission.READ_PHONE_STATE,
        }, R.string.error_no_phone_state_access));
    }

    public boolean verifyPermissions() {// Check the pending permission sets one by one
        while (permissionDatas.size() > 0) {
            permissionData = permissionDatas.get(0);
            // The group leaves the queue before its request, so a denied group is not asked again
            // by this instance.
            permissionDatas.remove(0);
            // Only the first permission of a group is tested; an empty group counts as granted and
            // is skipped.
            if (!(permissionData.permissions.length==0|| ActivityCompat.checkSelfPermission(activity, permissionData.permissions[0]) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity, permissionData.permissions, permissionData.requestCode);
                return false;//Trigger next check when permission granted
            }
            //Goto next one to check
        }
         return true;
    }

    private boolean innerCheckPermissions(int[] grantResults) {
        for (int ret : grantResults) {
            if (ret != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean checkPermissions(int requestCode, String[] permissions,
                                    int[] grantResults) {
        // Null means verifyPermissions never popped a group, and a different code belongs to some
        // other request; both are ignored.
        if (permissionData == null) return false;
        if (requestCode != permissionData.requestCode) return false;
        // A single denied result anywhere in the group stops the chain after the toast.
        if (!innerCheckPermissions(grantResults)) {
            Toast.makeText(activity, permissionData.messageResId, Toast.LENGTH_LONG).show();
            return false;//not to be continue
        }
        return verifyPermissions();//Try the next set
    }
}
