/*
 * Lets a signed-in user edit their name, email, password and gender, and sign out. Fields are
 * prefilled from the application object. The save action validates name and email, copies the form
 * into mUser and sends it as a multipart PUT through the inner request class. On response, that
 * class writes name and email back to the application object. The gender buttons are kept in step
 * by updateRadioButtonBackground, which checks one button and dims the drawables. Signing out asks
 * for confirmation, deregisters the push token when one is stored, clears cached data, broadcasts
 * a logout and opens the splash screen with a dedicated result code.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.SignOutAndGCMDeregistrationDELETE;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.LBValidator;

public class AccountActivity extends LBActivity {

	private static final String TAG = "AccountActivity";

	/**
	 * Compared in onActivityResult: an OK result for this code refills the form from the
	 * application object.
	 */
	public static final int DELETE_ACCOUNT_REQUEST_CODE = 1;

	/**
	 * Holds the form values between the save action and the background request, whose
	 * sendDataToServer reads them when building the body.
	 */
	private LBUser mUser;
	private EditText myName;
	private EditText myEmail;
	private EditText myPassword;
	private RadioGroup radioGenderGroup;
	private RadioButton maleRadioButton;
	private RadioButton femaleRadioButton;
	/**
	 * Set as button backgrounds with alpha 255 for the selected gender and 100 for the other.
	 */
	private Drawable maleDrawable;
	private Drawable femaleDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_page);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));

			actionBar.setDisplayShowTitleEnabled(true);
		}

		myName = (EditText) findViewById(R.id.my_name);
		myEmail = (EditText) findViewById(R.id.my_email);
		myPassword = (EditText) findViewById(R.id.my_password);
		radioGenderGroup = (RadioGroup) findViewById(R.id.radio_gender);
		maleRadioButton = (RadioButton) findViewById(R.id.radio_male);
		femaleRadioButton = (RadioButton) findViewById(R.id.radio_female);

		maleDrawable = getResources().getDrawable(R.drawable.settings_boy);
		femaleDrawable = getResources().getDrawable(R.drawable.settings_girl);

		// Each click re-runs updateRadioButtonBackground so the checked state and the dimmed
		// drawable stay in step.
		maleRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRadioButtonBackground(true);
			}

		});
		femaleRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRadioButtonBackground(false);
			}

		});

		// mUser must exist before any save; it starts empty and is filled only when the save
		// action passes validation.
		mUser = new LBUser();
		setIntentContent();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_button_action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			if (validateForms()) {

				mUser.setName(myName.getText().toString());
				mUser.setEmail(myEmail.getText().toString());
				mUser.setPassword(myPassword.getText().toString());
				// The confirmation is set from the same field, so the two password parts sent to
				// the server always match.
				mUser.setConfirmPassword(myPassword.getText().toString());

				// If no button is checked, neither case matches and setMale is not called.
				int selectedId = radioGenderGroup.getCheckedRadioButtonId();
				switch (selectedId) {
				case R.id.radio_male:
					mUser.setMale(true);
					break;
				case R.id.radio_female:
					mUser.setMale(false);
					break;
				}

				LBProgressDialog progressDialog = LBProgressDialog
						.show(this, "", getResources().getString(
								R.string.item_saving));
				// The request runs in the background, so the dashboard refresh broadcast below
				// goes out before the server has answered.
				PUTRequest req = new PUTRequest(this, progressDialog);
				req.execute(new String[] { LBUtil.getURL(this,
						LBUrl.UPDATE_USER_ACCOUNT) });

				Intent broadCastIntent = new Intent();
				broadCastIntent
						.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
				sendBroadcast(broadCastIntent);

				LBUtil.hideSoftKeyboard(this);

			}

			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is the value of Activity.RESULT_OK.
		if (resultCode == -1) {
			switch (requestCode) {
			case DELETE_ACCOUNT_REQUEST_CODE:
				setIntentContent();
				break;
			}
		}
	}

	@Override
	public void onClickHandler(View v) {
		super.onClickHandler(v);
		switch (v.getId()) {
		case R.id.sign_out_button:

			// Only the yes button signs out; no just dismisses the dialog.
			final AlertDialog deletePictureAlert = new AlertDialog.Builder(this)
					.create();
			deletePictureAlert.setMessage(getResources().getString(
					R.string.stop_lovebyting));
			deletePictureAlert.setButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deregistration is attempted only when a push registration id is
							// stored. The id and auth token are read into the URL here, before
							// clearAllCache runs below.
							if (mApp.getGCMRegistrationId() != null) {
								SignOutAndGCMDeregistrationDELETE deregisterTask = new SignOutAndGCMDeregistrationDELETE(
										AccountActivity.this);
								deregisterTask
										.execute(new String[] { LBUtil
												.getURL(
														AccountActivity.this,
														LBUrl.SIGN_OUT_AND_DEREGISTER_DEVICE_TOKEN
																.setIdAndAuthToken(
																		mApp.getGCMRegistrationId(),
																		mApp.getAuthToken())) });
							}

							FlurryAgent.logEvent("Logout User");
							mApp.clearAllCache();
							Intent broadCastIntent = new Intent();
							broadCastIntent
									.setAction("us.calvofen.action.logout");
							sendBroadcast(broadCastIntent);

							Intent myIntent = new Intent(
									AccountActivity.this,
									SplashPageActivity.class);
							// With FLAG_ACTIVITY_CLEAR_TOP, if the splash screen is already in the
							// task, the activities above it are removed.
							myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(myIntent);

							// A custom code the caller can tell apart from OK and cancel.
							setResult(DashboardSettingsActivity.SIGN_OUT_RESULT_CODE);
							finish();
						}
					});
			deletePictureAlert.setButton2(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			deletePictureAlert.show();
			break;

		}

	}

	/**
	 * Refills name, email and gender from the application object; the password field is left as it
	 * is.
	 */
	private void setIntentContent() {
		String title = getResources().getString(R.string.account_title);
		setTitle(title);

		myName.setText(mApp.getName());
		myEmail.setText(mApp.getEmail());
		updateRadioButtonBackground(mApp.isUserMale());

	}

	/**
	 * Example: isMale true checks the male button and sets alpha 255 on the male drawable and 100
	 * on the female one. Only the female button gets its background set in that branch; the false
	 * branch mirrors this.
	 */
	private void updateRadioButtonBackground(boolean isMale) {
		if (isMale) {
			radioGenderGroup.check(R.id.radio_male);
			if (maleDrawable == null || femaleDrawable == null) {
			} else {
				maleDrawable.setAlpha(255);
				femaleDrawable.setAlpha(100);
			}

			femaleRadioButton.setBackgroundDrawable(femaleDrawable);

		} else {
			radioGenderGroup.check(R.id.radio_female);
			if (maleDrawable == null || femaleDrawable == null) {
			} else {
				maleDrawable.setAlpha(100);
				femaleDrawable.setAlpha(255);
			}
			maleRadioButton.setBackgroundDrawable(maleDrawable);

		}

	}

	/**
	 * Both checks always run, even when the first fails; the result is true only when the name is
	 * not empty and the email passes the email check.
	 */
	public boolean validateForms() {
		boolean returnValue = true;

		// Valid fields
		if (!LBValidator.ValidateEmptyString(myName)) {
			returnValue = false;
		}

		if (!LBValidator.ValidateEmailString(myEmail)) {
			returnValue = false;
		}

		return returnValue;
	}



	private class PUTRequest extends NetworkRequestFactory {

		public PUTRequest(Context context, LBProgressDialog progressDialog) {
			super(context, progressDialog, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			HttpPut httpPut = getHttpPut(url);

			MultipartEntity multipartEntity = new MultipartEntity(
					HttpMultipartMode.STRICT);

			// Name and email are encoded as UTF-8 so that non-ASCII characters are kept in the
			// request body.
			Charset utf8charset = Charset.forName("UTF-8");

			multipartEntity.addPart("user[name]", new StringBody(mUser
					.getName(), "application/json", utf8charset));
			multipartEntity.addPart("user[email]", new StringBody(mUser
					.getEmail(), "application/json", utf8charset));

			// Because of trim, input made only of spaces counts as empty and the password parts
			// are left out.
			if (myPassword.getText().toString().trim().length() != 0) {
				// only send the password when a new one was entered
				FlurryLog.logEvent("Reset Password");

				multipartEntity.addPart("user[password]", new StringBody(mUser
						.getPassword(), "application/json", utf8charset));
				multipartEntity.addPart("user[password_confirmation]",
						new StringBody(mUser.getConfirmPassword(),
								"application/json", utf8charset));
			}

			// Gender is sent as "1" for male and "0" otherwise.
			if (mUser.isMale()) {
				multipartEntity.addPart("user[is_male]", new StringBody("1"));
			} else {
				multipartEntity.addPart("user[is_male]", new StringBody("0"));
			}
			// The auth token travels as a body part rather than in the URL.
			multipartEntity.addPart("auth_token", new StringBody(mApp
					.getAuthToken()));

			httpPut.setEntity(multipartEntity);
			return httpPut;
		}

		@Override
		public void parseResponseFromServer(String result) {
			// Name and email are copied from mUser, not parsed from the response text.
			mApp.setName(mUser.getName());
			mApp.setEmail(mUser.getEmail());
			
			// The application object still holds the old gender at this point, so a changed
			// selection shows the sign-in-again alert.
			if (mApp.isUserMale() != mUser.isMale()){			
				LBUtil.alertbox(AccountActivity.this, null, getString(R.string.please_sign_in_again_for_changes));
			}

			LBUtil.alertToast(AccountActivity.this,
					getString(R.string.setting_account_updated_toast));

		}

		@Override
		public void additionalExceptionHandling(int code) {

		}

	}

@Override
public void onBackPressed() {
	// Finishing before calling super still leaves the normal back handling to run afterwards.
	this.finish();
	super.onBackPressed();
}
}
