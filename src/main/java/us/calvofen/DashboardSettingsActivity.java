/*
 * Runs the dashboard settings screen: it binds the layout rows, fills the local toggles from
 * application and shared-preference state, and starts two background requests that fetch the
 * pending invitations and the account's moment-reminder flag. The invitations and reminder rows
 * stay disabled until those replies arrive. One click listener dispatches on view id to open other
 * screens, flip local flags, show dialogs, or send a PUT that changes the reminder flag on the
 * server and, on success, copies it into the application object and checkbox. Sign-out clears
 * cached state and broadcasts a logout action, which this activity's own receiver answers by
 * finishing.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.custom.LBCustomRequestListDialog;
import us.calvofen.custom.LBCustomRingtoneDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.model.LBUser;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.SignOutAndGCMDeregistrationDELETE;
import us.calvofen.network.UserAccountGETRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.PreferenceName;

public class DashboardSettingsActivity extends LBActivity {

	private static final String TAG = "DashboardSettingsActivity";

	/**
	 * Request codes are passed to startActivityForResult and matched in onActivityResult.
	 * SIGN_OUT_RESULT_CODE is compared against the result code instead, and its value 1 equals
	 * Activity.RESULT_FIRST_USER, so it cannot collide with RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	public static final int SET_PASSCODE_REQUEST_CODE = 0; 
	public static final int SIGN_OUT_RESULT_CODE = 1; 
	public static final int VIEW_ACCOUNT_REQUEST_CODE = 2; 
	public static final int ENTER_PASSCODE_REQUEST_CODE = 3;

	/**
	 * Passed as the "url" extra, with a localized title, when the terms row opens the web view
	 * screen.
	 */
	public static final String TERMS_OF_SERVICE_URL = "http://appsite.example/termsofservice";
	public static final String FAQ_URL = "https://static.appsite.example/faq.html";
	public static final String ABOUT_URL = "https://static.appsite.example/about.html";
	public static final String TWITTER_URL = "http://www.twitter.com/exampleapp";
	public static final String FACEBOOK_URL = "http://www.facebook.com/exampleapp";

	// Declarations
	private LinearLayout dashboardPrefAccount;
	private LinearLayout dashboardPrefProfile;
	private LinearLayout dashboardPrefNotifications;
	private RelativeLayout dashboardPrefRequests;
	private TextView dashboardPrefRequestsTitle;
	private TextView dashboardPrefRequestsCount;
	private RelativeLayout dashboardPrefMomentReminder;
	private TextView dashboardPrefMomentReminderTitle;
	private RelativeLayout dashboardPrefSaveToCameraRoll;
	private RelativeLayout dashboardPrefFilpProfilePhoto;
	private RelativeLayout dashboardPrefPasscode;
	private RelativeLayout dashboardPrefUnits;

	private CheckBox momentsCheckBox;
	private CheckBox cameraCheckBox;
	private CheckBox flipProfileCheckBox;
	private CheckBox passCodeCheckBox;

	private LinearLayout dashboardPrefConnectToUs;
	private LinearLayout dashboardPrefTermsOfService;
	private LinearLayout dashboardPrefArchive;

	private TextView dashboardAppVersionTextView;
	private Button dashboardSignOutButton;
	private BroadcastReceiver receiver;
	private LBApplication mApp;
	/**
	 * mPref and mPrefEditor both come from the default shared preferences. The passcode toggle
	 * writes through the editor and updateUI reads back through mPref, so the two must keep
	 * pointing at the same file.
	 */
	private SharedPreferences mPref; 
	private SharedPreferences.Editor mPrefEditor;
	/**
	 * Starts as an empty list and is replaced by the parsed list when the invitations request
	 * succeeds. The requests dialog receives whatever reference this field holds at click time.
	 */
	private ArrayList<LBInvitation> invitations;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard_settings);

		// Setup Custom Action Bar
		ActionBar actionbar = getActionBar(); 
		if (actionbar != null) {
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			actionbar.setDisplayShowTitleEnabled(true);
		}

		// The cast requires the manifest to declare LBApplication as the application class;
		// otherwise it throws ClassCastException here.
		mApp = (LBApplication) getApplicationContext(); 
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		// XML Layout
		dashboardPrefAccount = (LinearLayout) findViewById(R.id.dashboard_settings_account_linearLayout);
		dashboardPrefProfile = (LinearLayout) findViewById(R.id.dashboard_settings_profile_linearLayout);
		dashboardPrefNotifications = (LinearLayout) findViewById(R.id.dashboard_settings_notifications_linearLayout);
		dashboardPrefRequests = (RelativeLayout) findViewById(R.id.dashboard_settings_requests_relativeLayout);
		dashboardPrefRequestsTitle = (TextView) findViewById(R.id.dashboard_settings_requests_textView);
		dashboardPrefRequestsCount = (TextView) findViewById(R.id.dashboard_requests_count);
		dashboardPrefMomentReminder = (RelativeLayout) findViewById(R.id.dashboard_settings_moment_reminders_relativeLayout);
		dashboardPrefMomentReminderTitle = (TextView) findViewById(R.id.dashboard_settings_moments_textView);
		dashboardPrefSaveToCameraRoll = (RelativeLayout) findViewById(R.id.dashboard_settings_camera_relativeLayout);
		dashboardPrefFilpProfilePhoto = (RelativeLayout) findViewById(R.id.dashboard_settings_flip_profile_relativeLayout);
		dashboardPrefPasscode = (RelativeLayout) findViewById(R.id.dashboard_settings_passcode_relativeLayout);
		dashboardPrefUnits = (RelativeLayout) findViewById(R.id.dashboard_settings_units_relativeLayout);

		momentsCheckBox = (CheckBox) findViewById(R.id.dashboard_settings_moments_checkbox);
		cameraCheckBox = (CheckBox) findViewById(R.id.dashboard_settings_camera_checkbox);
		flipProfileCheckBox = (CheckBox) findViewById(R.id.dashboard_settings_flip_profile_checkbox);
		passCodeCheckBox = (CheckBox) findViewById(R.id.dashboard_settings_passcode_checkbox);

		dashboardPrefConnectToUs = (LinearLayout) findViewById(R.id.dashboard_settings_connect_linearLayout);
		dashboardPrefTermsOfService = (LinearLayout) findViewById(R.id.dashboard_settings_terms_linearLayout);
		dashboardPrefArchive  = (LinearLayout) findViewById(R.id.dashboard_settings_archive_linearLayout);

		dashboardAppVersionTextView = (TextView) findViewById(R.id.dasboard_appVersion_textView);
		dashboardSignOutButton = (Button) findViewById(R.id.dashboard_signout_button);
		invitations = new ArrayList<LBInvitation>();

		// Updating UI 
		dashboardPrefRequests.setEnabled(false);
		dashboardPrefMomentReminder.setEnabled(false);

		// All views are bound above this point because the asynchronous callbacks started here
		// write to them. The receiver is registered last and is unregistered in onDestroy.
		updateInvitationsUI(); 
		updateMomentReminderUI();
		updateUI();
		setupListeners();
		setupBroadcastReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logged on every start, including each return from a child screen, not only on first
		// creation.
		FlurryAgent.logEvent("View Settings");		
	}

	/**
	 * The sign-out handler sends this same action, so this screen finishes itself right after it
	 * launches the splash screen.
	 */
	private void setupBroadcastReceiver() {
		// Register broadcast to receive the logout message 
		IntentFilter iff = new IntentFilter();
		iff.addAction("us.calvofen.action.logout");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish(); 				
			}
		};
		registerReceiver(receiver, iff);
	}

	@Override
	protected void onDestroy() {
		// This is paired with the registration in onCreate. If it were left out, the activity
		// would leak the receiver when destroyed.
		unregisterReceiver(receiver);
		super.onDestroy(); 
	}
	
	// Set-up the listeners for all the preferences in the dashboard.
	private void setupListeners() {
		dashboardPrefAccount.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefProfile.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefNotifications.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefRequests.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefMomentReminder.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefSaveToCameraRoll.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefFilpProfilePhoto.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefPasscode.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefUnits.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefConnectToUs.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefTermsOfService.setOnClickListener(dashboardSettinsOnClickListener);
		dashboardPrefArchive.setOnClickListener(dashboardSettinsOnClickListener); 
		dashboardSignOutButton.setOnClickListener(dashboardSettinsOnClickListener);
	}

	/**
	 * A single listener serves every row registered in setupListeners. Its case labels must match
	 * those view ids; any other id falls through to default and does nothing.
	 */
	private View.OnClickListener dashboardSettinsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.dashboard_settings_account_linearLayout:
				Intent accountIntent = new Intent(DashboardSettingsActivity.this, AccountActivity.class);
				// Started for result so that a SIGN_OUT_RESULT_CODE returned by the account screen
				// makes onActivityResult finish this screen as well.
				startActivityForResult(accountIntent, VIEW_ACCOUNT_REQUEST_CODE);
				break; 
			case R.id.dashboard_settings_profile_linearLayout:
				FlurryLog.logEventWithOriginParam("Profile_View_Own", "settings");
				Intent viewProfileIntent = new Intent(DashboardSettingsActivity.this, ProfileActivity.class);
				startActivity(viewProfileIntent);
				break; 
			case R.id.dashboard_settings_notifications_linearLayout:
				LBCustomRingtoneDialog d = new LBCustomRingtoneDialog(DashboardSettingsActivity.this, R.style.CustomDialogTheme);
				d.show();
				break; 
			case R.id.dashboard_settings_requests_relativeLayout:
				FlurryLog.logEvent("Request_Show");
				// The dialog gets the row, title and count views together with the invitations
				// list, so it can update the displayed count itself after the user acts on a
				// request.
				LBCustomRequestListDialog requestDialog = new LBCustomRequestListDialog(DashboardSettingsActivity.this, 
						R.style.CustomDialogTheme, 
						dashboardPrefRequests, 
						dashboardPrefRequestsTitle, 
						dashboardPrefRequestsCount, 
						invitations);
				requestDialog.show();
				break; 
			case R.id.dashboard_settings_moment_reminders_relativeLayout:
				// Alert Dialog Moment Reminder 
				Resources res = getResources();
				AlertDialog alertDialog = new AlertDialog.Builder(DashboardSettingsActivity.this).create();
				alertDialog.setTitle(res.getString(R.string.pref_moment_reminder)); 
				alertDialog.setMessage(res.getString(R.string.pref_moment_reminder_message));

				// The button is chosen from the cached flag in mApp. updateMomentReminderUI fills
				// that flag from the server, and PUTRequest updates it on success. For example,
				// with the flag false the dialog offers Enable, which sends a PUT with value 1.
				if (!mApp.getUserRemindMoment()) {
					// Enable reminder only if it is not already enabled 
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.enable), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateMomentReminder(PUTRequest.ENABLE_MOMENT_REMINDERS);
						}
					});
				} else {
					// Disable reminder if it is enabled
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.disable), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateMomentReminder(PUTRequest.DISABLE_MOMENT_REMINDERS);
						}
					});
				}

				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
				break; 
			case R.id.dashboard_settings_camera_relativeLayout: 
				// The checkbox is the source for the current state, and the app setting and
				// checkbox are always written together so they stay in step. updateUI syncs them
				// from mApp when the screen is created.
				if (cameraCheckBox.isChecked()) {
					mApp.setSavePhotoToLocal(false);
					cameraCheckBox.setChecked(false);
				} else {
					mApp.setSavePhotoToLocal(true);
					cameraCheckBox.setChecked(true);
				}
				LBUtil.alertToast(DashboardSettingsActivity.this, getString(R.string.item_update_success));
				break;
			case R.id.dashboard_settings_flip_profile_relativeLayout: 
				if (flipProfileCheckBox.isChecked()) {
					mApp.setFlipProfilePhoto(false);
					flipProfileCheckBox.setChecked(false);
				} else {
					mApp.setFlipProfilePhoto(true);
					flipProfileCheckBox.setChecked(true);
				}
				LBUtil.alertToast(DashboardSettingsActivity.this, getString(R.string.item_update_success));
				break;
			case R.id.dashboard_settings_passcode_relativeLayout: 
				boolean passcodeEnabled = passCodeCheckBox.isChecked(); 
				// Turning the passcode off clears both the flag and the stored passcode, then
				// commits synchronously so that updateUI reads the new values through mPref.
				// Turning it on hands off to the passcode screen, and the checkbox changes only if
				// that screen returns RESULT_OK.
				if (passcodeEnabled) {
					// Passcode is on - remove it
					mPrefEditor.putBoolean(PreferenceName.IS_PASSCODE_ENABLED.getKey(), false);
					mPrefEditor.putString(PreferenceName.PASSCODE.getKey(), null);
					mPrefEditor.commit();

					updateUI();
					LBUtil.alertToast(DashboardSettingsActivity.this, getString(R.string.passcode_disable));
				} else {
					// Passcode is off - prompt for adding a passcode
					Intent setPasscodeIntent = new Intent(DashboardSettingsActivity.this, PasscodeActivity.class);
					setPasscodeIntent.putExtra("request_code", SET_PASSCODE_REQUEST_CODE);
					startActivityForResult(setPasscodeIntent, SET_PASSCODE_REQUEST_CODE);
				}
				break;
			case R.id.dashboard_settings_units_relativeLayout: 
				Intent unitsIntent = new Intent(DashboardSettingsActivity.this, UnitsSettingsActivity.class);
				startActivity(unitsIntent);
				break; 
			case R.id.dashboard_settings_connect_linearLayout:
				Intent connectIntent = new Intent(DashboardSettingsActivity.this, ConnectToUsActivity.class);
				startActivity(connectIntent);
				break;
			case R.id.dashboard_settings_terms_linearLayout:
				Intent intent = new Intent();
				intent.setClass(DashboardSettingsActivity.this, WebViewActivity.class);
				intent.putExtra("url", TERMS_OF_SERVICE_URL);
				intent.putExtra("title", getString(R.string.dashboard_pref_terms_of_service));
				startActivity(intent);
				break;
			case R.id.dashboard_settings_archive_linearLayout: 
				Intent archiveIntent = new Intent(DashboardSettingsActivity.this, ArchiveActivity.class);
				startActivity(archiveIntent);
				break; 
			case R.id.dashboard_signout_button: 
				//Logout user
				AlertDialog logoutAlertDialog = new AlertDialog.Builder(DashboardSettingsActivity.this).create();
				logoutAlertDialog.setMessage(getResources().getString(R.string.stop_lovebyting));
				// The deregistration request is built before clearAllCache, while the registration
				// id and auth token are still available. It is skipped when there is no
				// registration id, but the local sign-out continues either way.
				logoutAlertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Remove token on server
						if (mApp.getGCMRegistrationId() != null) {
							SignOutAndGCMDeregistrationDELETE signOutAndGCMDeregistration = new SignOutAndGCMDeregistrationDELETE(DashboardSettingsActivity.this);
							signOutAndGCMDeregistration.execute(LBUtil.getURL(DashboardSettingsActivity.this, LBUrl.SIGN_OUT_AND_DEREGISTER_DEVICE_TOKEN.setIdAndAuthToken(mApp.getGCMRegistrationId(), mApp.getAuthToken())));
						}
						
						FlurryAgent.logEvent("Logout User");
						
						mApp.clearAllCache();
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction("us.calvofen.action.logout");
						sendBroadcast(broadCastIntent);
						Intent intent = new Intent(DashboardSettingsActivity.this, SplashPageActivity.class);
						// With FLAG_ACTIVITY_CLEAR_TOP, if the splash screen is already in the
						// task, the activities above it are finished instead of a second copy
						// being stacked on top.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(intent);
					}
				});
				logoutAlertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				logoutAlertDialog.show();
				break;  
			default:
				break;
			}
		}
	};

	/**
	 * Re-syncs the passcode, flip and camera checkboxes from stored state and sets the version
	 * label. It runs in onCreate, after the passcode is turned off, and when setting a passcode
	 * returns RESULT_OK.
	 */
	private void updateUI(){
		boolean isPasscodeLock = mPref.getBoolean(PreferenceName.IS_PASSCODE_ENABLED.getKey(), false);

		if (dashboardPrefPasscode != null) {
			if(isPasscodeLock){
				passCodeCheckBox.setChecked(true);
			} else {
				passCodeCheckBox.setChecked(false);
			}	
		}   
		if(mApp.getFlipProfilePhoto()){
			flipProfileCheckBox.setChecked(true);
		} else {
			flipProfileCheckBox.setChecked(false);
		}	

		if(mApp.getSavePhotoToLocal()){
			cameraCheckBox.setChecked(true);
		} else {
			cameraCheckBox.setChecked(false);
		}
		
		// Set up version number TextView for settings page
		dashboardAppVersionTextView.setText(getResources().getString(R.string.dashboard_pref_version,LBUtil.getVersionName(this)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An analytics session starts on every resume only when analytics is enabled. The matching
		// end in onPause is conditional, so not every start here is followed by an end from this
		// screen.
		if(LBUtil.getFlurryEnabled(this)) {
			FlurryAgent.onStartSession(this, LBUtil.getFlurryKey(this));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// If the user left the app, end the session and lock the screen
		if (mApp.isSignedIn() && !LBUtil.isUsingApp(this)) {
			if(LBUtil.getFlurryEnabled(this)) {
				FlurryAgent.onEndSession(this);
			}
			if(LBUtil.isPasscodeLockEnabled(this)){
				LBUtil.setScreenLock(this, true);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the set-passcode request refreshes the checkboxes; other RESULT_OK
		// replies go to the superclass. SIGN_OUT_RESULT_CODE finishes the screen whatever request
		// produced it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SET_PASSCODE_REQUEST_CODE:
				updateUI();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		} else if (resultCode == SIGN_OUT_RESULT_CODE) {
			// Logout the user from the app
			finish(); 
		}
	}

	// Inner class to handle the PUT request for updating user
	// Particularly, updating user account of user 
	private class PUTRequest extends NetworkRequestFactory {

		/**
		 * These values are sent as the user[remind_moment] form field: 1 turns reminders on and 0
		 * turns them off.
		 */
		public static final int ENABLE_MOMENT_REMINDERS = 1;
		public static final int DISABLE_MOMENT_REMINDERS = 0;
		private int selectedMomentReminder;

		/**
		 * The progress dialog shown by updateMomentReminder is handed to the base class along with
		 * the chosen mode.
		 */
		public PUTRequest(int selectedMomentReminder, Context context, LBProgressDialog progressDialog) {
			super(context, progressDialog, true);
			this.selectedMomentReminder = selectedMomentReminder; 
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
			HttpPut httpPut = getHttpPut(url);
			
			// The multipart body carries two text parts: the reminder value as "1" or "0", and the
			// auth token. The token therefore travels in the body rather than in the URL built in
			// updateMomentReminder.
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.STRICT); 
			mpEntity.addPart("user[remind_moment]", new StringBody(String.valueOf(selectedMomentReminder))); 
			mpEntity.addPart("auth_token", new StringBody(mApp.getAuthToken())); 
			
			httpPut.setEntity(mpEntity); 

			return httpPut;
		}

		@Override
		public void parseResponseFromServer(String result) {
			// A null result is treated as failure, and nothing local changes, so the checkbox and
			// the cached flag keep their previous values.
			if (result != null) {
				LBUtil.alertToast(DashboardSettingsActivity.this, context.getString(R.string.item_update_success));
				
				// Any value other than DISABLE_MOMENT_REMINDERS is treated as enable. With the two
				// constants above, 0 unchecks the box and 1 checks it.
				if (selectedMomentReminder == DISABLE_MOMENT_REMINDERS) {
					mApp.setUserRemindMoment(false);
					momentsCheckBox.setChecked(false);
				} else {
					mApp.setUserRemindMoment(true);
					momentsCheckBox.setChecked(true);
				}
			}
		}

		@Override
		public void additionalExceptionHandling(int errorCode) {
		}
	}

	/**
	 * Fires a GET carrying the auth token. The reply is handled later in
	 * invitationGETRequest.parseResponseFromServer, which updates the row and the invitations
	 * field.
	 */
	private void updateInvitationsUI() {
		invitationGETRequest invitationGETRequest = new invitationGETRequest(this); 
		invitationGETRequest.execute(LBUtil.getURL(this, LBUrl.GET_INVITATION_FOR_ME.setAuthToken(mApp.getAuthToken()))); 
	}

	private void updateMomentReminderUI() {
		// On a non-null user, this stores the server's flag, enables the reminder row and darkens
		// its title. onFailed does nothing, so after a failed request the row stays disabled as
		// set in onCreate. Both branches of the inner if set the checkbox to the same value.
		UserAccountGETRequest userAccountGET = new UserAccountGETRequest(this, new UserAccountGETRequest.UserAccountGETRequestCallback() {
			public void onComplete(LBUser user) {
				if (user != null) {
					boolean remindMoment = user.getRemindMoment();
					mApp.setUserRemindMoment(remindMoment);

					dashboardPrefMomentReminder.setEnabled(true);
					dashboardPrefMomentReminderTitle.setTextColor(getResources().getColor(android.R.color.black));

					if (remindMoment) {
						// Moment reminders is enabled
						momentsCheckBox.setChecked(remindMoment);
					} else {
						// Moment reminders is disabled
						momentsCheckBox.setChecked(remindMoment);
					}
				}
			}

			public void onFailed() {
			}
		});
		userAccountGET.execute(LBUtil.getURL(this, LBUrl.GET_USER_ACCOUNT.setAuthToken(mApp.getAuthToken())));
	}

	private class invitationGETRequest extends NetworkRequestFactory {
		/**
		 * Unlike PUTRequest, it is built without a progress dialog, so the fetch runs without
		 * blocking the screen.
		 */
		public invitationGETRequest(Context context) {
			super(context);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
			return getHttpGet(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			if (result != null) {
				try {
					// The Joda module lets Jackson read Joda date-time fields. Turning off
					// FAIL_ON_UNKNOWN_PROPERTIES means extra fields from the server are skipped
					// instead of aborting the whole parse.
					ObjectMapper objectMapper = new ObjectMapper();
					objectMapper.registerModule(new JodaModule());
					objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

					// The parsed list replaces the field, and the same list is stored in mApp
					// below. The cast works because Jackson builds an ArrayList for a List target
					// by default.
					invitations = (ArrayList<LBInvitation>) objectMapper.readValue(result, new TypeReference<List<LBInvitation>>() {
					});

					if (invitations != null) {
						
						int invitationsCount = invitations.size(); 
						mApp.setInvitations(invitations);
						
						// For example, with 3 invitations the row is enabled and shows "3" in
						// black. With none, the row is disabled and shows "0" in gray, while the
						// title stays black in both cases.
						if (invitationsCount > 0) {
						dashboardPrefRequests.setEnabled(true);
						dashboardPrefRequestsTitle.setTextColor(getResources().getColor(android.R.color.black));
						dashboardPrefRequestsCount.setTextColor(getResources().getColor(android.R.color.black));
						dashboardPrefRequestsCount.setText(Integer.toString(invitationsCount));
						}
						else {
							dashboardPrefRequests.setEnabled(false);
							dashboardPrefRequestsTitle.setTextColor(getResources().getColor(android.R.color.black));
							dashboardPrefRequestsCount.setTextColor(getResources().getColor(R.color.CalvofenBackgroundGray));
							dashboardPrefRequestsCount.setText("0");
						}
					}
				} catch (Exception e) {
					// Any parse or UI exception is only logged. The row then keeps its previous
					// state, which is disabled after onCreate.
					LBLog.e(TAG, e.toString());
				}
				// These log lines also run after a failed parse, because they sit outside the try
				// block.
				LBLog.v(TAG, "SIGNUP - Get Invitation Success");
				LBLog.v(TAG, "SIGNUP - Get Invitation = " + result);
			}
		}

		@Override
		public void additionalExceptionHandling(int errorCode) {
			LBLog.v(TAG, "SIGNUP - Get Invitation Failed");
		}
	}

	/**
	 * Shows a blocking progress dialog and hands it to PUTRequest, whose base class receives it
	 * along with the request. The PUT goes to the update-account URL without a token in the path;
	 * the token is added to the multipart body.
	 */
	private void updateMomentReminder(int updateMode) {
		// LBProgressDialog
		LBProgressDialog lbProgressDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_updating));

		// Update request on server 
		PUTRequest updateMomentReminder = new PUTRequest(updateMode, this, lbProgressDialog); 
		updateMomentReminder.execute(LBUtil.getURL(this, LBUrl.UPDATE_USER_ACCOUNT));		
	}

	@Override
	public boolean isBackable() {
		return true;
	}
}
