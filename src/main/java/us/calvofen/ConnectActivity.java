/*
 * Screen that connects the user by posting the secret_key query parameter from the launching
 * intent's data URI to the auto-connect URL. If the user is already signed in, onStart connects at
 * once. Otherwise the user fills in name, email, password and gender, then confirms a dialog
 * before connect runs. The POST body carries either the stored auth token or the sign-up fields.
 * On success, the reply's user object replaces the stored token and profile and the app returns to
 * the splash screen. On an error status with a stored token, it opens the main activity instead.
 */
package us.calvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

public class ConnectActivity extends LBActivity {
	private static final String TAG = "ConnectActivity";
	
	private EditText userName;
	private EditText userEmail;
	private EditText userPassword;
	private Button maleButton;
	private Button femaleButton;
	/**
	 * Meaningful only when genderSelected is true; the two gender buttons always set both
	 * together.
	 */
	private boolean isMale;
	/**
	 * Checked by ConnectButtonValidation, which blocks sign-up until a gender button has been
	 * pressed.
	 */
	private boolean genderSelected = false;
	
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_page);
		
		userName = (EditText)findViewById(R.id.userName);
		userEmail = (EditText)findViewById(R.id.userEmail);
		userPassword = (EditText)findViewById(R.id.userPassword);
		maleButton = (Button)findViewById(R.id.male);
		femaleButton = (Button)findViewById(R.id.female);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A timed event started on every onStart, including returns to this screen; it is ended in
		// onBackPressed or when a response is parsed.
		FlurryAgent.logEvent("Connect User", true);
		// Signed-in users skip the form entirely: the request sends the stored auth token instead
		// of sign-up fields.
		if (mApp.isSignedIn() == true) {
			connect();			
		}		
	}

	// Back always returns to the splash page, clearing the activities above it.
	@Override
	public void onBackPressed() {	
		FlurryAgent.endTimedEvent("Connect User");
		Intent i = new Intent(this, SplashPageActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onClickHandler(View view) {
	    switch (view.getId()) {
	        // Male and female act as a two-button radio group, so selecting one deselects the
	        // other.
	        case R.id.male:
				genderSelected = true;
	        	isMale = true;
	       		maleButton.setSelected(true);
	       		femaleButton.setSelected(false);
	       		break;
	        case R.id.female:
	        	genderSelected = true;
	        	isMale = false;
	       		femaleButton.setSelected(true);
	       		maleButton.setSelected(false);
	       		break;
	        case R.id.connect_button:
	        	// A request is sent only after validation passes and the user answers yes on a
	        	// dialog that shows the entered email.
	        	if (ConnectButtonValidation()) {
	            	AlertDialog alertDialog = new AlertDialog.Builder(ConnectActivity.this).create();
	            	alertDialog.setMessage(getResources().getString(R.string.connect_please_confirm, userEmail.getText().toString()));
	            	alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            			connect();
	            		}
	            	});
	
	            	// Answering no just dismisses the dialog; nothing is sent.
	            	alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            			dialog.dismiss();
	            		}
	            	});
	                    	
	            	alertDialog.show();
	        	}
	        	break;
	    }
	}

	/**
	 * Switches the password field between visible and masked input; setInputType replaces the
	 * whole type, so TYPE_CLASS_TEXT is repeated in both branches.
	 */
	public void onCheckboxClicked(View view) {
	    boolean checked = ((CheckBox) view).isChecked();
	    switch(view.getId()) {
	        case R.id.checkbox_show_password:
	            if (checked) {
	    			userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	            }
	            else {
	    			userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	            }
	            break;
	    }
	}
	
	/**
	 * Every check runs, not just the first failing one; only the missing gender produces a toast
	 * here.
	 */
	public boolean ConnectButtonValidation() {
		boolean isValid = true;
		
		if (!Validator.ValidateEmptyString(userName))
			isValid = false;
		
		if (!Validator.ValidateEmail(userEmail))
			isValid = false;
		
		if (!Validator.ValidateEmptyString(userPassword))
			isValid = false;
		
		if (genderSelected == false) {
			LBUtil.alertToast(this, getString(R.string.sign_up_select_gender_toast));
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Needs a data URI on the launching intent; without one, the progress dialog is dismissed and
	 * no request is made.
	 */
	private void connect() {
		LBProgressDialog mDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.connect_connecting));

		Uri uri = getIntent().getData();		
		if (uri != null) {
			try {
				String secret_key = uri.getQueryParameter("secret_key");  
				POSTRequest request = new POSTRequest(secret_key, this, mDialog);
				request.execute(LBUtil.getURL(this, LBUrl.AUTOCONNECT));
			}
			catch (NullPointerException e) {
				Log.e(TAG, "No secret key sent from the server");
				mDialog.dismiss();
			}
		} else {
			mDialog.dismiss();
		}
	}
	
	private class POSTRequest extends NetworkRequestFactory {
		/**
		 * Taken from the launching URI and sent in every request body, whether signed in or
		 * signing up.
		 */
		private String secret_key; 
		
		public POSTRequest(String secret_key, Context context, LBProgressDialog progress) {
			super(context, progress, true, true);
			this.secret_key = secret_key;
		}
		/**
		 * The JSON body always carries secret_key, device token and device type. Signed-in users
		 * add only auth_token. Others send trimmed name, email and password, the password copied
		 * into password_confirmation, plus is_male.
		 */
		@Override public HttpUriRequest sendDataToServer(String requestURL) throws JSONException, UnsupportedEncodingException {
			HttpPost mRequest = getHttpPost(requestURL);
			
			JSONObject obj = new JSONObject();
			obj.put("secret_key", secret_key);
			obj.put("device_token", mApp.getDeviceToken());
			obj.put("device_type", LBUtil.DEVICE_TYPE);
			
			if (mApp.isSignedIn()) {
				obj.put("auth_token", mApp.getAuthToken());
				Log.v(TAG, "auth_token set");
			}
			else {
				
	        	obj.put("name", userName.getText().toString().trim());
	        	obj.put("email", userEmail.getText().toString().trim());
	        	obj.put("password", userPassword.getText().toString().trim());
	        	obj.put("password_confirmation", userPassword.getText().toString().trim());
	        	obj.put("is_male", isMale);
			}
			
			Log.d(TAG, "sendDataToServer");
	        // The body is encoded as UTF-8 so non-ASCII names and passwords survive, and the
	        // headers mark both the request and the expected reply as JSON.
	        StringEntity approveContent = new StringEntity(obj.toString(), "UTF-8");
			
			mRequest.setEntity(approveContent);
			mRequest.setHeader("Accept", "application/json");
			mRequest.setHeader("Content-type", "application/json");
			return mRequest; 
		}
		/**
		 * A null response ends the timed event but otherwise does nothing, leaving this screen
		 * open.
		 */
		@Override public void parseResponseFromServer(String response) {
			Log.v(TAG, "parseResponseFromServer");
			FlurryAgent.endTimedEvent("Connect User");
			Activity act = (Activity)context;
			if (response != null) {
				try {
					JSONObject resultObj = new JSONObject(response);
					
					// An existing stored token triggers clearAllCache before the new user's values
					// are written.
					String auth_token = mApp.getAuthToken();
					if (auth_token != null) {
						mApp.clearAllCache();
					}
					// Each key read here is required: a missing one throws JSONException, which is
					// only printed. Values already stored before that key stay set, and no
					// navigation happens.
					JSONObject json = resultObj.getJSONObject("user");
					mApp.setAuthToken(json.getString("authentication_token"));
					mApp.setName(json.getString("name"));
					mApp.setPartnerName(json.getString("partner_nickname"));
		        	mApp.setEmail(json.getString("email"));
		        	mApp.setPartnerEmail(json.getString("partner_email"));
		        	mApp.setUserMale(json.getBoolean("is_male"));
					LBUtil.alertToast(context, context.getResources().getString(R.string.connect_you_are_connected));

					// Returns to the splash screen, clearing this screen and any others above the
					// splash activity.
					Intent i = new Intent();
					i.setClass(context, SplashPageActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(i);
					act.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void additionalExceptionHandling(int code) {
			// Receives the failing status code. When a token is already stored, the user is sent
			// to the main activity in a new task and this screen closes; otherwise the form stays
			// up.
			Log.v(TAG, "Connect additionalExceptionHandling statusCode=" + code);
			if (mApp.getAuthToken() != null) {
				Activity act = (Activity)context;
				Intent i = new Intent();
				i.setClass(context, LBMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				act.finish();
			}
		}
	}
}
