/*
 * Shows a settings screen built from a preference XML resource inside the activity's container,
 * with chosen preferences showing their current value as their summary. onCreate sets an optional
 * title from the intent, then passes MyPreferenceFragment the resource id and the keys to bind.
 * One static change listener rewrites summaries: list preferences show the entry label for the
 * stored value, and text preferences show the text itself. The fragment also gives every category
 * and item the app's own layouts.
 */
package cn.brarilin.bio_widget.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import cn.brarilin.BaseActivity;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.fielddata.R;

public class SettingsActivity extends BaseActivity {

  /**
   * Started with RequestCodeSettings so the caller can recognise the result in onActivityResult;
   * the Fragment overload below does the same for a support fragment.
   */
  public static void startActivityForResult(Activity activity) {
    Intent intent = new Intent(activity, SettingsActivity.class);
    activity.startActivityForResult(intent, StaticConst.RequestCodeSettings);
  }

  public static void startActivityForResult(Fragment fragment) {
    Intent intent = new Intent(fragment.getContext(), SettingsActivity.class);
    fragment.startActivityForResult(intent, StaticConst.RequestCodeSettings);
  }

  /**
   * The title key is read from the Intent extras, while the id and bindings keys are read from the
   * fragment arguments.
   */
  public static String ARG_PREFERENCE_TITLE = "preference_title";
  public static String ARG_PREFERENCE_ID = "preference_id";
  public static String ARG_BINDINGS = "bindings";

  /**
   * A preference value change listener that updates the preference's summary to reflect its new
   * value.
   */
  private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
          new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
              String stringValue = value.toString();

              if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, which
                // clears the summary. For example, value "2" with entry values ["1","2"] shows
                // entries[1].
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

              } else if (preference instanceof EditTextPreference) {
                // Empty text leaves the previous summary in place instead of blanking it.
                if (!TextUtils.isEmpty(stringValue)) {
                  preference.setSummary(stringValue);
                }
              }
              // Returning true lets the new value be saved.
              return true;
            }
          };

  /**
   * Binds a preference's summary to its value. More specifically, when the
   * preference's value is changed, its summary (line of text below the
   * preference title) is updated to reflect the value. The summary is also
   * immediately updated upon calling this method. The exact display format is
   * dependent on the type of preference.
   *
   * @see #sBindPreferenceSummaryToValueListener
   */
  private static void bindPreferenceSummaryToValue(Preference preference) {
    // Setting the listener replaces any listener already on the preference. It is then called once
    // with the stored value, or "" when unset, so the summary is right as soon as the screen
    // opens. getString throws ClassCastException if the stored value under the key is not a
    // String.
    preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Home closes the screen; every other item is also reported as handled.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return true;
  }

  /**
   * Shows the preference resource passed in the arguments and binds the summaries
   * of the listed keys, or of all preferences when no keys are given.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class MyPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      // Arguments must be set, with a valid XML resource id under ARG_PREFERENCE_ID.
      int rid = args.getInt(ARG_PREFERENCE_ID);
      addPreferencesFromResource(rid);

      String[] bindings = args.getStringArray(ARG_BINDINGS);
      PreferenceScreen prefScreen = getPreferenceScreen();
      if (bindings != null) {
        for (String key : bindings) {
          // Each key must exist in the resource, since findPreference gives null for an unknown
          // key and the bind call then fails.
          bindPreferenceSummaryToValue(findPreference(key));
        }
      } else {
        // Without a key list, every leaf preference in the screen is bound.
        bindPreferences(prefScreen);
      }

      setHasOptionsMenu(true);
      setLayoutResource(prefScreen);
    }

    /**
     * Recurses through screens and categories and binds only leaves. Leaves that are neither list
     * nor text preferences get the listener, but their summary is left unchanged.
     */
    private void bindPreferences(Preference pref) {
      if (pref instanceof PreferenceScreen) {
        PreferenceScreen prefScreen = (PreferenceScreen) pref;
        int nCount = prefScreen.getPreferenceCount();
        for (int i = 0; i < nCount; i++) {
          bindPreferences(prefScreen.getPreference(i));
        }

      } else if (pref instanceof PreferenceCategory) {
        PreferenceCategory prefCategory = (PreferenceCategory) pref;
        int nCount = prefCategory.getPreferenceCount();
        for (int i = 0; i < nCount; i++) {
          bindPreferences(prefCategory.getPreference(i));
        }

      } else {
        bindPreferenceSummaryToValue(pref);
      }
    }

    /**
     * Categories get the category layout and leaves get the item layout; the root screen itself
     * keeps its own.
     */
    private void setLayoutResource(Preference pref) {
      if (pref instanceof PreferenceScreen) {
        PreferenceScreen prefScreen = (PreferenceScreen) pref;
        int nCount = prefScreen.getPreferenceCount();
        for (int i = 0; i < nCount; i++) {
          setLayoutResource(prefScreen.getPreference(i));
        }

      } else if (pref instanceof PreferenceCategory) {
        PreferenceCategory prefCategory = (PreferenceCategory) pref;
        prefCategory.setLayoutResource(R.layout.preference_category);

        int nCount = prefCategory.getPreferenceCount();
        for (int i = 0; i < nCount; i++) {
          setLayoutResource(prefCategory.getPreference(i));
        }

      } else {
        pref.setLayoutResource(R.layout.preference);
      }
    }
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_settings;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String title = intent.getStringExtra(ARG_PREFERENCE_TITLE);
    if (!TextUtils.isEmpty(title)) {
      setTitle(title);
    }

    // Only these keys get value summaries; other preferences keep the summaries from the XML.
    String[] bindings = {
            "maptypes_list",
            "maplevel_value",
            "loctypes_list",
            "locfreq_value",
            "locdist_value",
            "locaccu_value",
    };
    FragmentManager fmgr = getFragmentManager();
    FragmentTransaction ftrans = fmgr.beginTransaction();
    PreferenceFragment fmact = new MyPreferenceFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_PREFERENCE_ID, R.xml.pref_gridmap_options);
    args.putStringArray(ARG_BINDINGS, bindings);

    fmact.setArguments(args);
    ftrans.replace(R.id.as_container, fmact);
    ftrans.commit();
  }
}
