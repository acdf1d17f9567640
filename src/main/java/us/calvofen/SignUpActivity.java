/*
 * Collects a new account's name, e-mail, password and gender, validates them and posts them as
 * JSON to the account-creation URL. Clicks arrive through onClickHandler. The done button runs
 * doneButtonValidation, which rebuilds the user field from the form, and then compares the two
 * e-mail fields ignoring case before signup starts a POSTRequest. On a non-null server reply the
 * request maps the body back to an LBUser, stores it on the application and opens
 * AccountCreatedActivity. When login test code is enabled, the form is prefilled and the network
 * call is skipped.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

public class SignUpActivity extends LBActivity {

	/**
	 * Rebuilt by each doneButtonValidation call and then handed to POSTRequest, so it only ever
	 * holds the values from the latest validation.
	 */
	private LBUser user;

	private EditText nameEditText;
	private EditText emailEditText;
	private EditText retypeEmailEditText;
	private EditText passwordEditText;

	private Button maleButton;
	private Button femaleButton;

	/**
	 * Becomes true on the first tap of either gender button and is never set back to false; isMale
	 * only means something once this is true.
	 */
	private boolean genderSelected = false;
	private boolean isMale = false;

	private static final String TAG = "SignUpActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_up);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		maleButton = (Button) findViewById(R.id.male);
		femaleButton = (Button) findViewById(R.id.female);

		nameEditText = (EditText) findViewById(R.id.userName);
		emailEditText = (EditText) findViewById(R.id.userEmailRetyped);
		retypeEmailEditText = (EditText) findViewById(R.id.userEmail);
		passwordEditText = (EditText) findViewById(R.id.userPassword);

		// Prefill the form when login test code is enabled
		if (LBUtil.isLoginTestCodeEnable(this)) {
			nameEditText.setText("test");
			emailEditText.setText("tester@sample.example");
			retypeEmailEditText.setText("tester@sample.example");
			passwordEditText.setText("password");
			// Setting the flags here has the same effect as tapping the male button, so the gender
			// check in doneButtonValidation passes without any input.
			maleButton.setSelected(true);
			genderSelected = true;
			isMale = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The timed event started here is ended in onStop, or earlier in parseResponseFromServer
		// when the server replies.
		FlurryAgent.logEvent("Register User", true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.endTimedEvent("Register User");
	}
	
	@Override
	public void onBackPressed() {
		FlurryAgent.logEvent("Register User Back Pressed");
		super.onBackPressed();
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.done_button:
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before validation runs, whether or not the checks then pass.
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			if (doneButtonValidation()) {

				String email = emailEditText.getEditableText().toString();
				String emailConfirmation = retypeEmailEditText
						.getEditableText().toString();

				if (email.equalsIgnoreCase(emailConfirmation)) {
					// With login test code enabled no request is sent: AccountCreatedActivity
					// opens directly with the same extra the server path sets, and this screen
					// finishes.
					if (!LBUtil.isLoginTestCodeEnable(this)) {
						signup();
					} else {
						Intent myIntent = new Intent(this,
								AccountCreatedActivity.class);
						myIntent.putExtra(
								"flurryAccountCreatedParam",
								"Email");
						startActivity(myIntent);
						finish();
					}
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.sign_up_confirmation_invalid),
							Toast.LENGTH_LONG).show();
				}
			}

			break;
		case R.id.back_arrow_button:
			this.onBackPressed();
			break;
		case R.id.male:
			// Both buttons are cleared before one is selected, so at most one shows as selected;
			// tapping the same button again leaves it selected.
			resetSelection();

			if (!genderSelected) {
				genderSelected = true;
			}

			isMale = true;
			maleButton.setSelected(true);

			break;
		case R.id.female:
			resetSelection();

			if (!genderSelected) {
				genderSelected = true;
			}

			isMale = false;
			femaleButton.setSelected(true);
		}
	}

	/**
	 * Only the show-password checkbox is handled; switching the input type variation toggles
	 * whether the password characters are visible.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();

		switch (view.getId()) {
		case R.id.checkbox_show_password:
			if (checked) {
				passwordEditText
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		// Request code 1 carries a picked contact; its e-mail replaces the text of emailEditText,
		// and an empty result shows a toast instead.
		case 1:
			if (resultCode == SignUpActivity.RESULT_OK) {
				String email = getContactInfo(data);
				if (email.isEmpty()) {
					LBUtil.alertToast(this,
							getString(R.string.sign_up_no_email_toast));
				} else {
					emailEditText.setText(email);
				}
			}
			break;
		default:
			break;
		}
	}

	// Returns the last e-mail address of the picked contact, or an empty string
	public String getContactInfo(Intent intent) {
		Cursor cursor = null;
		String email = "";
		ContentResolver cr = getContentResolver();
		Uri uri = intent.getData();

		try {
			// For each row of the picked contact, a second query reads every Email row with that
			// CONTACT_ID; each one overwrites email, so the last one read wins.
			cursor = cr.query(uri, null, null, null, null);

			while (cursor.moveToNext()) {
				String contactId = new String(cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID)));

				Cursor emails = cr.query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " =  ?", new String[] { contactId }, null);
				try {
					while (emails.moveToNext()) {
						email = emails
								.getString(emails
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
				} finally {
					// Closed in finally so the inner cursor is released even if reading a column
					// throws.
					emails.close();
				}
			}
		} catch (Exception e) {
			// Any failure inside the queries, including a null cursor, is only printed, and
			// whatever e-mail was found so far is returned.
			System.out.print(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return email;
	}

	private void resetSelection() {
		femaleButton.setSelected(false);
		maleButton.setSelected(false);
	}

	/**
	 * Every check runs even after an earlier one fails, so all fields are examined in one pass;
	 * the result is true only if name, e-mail, non-empty password and gender all pass.
	 */
	public boolean doneButtonValidation() {
		user = new LBUser();
		boolean valid = true;

		EditText inputView = (EditText) findViewById(R.id.userName);
		if (Validator.ValidateName(inputView)) {
			user.setName(new String(inputView.getText().toString()));
		} else {
			valid = false;
		}

		// The e-mail stored on the user comes from the R.id.userEmail view, which is the one held
		// in retypeEmailEditText.
		inputView = (EditText) findViewById(R.id.userEmail);
		if (Validator.ValidateEmail(inputView)) {
			user.setEmail(new String(inputView.getText().toString()));
		} else {
			valid = false;
		}

		inputView = (EditText) findViewById(R.id.userPassword);
		if (Validator.ValidateEmptyString(inputView)) {
			user.setPassword(new String(inputView.getText().toString()));
			// The same text fills both password and confirmation, since the form has a single
			// password field.
			user.setConfirmPassword(new String(inputView.getText().toString()));
		} else {
			valid = false;
		}

		if (genderSelected) {
			user.setMale(isMale);
		} else {
			LBUtil.alertToast(this,
					getString(R.string.sign_up_select_gender_toast));
			valid = false;
		}

		// Set even when validation has failed; the value comes from the application's reading of
		// the current locale.
		user.setLanguage(mApp.getUserLanguageFromCurrentLocale());

		return valid;
	}

	private void signup() {
		LBProgressDialog dialog = LBProgressDialog.show(this, "",
				getResources().getString(R.string.sign_up_signing_up));
		POSTRequest req = new POSTRequest(user, this, dialog);
		String address = LBUtil.getURL(this, LBUrl.CREATE_USER_ACCOUNT);
		// Runs the request with a one-element array holding the URL for CREATE_USER_ACCOUNT.
		req.execute(new String[] { address });
	}

	private class POSTRequest extends NetworkRequestFactory {
		
		/**
		 * Keeps the user passed in by signup, so later edits to the form do not change the
		 * request.
		 */
		private LBUser user;
		
		public POSTRequest(LBUser user, Context context, LBProgressDialog dialog) {
			
			super(context, dialog, true);
			this.user = user;
		}

		@Override
		public HttpUriRequest sendDataToServer(String address)
				throws JSONException, UnsupportedEncodingException {

			HttpPost request = getHttpPost(address);

			// The body carries name, email, is_male, password and language; confirmPassword is not
			// sent.
			JSONObject user = new JSONObject();
			user.put("name", this.user.getName());
			user.put("email", this.user.getEmail());
			user.put("is_male", this.user.isMale());
			user.put("password", this.user.getPassword());
			user.put("language", this.user.getLanguage());

			// The body is encoded as UTF-8, and the headers mark both the body and the expected
			// reply as JSON.
			StringEntity se = new StringEntity(user.toString(), "UTF-8");
			request.setEntity(se);

			// set header
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			return request;
		}

		@Override
		public void parseResponseFromServer(String result) {

			// A null result skips everything below, so the user stays on this screen.
			if (result != null) {
				
				FlurryAgent.endTimedEvent("Register User");
				
				ObjectMapper mapper = new ObjectMapper();
				// JodaModule lets Jackson read Joda date-time values while mapping the reply into
				// LBUser.
				mapper.registerModule(new JodaModule());

				// Mapping failures are only logged; the account-created screen still opens,
				// because the server did return a body.
				try {
					LBUser user = mapper.readValue(result, LBUser.class);
					mApp.setUserData(user);
					FlurryAgent.setUserId(String.valueOf(mApp.getUserId()));
					// The analytics gender is 1 for male and 0 otherwise, read back from the user
					// data just stored on the application.
					if (mApp.isUserMale()) {
						FlurryAgent.setGender((byte) 1);
					} else {
						FlurryAgent.setGender((byte) 0);
					}					
				} catch (Exception e) {
					LBLog.e(TAG, e.toString());
				}

				LBLog.v(TAG, "SIGNUP - New User Signed up");
				LBLog.v(TAG, "SIGNUP - Sign up POST Request result = " + result);

				Intent myIntent = new Intent(SignUpActivity.this,
						AccountCreatedActivity.class);
				
				myIntent.putExtra("flurryAccountCreatedParam", "Email");
				SignUpActivity.this.startActivity(myIntent);
				SignUpActivity.this.finish();
			}

		}

		@Override
		public void additionalExceptionHandling(int errorCode) {
		}

	}
}
