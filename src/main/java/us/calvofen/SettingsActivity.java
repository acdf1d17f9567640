/*
 * Builds the settings screen from a preference XML and wires each entry to its action: sub-screens
 * for account, partner and profile, in-app web pages, a passcode lock and a server-backed
 * moment-reminder toggle. The reminder and passcode checkboxes never change themselves; their
 * listeners start a network request or a passcode screen, and updateUI later copies the stored
 * state back onto the checkboxes. The screen closes when it receives a logout broadcast or a
 * sign-out result. Pausing while the app is not in use can set a screen lock, which the next
 * resume answers by asking for the passcode.
 */
package us.calvofen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.PreferenceName;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	private static final String TAG = SettingsActivity.class.getSimpleName();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it stays live for the whole life of
	 * the activity, even while the screen is stopped.
	 */
	private BroadcastReceiver receiver;

	private LBApplication mApp;
	private SharedPreferences mPref;
	/**
	 * Taken once in onCreate and reused by every later write; each use has to end with commit()
	 * for the change to be saved.
	 */
	private SharedPreferences.Editor mPrefEditor;

	private CheckBoxPreference passcodeLockPref;
	private CheckBoxPreference momentReminderPref;
	private CheckBoxPreference prefFlipProfilePhoto;

	private Preference prefAccount;
	private Preference prefPartner;
	private Preference prefProfile;
	private Preference prefNotificationRingtone;
	private Preference prefNotificationVibrate;

	// --------- Online Information ---------
	private Preference prefFacebook;
	private Preference prefTwitter;
	public static final String FACEBOOK_URL = "http://www.facebook.com/sampleapp";
	public static final String TWITTER_URL = "http://www.twitter.com/sampleapp";

	private Preference prefFAQ;
	public static final String FAQ_URL = "https://s3.amazonaws.com/www.sampleapp.example/faq.html";

	private Preference prefAbout;
	public static final String ABOUT_URL = "https://s3.amazonaws.com/www.sampleapp.example/about.html";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Only
	 * SET_PASSCODE_REQUEST_CODE has its own case; the others fall to the default branch.
	 */
	public static final int SET_PASSCODE_REQUEST_CODE = 0;
	public static final int VIEW_ACCOUNT_REQUEST_CODE = 2;
	public static final int ENTER_PASSCODE_REQUEST_CODE = 3;

	/**
	 * Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so a child that returns 1 is told apart
	 * from both and closes this screen.
	 */
	public static final int SIGN_OUT_RESULT_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mApp = (LBApplication) getApplicationContext();

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		passcodeLockPref = (CheckBoxPreference)findPreference(PreferenceName.IS_PASSCODE_ENABLED.getKey());
		momentReminderPref = (CheckBoxPreference)findPreference(PreferenceName.MOMENT_REMINDERS.getKey());

		prefAccount = (Preference)findPreference("pref_key_account");
		prefPartner = (Preference)findPreference("pref_key_partner");
		prefProfile = (Preference)findPreference("pref_key_profile");
		prefAbout = (Preference)findPreference("pref_key_about");
		prefFAQ = (Preference)findPreference("pref_key_faq");
		prefFacebook = (Preference)findPreference("pref_key_facebook");
		prefTwitter = (Preference)findPreference("pref_key_twitter");

		prefFlipProfilePhoto = (CheckBoxPreference)findPreference(PreferenceName.FLIP_PROFILE_PHOTO.getKey());

		prefNotificationRingtone = findPreference(PreferenceName.NOTIFICATION_RINGTONE.getKey());
		prefNotificationVibrate = findPreference(PreferenceName.NOTIFICATION_VIBRATE.getKey());

		// updateUI must run after every findPreference above, since it writes to those fields; the
		// listeners are attached after the checkboxes already show their stored values.
		updateUI();
		setupListeners();

		setupBroadcastReceiver();
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    FlurryAgent.logEvent("View Settings");
	}

	private void setupBroadcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("us.calvofen.action.logout");

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Closes this screen when a logout is broadcast anywhere in the app, so settings
				// for a signed-out user stay hidden.
				SettingsActivity.this.finish();
			}
		};

		registerReceiver(receiver, intentFilter);

	}

	@Override
	protected void onDestroy(){
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	private void setupListeners()
	{
		momentReminderPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Resources res = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
				alertDialog.setTitle(res.getString(R.string.pref_moment_reminder));
				alertDialog.setMessage(res.getString(R.string.pref_moment_reminder_message));

				// The button is chosen from the value stored in the application, not from
				// newValue. If reminders are on, the dialog offers Disable and sends 0; if they
				// are off, it offers Enable and sends 1.
				if (!mApp.getUserRemindMoment()){
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.enable), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateMomentReminder(PUTRequest.ENABLE_MOMENT_REMINDERS);
						}
					});
				} else {
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.disable), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateMomentReminder(PUTRequest.DISABLE_MOMENT_REMINDERS);
						}
					});
				}

				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alertDialog.show();

				// Returning false keeps the checkbox as it was; it changes only when the server
				// request succeeds and parseResponseFromServer calls updateUI.
				return false;
			}
		});

		passcodeLockPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// newValue is the state the user asked for. Checking opens the passcode setup
				// screen, and the box is ticked only once that screen returns RESULT_OK.
				// Unchecking clears both the flag and the stored passcode at once.
				boolean isChecked = (Boolean)newValue;
				if (isChecked) {
					Intent intent = new Intent(SettingsActivity.this, PasscodeActivity.class);
					intent.putExtra("request_code", PasscodeActivity.SET_PASSCODE_REQUEST_CODE);
					startActivityForResult(intent, SET_PASSCODE_REQUEST_CODE);
				} else {
					mPrefEditor.putBoolean(PreferenceName.IS_PASSCODE_ENABLED.getKey(), false);
					mPrefEditor.putString(PreferenceName.PASSCODE.getKey(), null);
					mPrefEditor.commit();

					updateUI();
				}

				// Returning false stops the framework from saving the new value, because both
				// branches write the flag themselves or leave that to the passcode screen.
				return false;
			}
		});

		prefAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference)
		    {
		    	Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
		    	startActivityForResult(intent, VIEW_ACCOUNT_REQUEST_CODE);

		        return true;
		    }
		});

		prefPartner.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference)
		    {
		    	Intent intent = new Intent(SettingsActivity.this, PartnerSettingActivity.class);
		    	startActivity(intent);

		        return true;
		    }
		});

		prefProfile.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference)
		    {
		    	Intent intent = new Intent(SettingsActivity.this, ProfileSettingActivity.class);
		    	startActivity(intent);

		        return true;
		    }
		});

		setInfoPreferenceOnClickListener(prefAbout, ABOUT_URL);
		setInfoPreferenceOnClickListener(prefFAQ, FAQ_URL);
		setInfoPreferenceOnClickListener(prefFacebook, FACEBOOK_URL);
		setInfoPreferenceOnClickListener(prefTwitter, TWITTER_URL);

		prefFlipProfilePhoto.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				mApp.setResetTimelineAdapter(true);

				// Returning true lets the framework save the new checkbox value; the application
				// flag asks for the timeline adapter to be rebuilt so it picks up the change.
				return true;
			}
		});
	}

	/**
	 * url is final so the anonymous listener can capture it; each call binds one preference to its
	 * own page.
	 */
	private void setInfoPreferenceOnClickListener(Preference pref, final String url)
	{
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference)
			{
				startWebViewActivity(url);
				return true;
			}
		});
	}

	private void startWebViewActivity(String url){
		Intent i = new Intent();
		i.setClass(SettingsActivity.this, WebViewActivity.class);
		i.putExtra("url", url);
		startActivity(i);
	}


	private void updateUI()
	{
		boolean isPasscodeLock = mPref.getBoolean(PreferenceName.IS_PASSCODE_ENABLED.getKey(), false);

		// Only the passcode checkbox is null-checked; the moment-reminder checkbox and the about
		// entry below are used directly.
		if (passcodeLockPref != null){
			if (isPasscodeLock)
				passcodeLockPref.setChecked(true);
			else
				passcodeLockPref.setChecked(false);
		}

		if (mApp.getUserRemindMoment())
			momentReminderPref.setChecked(true);
		else
			momentReminderPref.setChecked(false);

		prefAbout.setSummary(getResources().getString(R.string.pref_version, LBUtil.getVersionName(this)));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Added here and removed in onPause, so the listener is registered only while the screen
		// is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		if (LBUtil.getFlurryEnabled(this)){
			FlurryAgent.onStartSession(this, LBUtil.getFlurryKey(this));
		}

		// A lock set by an earlier onPause is answered here by starting the passcode entry screen.
		// A RESULT_OK from it reaches the default branch of onActivityResult.
		if (LBUtil.isScreenLocked(SettingsActivity.this)){
			Intent i = new Intent();
			i.setClass(SettingsActivity.this, PasscodeActivity.class);
			i.putExtra("request_code", PasscodeActivity.ENTER_PASSCODE_REQUEST_CODE);
			startActivityForResult(i, ENTER_PASSCODE_REQUEST_CODE);
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Runs only when the user is signed in and has left the app, not when moving to another of
		// its screens. Then the analytics session ends and, if a passcode is set, the lock flag is
		// raised for the next onResume to check.
		if (mApp.isSignedIn() && !LBUtil.isUsingApp(this)){
			if (LBUtil.getFlurryEnabled(SettingsActivity.this)){
				FlurryAgent.onEndSession(this);
			}

			if (LBUtil.isPasscodeLockEnabled(this)){
				LBUtil.setScreenLock(this, true);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_OK is handled by request code. Any other result only matters when it equals
		// SIGN_OUT_RESULT_CODE, for example when the account screen returns 1 after sign-out,
		// which finishes this screen too.
		if (resultCode == RESULT_OK){
			switch (requestCode) {
			case SET_PASSCODE_REQUEST_CODE:
				updateUI();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		} else {
			if (resultCode == SIGN_OUT_RESULT_CODE){
				finish();
			}
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{

	}

	private void updateMomentReminder(int updateMode)
	{
		// The progress dialog is handed to the request, which is expected to close it once the
		// request is done.
		LBProgressDialog pd = LBProgressDialog.show(this, "", getResources().getString(R.string.item_updating));
		PUTRequest req = new PUTRequest(updateMode, this, pd);
		req.execute(LBUtil.getURL(this, LBUrl.UPDATE_USER_ACCOUNT));
	}

	/**
	 * Sends the chosen reminder mode to the user-account URL as a multipart PUT and, once a
	 * response arrives, copies the result into the application state.
	 */
	private class PUTRequest extends NetworkRequestFactory {
		private int selectedMomentReminder;

		public PUTRequest(int mode, Context c, LBProgressDialog pd){
			super(c, pd, true);
			selectedMomentReminder = mode;
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			HttpPut p = getHttpPut(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);

			// The mode goes out as its decimal text, "0" to disable or "1" to enable, beside the
			// user's auth token in the same form.
			entity.addPart("user[remind_moment]", new StringBody(String.valueOf(selectedMomentReminder)));
			entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

			p.setEntity(entity);

			return p;
		}

		@Override
		public void parseResponseFromServer(String result) {
			// A null result is ignored: no toast is shown, the application flag keeps its old
			// value, and the checkbox stays unchanged. Any mode other than
			// DISABLE_MOMENT_REMINDERS is stored as enabled.
			if (result != null){
				LBUtil.alertToast(SettingsActivity.this, context.getString(R.string.item_update_success));
				if (selectedMomentReminder == DISABLE_MOMENT_REMINDERS)
					mApp.setUserRemindMoment(false);
				else
					mApp.setUserRemindMoment(true);

				updateUI();
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {

		}

		/**
		 * These values are both the mode chosen in the dialog and the number sent to the server.
		 */
		public static final int DISABLE_MOMENT_REMINDERS = 0;
		public static final int ENABLE_MOMENT_REMINDERS = 1;
	}
}
