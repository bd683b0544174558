/*
 * Account page of the main pager: it fills name, user id and join date from a JSON string kept in
 * the "userdata" setting and wires rows to open other screens, among them user info, a web
 * data-admin page, photos, about, manual, settings, species, trace records and workbook upload.
 * While started it is registered with the hosting BaseActivity under its tag, so the activity's
 * back handling can reach it. When activated it sends the activity's handler a message to hide the
 * up arrow. A successful return from user info editing triggers a forced sign-in check.
 */
package cn.brarilin.bio_widget.mains;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.IFragment;
import cn.brarilin.bio_widget.about.BioAboutActivity;
import cn.brarilin.bio_widget.medias.UserAllPhotosActivity;
import cn.brarilin.bio_widget.profiles.MyUserInfoActivity;
import cn.brarilin.bio_widget.settings.SettingsActivity;
import cn.brarilin.bio_widget.species.ColChinaSpeciesActivity;
import cn.brarilin.bio_widget.traces.MyTraceRecordsActivity;
import cn.brarilin.bio_widget.uploads.UploadWorkbooksActivity;
import cn.brarilin.bio_widget.webviews.WebViewsActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.assist.Network;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;

/**
 * A fragment containing a simple view.
 */
public class BioProfileFragment extends Fragment implements IFragment {
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_SAVE = 101;
    private static final int MENU_BTN_SIGN_OUT = 102;
    private static final int MENU_ABOUT_APP = 103;
    private static final int MENU_BTN_SETTING = 104;

    /**
     * Set in onCreate and used by the lifecycle, view and listener code below; the cast fails
     * unless the host is a BaseActivity.
     */
    private BaseActivity activity;

    public BioProfileFragment() {
    }

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static BioProfileFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments Bundle.
        BioProfileFragment fragment = new BioProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered under getTag() only between onStart and onStop, so BioMainActivity's
        // back-press loop reaches this fragment only while it is started.
        activity.registerFragment(getTag(), this);
    }

    @Override
    public void onStop() {
        activity.unregisterFragment(getTag());
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the menu callbacks below to be called; both only defer to the superclass.
        setHasOptionsMenu(true);
        Log.v(getClass().getSimpleName(), "onCreate", getTag());
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads key with an empty-string default; on any exception the trace is printed and the view
     * keeps its previous text.
     */
    private void set_edit_value(TextView view, String key, JSONObject data) {
        try {
            view.setText(JsonFactory.getJson(data, key, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void set_edit_value(TextView view, String val) {
        view.setText(val);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.v(getClass().getSimpleName(), "onCreateView", getTag());
        View rootView = inflater.inflate(R.layout.fragment_bio_mines, container, false);
        getArguments();

        // An empty or absent setting leaves all three views with their layout text; if parsing
        // fails partway, views set before the failure keep their new values.
        final String userdata = activity.getSetting("userdata", "");
        if (!TextUtils.isEmpty(userdata)) {
            try {
                final JSONObject data = new JSONObject(userdata);
                set_edit_value((TextView) rootView.findViewById(R.id.bio_profile_name), "username", data);
                String userid = JsonFactory.getJson(data, "userid", "");
                // A missing userid yields an empty string, so the format still shows its fixed
                // text.
                set_edit_value((TextView) rootView.findViewById(R.id.bio_profile_userid), activity.getString(R.string.bio_profile_userid_fmt, userid));
                String date_joined = JsonFactory.getJson(data, "date_joined", "");
                set_edit_value((TextView) rootView.findViewById(R.id.bio_profile_regit), activity.getString(R.string.bio_profile_regist_fmt, date_joined));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rootView.findViewById(R.id.bio_profile_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUserInfoActivity.startActivityForResult(BioProfileFragment.this);
            }
        });
        rootView.findViewById(R.id.bio_admin_all_datasets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = GlobalConf.getDataAdminUrl();
                WebViewsActivity.startActivityForResult(BioProfileFragment.this, R.string.bio_admin_all_datasets, url);
            }
        });
        rootView.findViewById(R.id.bio_user_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAllPhotosActivity.startActivity(BioProfileFragment.this);
            }
        });
        rootView.findViewById(R.id.bio_about_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BioAboutActivity.startActivity(BioProfileFragment.this);
            }
        });
        rootView.findViewById(R.id.bio_user_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = GlobalConf.getUserManualUrl();
                WebViewsActivity.startActivityForResult(BioProfileFragment.this, R.string.bio_user_manual_links, url);
            }
        });
        rootView.findViewById(R.id.bio_sys_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.startActivityForResult(BioProfileFragment.this);
            }
        });
        rootView.findViewById(R.id.bio_species_2018).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColChinaSpeciesActivity.startActivityForResult(BioProfileFragment.this);
            }
        });
        rootView.findViewById(R.id.bio_user_routes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTraceRecordsActivity.startActivity(BioProfileFragment.this);
            }
        });
        rootView.findViewById(R.id.bio_sync_up_all_datasets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload flow: no connection shows a toast and stops; Wi-Fi opens the upload
                // screen directly; any other connection first asks for confirmation, where confirm
                // opens it and cancel only closes the dialog.
                if (!Network.isConnected(activity)) {
                    Toast.makeText(activity, R.string.msg_err_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Network.isWifiConnected(activity))
                    UploadWorkbooksActivity.startActivityForResult(activity);
                else {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.btn_confirm)
                            .setMessage(R.string.msg_not_wifi_network)
                            .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    UploadWorkbooksActivity.startActivityForResult(activity);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // 1016: request code used when the user info was modified
        if (responseCode == Activity.RESULT_OK && requestCode == StaticConst.RequestCodeUserInfo) {
            // Any other result passes straight to the superclass.
            UserStoreUtil.check_sign_in_force(activity);
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onActivated() {
        Log.v(getClass().getSimpleName(), "onActivated", getTag());
        // The null check covers a host whose getHandler returns null; BioMainActivity always
        // creates one.
        Handler handler = activity.getHandler();
        // 2: enable or disable the back button; arg1 0 disables it
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(StaticConst.MSG_UPDATE_HOMEUP, 0, 0));
    }

    @Override
    public CharSequence getTitle() {
        // Same resource as the adapter's fallback for page 3, so the bar shows the same title
        // whether or not this fragment is found by tag.
        return getString(R.string.title_fragment_profile);
    }

    @Override
    public CharSequence getSubTitle() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the press, so the activity goes on to the bottom sheet and the quit
        // confirmation.
        return false;
    }
}
