/*
 * Collects a sign-up form, checks it field by field, and posts it as one JSON string to the
 * sign-up URL on a background task, then reports the server's reply. The confirm menu item calls
 * sign_up, which fills a JSONObject through get_edit_value and hands its text to do_sign_up.
 * GetDataTask sends that text and passes the reply to parse_sign_up_data on the main thread.
 * mLoadTask holds the running task and is cleared when it finishes; a successful reply ends in a
 * dialog whose button closes the activity.
 */
package cn.brarilin.bio_widget.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.IdCardUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.fielddata.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BioSignUpActivity extends BaseActivity {
	private static final int MENU_BTN_BASE = 100;
	private static final int MENU_SIGN_UP = MENU_BTN_BASE + 1;

	/**
	 * Both launchers use request code 1000, so the caller's onActivityResult sees that code for
	 * this screen.
	 */
	public static void startActivityForResult(Activity act) {
		Intent it = new Intent(act, BioSignUpActivity.class);
		act.startActivityForResult(it, 1000);
	}

	public static void startActivityForResult(Fragment act) {
		Intent it = new Intent(act.getContext(), BioSignUpActivity.class);
		act.startActivityForResult(it, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single confirm item with id 101 (100 + 1), always shown in the action bar;
		// onOptionsItemSelected routes it to sign_up.
		MenuItem item = menu.add(Menu.NONE, MENU_SIGN_UP, Menu.FIRST,
				R.string.btn_confirm);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not matched below.
		switch (item.getItemId()) {
		case MENU_SIGN_UP:
			sign_up();
			break;
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	/**
	 * Trims the field and stores it in _data under the key json. An empty or all-space entry shows
	 * a required-field toast, focuses the field and returns false, so sign_up stops at the first
	 * blank field.
	 */
	private boolean get_edit_value(EditText edit, String json, JSONObject _data) {
		String txt = edit.getText().toString().trim();
		if (TextUtils.isEmpty(txt)) {
			Toast.makeText(this, R.string.error_field_required,
					Toast.LENGTH_SHORT).show();
			edit.requestFocus();
			return false;
		}

		try {
			_data.put(json, txt);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	private void sign_up() {
		JSONObject _data = new JSONObject();

		// Fields are checked in form order and the first failure returns, so later fields are
		// never read. Values are read back from _data for the format checks.
		EditText edit = (EditText) findViewById(R.id.login_userid);
		if (!get_edit_value(edit, "userid", _data)) return;
		// The ID-card check applies only when GlobalConf.isBiod() is true; otherwise any non-empty
		// userid passes.
		if (GlobalConf.isBiod()) {
			if (!IdCardUtils.checkIDCard(JsonFactory.getJson(_data, "userid", ""))) {
				Toast.makeText(this, R.string.error_invalid_idcard,
						Toast.LENGTH_SHORT).show();
				edit.requestFocus();
				return;
			}
		}

		edit = (EditText) findViewById(R.id.login_username);
		if (!get_edit_value(edit, "username", _data)) return;
		edit = (EditText) findViewById(R.id.login_password);
		if (!get_edit_value(edit, "password", _data)) return;

		RadioButton rdo = (RadioButton) findViewById(R.id.login_sex_male);
		try {
			// sex is stored as a boolean: true when the male button is checked, false otherwise.
			_data.put("sex", rdo.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Spinner cbo = (Spinner) findViewById(R.id.login_education);
		try {
			// Education and profession are sent as selected positions in the arrays set up in
			// onCreate, e.g. the third entry goes out as 2.
			_data.put("education", cbo.getSelectedItemPosition());
		} catch (Exception e) {
			e.printStackTrace();
		}

		cbo = (Spinner) findViewById(R.id.login_profession);
		try {
			_data.put("profession", cbo.getSelectedItemPosition());
		} catch (Exception e) {
			e.printStackTrace();
		}

		edit = (EditText) findViewById(R.id.login_major);
		if (!get_edit_value(edit, "major", _data)) return;
		edit = (EditText) findViewById(R.id.login_units);
		if (!get_edit_value(edit, "units", _data)) return;
		edit = (EditText) findViewById(R.id.login_phone);
		if (!get_edit_value(edit, "phone", _data)) return;
		if (!IdCardUtils.isCellPhone(JsonFactory.getJson(_data, "phone", ""))) {
			Toast.makeText(this, R.string.error_invalid_phone,
					Toast.LENGTH_SHORT).show();
			edit.requestFocus();
			return;
		}
		edit = (EditText) findViewById(R.id.login_email);
		if (!get_edit_value(edit, "email", _data)) return;
		if (!IdCardUtils.isEmail(JsonFactory.getJson(_data, "email", ""))) {
			Toast.makeText(this, R.string.error_invalid_email,
					Toast.LENGTH_SHORT).show();
			edit.requestFocus();
			return;
		}
		// Only reached when every required field is filled and the phone and email checks pass.
		do_sign_up(_data.toString());
	}

	private void login_success(String userid, String pwd, String obj) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.bio_login_after_sign_up);
		builder.setPositiveButton(R.string.btn_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				})
		;

		AlertDialog dlg = builder.create();
		dlg.show();

		return;
	}

	private void parse_sign_up_data(String data) {
		// doInBackground returns null when the request throws, so that case lands here as a
		// network failure.
		if (TextUtils.isEmpty(data)) {
			Toast.makeText(this, R.string.error_network_failed,
					Toast.LENGTH_SHORT).show();
			return;
		}

		Log.v(this.getClass().getSimpleName(), data);
		try {
			JSONObject _data = new JSONObject(data);
			// With -1 as the default, a reply without code falls to the default branch and shows
			// the user-not-exist message, like any code other than -5 or 0.
			int _code = JsonFactory.getJson(_data, "code", -1);
			switch (_code) {
			case -5:
				// 用户已存在
				Toast.makeText(this, R.string.error_user_existed,
						Toast.LENGTH_SHORT).show();
				return;
			case 0:
				login_success(JsonFactory.getJson(_data, "userid", ""),
						JsonFactory.getJson(_data, "password_e", ""), data);
				return;
			default:
				Toast.makeText(this, R.string.error_user_notexist,
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			// Reached when the reply is not valid JSON.
			Toast.makeText(this, R.string.error_parse_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	private GetDataTask mLoadTask;

	private void do_sign_up(final String data) {
		// A previous task that is still running is cancelled first. The new task is created and
		// executed from a Handler 10 ms later, on the thread that called do_sign_up.
		if (mLoadTask != null && !mLoadTask.isCancelled()) {
			mLoadTask.cancel(true);
		}

		new Handler().postDelayed(new Runnable() {
			public void run() {
				mLoadTask = new GetDataTask(data);
				mLoadTask.execute();
			}
		}, 10L);
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a running request from delivering its reply to onPostExecute after
		// the activity is gone.
		if (mLoadTask != null && !mLoadTask.isCancelled()) {
			mLoadTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Spinner entries come from string arrays and sign_up sends the selected index, so
		// reordering an array changes what a sent index means.
		Spinner cbo = (Spinner) findViewById(R.id.login_education);
		cbo.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, getResources()
				.getStringArray(R.array.bio_education)));

		cbo = (Spinner) findViewById(R.id.login_profession);
		cbo.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, getResources()
				.getStringArray(R.array.bio_profession)));
	}

	@Override
	protected int getContentView() {
		// Both layouts must contain every view id that sign_up and onCreate look up, since
		// findViewById returns null for an id the layout lacks.
		if (GlobalConf.isIozs())
			return R.layout.activity_iozs_sign_up;

		return R.layout.activity_biod_sign_up;
	}

	/**
	 * Runs one sign-up POST: the progress dialog before, the request off the main thread, then
	 * reply parsing and cleanup back on it.
	 */
	private class GetDataTask extends AsyncTask<Integer, Void, String> {
		String data;

		public GetDataTask(String data) {
			this.data = data;
		}

		@Override
		protected void onPostExecute(String data) {
			// Parsing runs before the dialog closes. Clearing mLoadTask lets do_sign_up and
			// onDestroy see that nothing is running.
			parse_sign_up_data(data);
			mLoadTask = null;
			stopProgressDialog();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// The whole form JSON goes in a single form field named data.
				Map<String, String> mParams = new HashMap<String, String>();
				mParams.put("data", data);
				return HttpUtils.post(GlobalConf.getSignUpUrl(),
						mParams);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			startProgressDialog(R.string.msg_saving);
		}
	}
}
