/*
 * A full-screen four-digit keypad that either sets a new passcode or unlocks the app, depending on
 * the "request_code" extra; unlocking is the default when there are no extras. Each key press goes
 * from onClickHandler to processPasscodeEntered, which edits the typed string, redraws the four
 * indicator dots through updatePasscodeEnter and acts once four digits are typed. In set mode two
 * matching entries are saved to default shared preferences; in unlock mode the entry is checked
 * against the stored passcode and the screen-locked flag is cleared. Button sizes are computed
 * from the display at creation, and a confirmed sign-out clears local state and returns to the
 * splash page.
 */
package us.calvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import us.calvofen.network.SignOutAndGCMDeregistrationDELETE;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.PreferenceName;

public class PasscodeActivity extends Activity {

	private static final String TAG = "PasscodeActivity";

	/**
	 * Compared with the "request_code" extra; Bundle.getInt returns 0 for a missing key, so a
	 * bundle without that key selects set mode.
	 */
	public static final int SET_PASSCODE_REQUEST_CODE = 0;
	public static final int ENTER_PASSCODE_REQUEST_CODE = 1;

	/**
	 * Digits typed so far, 0 to 4 characters; reset to "" after each failed or partial four-digit
	 * attempt.
	 */
	private String passcodeEntered;
	/**
	 * First entry in set mode; null until four digits have been typed once, and never reset, so
	 * after a mismatch the next four digits are compared with it again.
	 */
	private String password1;
	private String password2;
	/**
	 * Read again from preferences on every unlock attempt rather than cached at creation.
	 */
	private String passcodeStored;

	private int requestCode;

	private TextView instructionText;

	private ImageView passcodeEnter1;
	private ImageView passcodeEnter2;
	private ImageView passcodeEnter3;
	private ImageView passcodeEnter4;

	private Button signOutButton;

	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private Button button9;
	private Button button0;
	private Button buttonCancel;
	private Button buttonEmpty;

	private RelativeLayout topLayout;
	private RelativeLayout middleLayout;

	private SharedPreferences mPref;
	/**
	 * Shared by both modes for writes; commit() saves synchronously before finish() runs.
	 */
	private SharedPreferences.Editor mPrefEditor;

	private LBApplication mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_layout);

		mApp = (LBApplication) getApplicationContext();
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		passcodeEnter1 = (ImageView) findViewById(R.id.passcode_enter_1);
		passcodeEnter2 = (ImageView) findViewById(R.id.passcode_enter_2);
		passcodeEnter3 = (ImageView) findViewById(R.id.passcode_enter_3);
		passcodeEnter4 = (ImageView) findViewById(R.id.passcode_enter_4);
		
		instructionText = (TextView) findViewById(R.id.instruction_text);
		
		signOutButton = (Button) findViewById(R.id.sign_out_button);
		
		button1 = (Button) findViewById(R.id.button_1);
		button2  = (Button) findViewById(R.id.button_2);
		button3  = (Button) findViewById(R.id.button_3);
		button4  = (Button) findViewById(R.id.button_4);
		button5  = (Button) findViewById(R.id.button_5);
		button6  = (Button) findViewById(R.id.button_6);
		button7  = (Button) findViewById(R.id.button_7);
		button8  = (Button) findViewById(R.id.button_8);
		button9  = (Button) findViewById(R.id.button_9);
		button0  = (Button) findViewById(R.id.button_0);
		buttonCancel  = (Button) findViewById(R.id.button_cancel);
		buttonEmpty  = (Button) findViewById(R.id.button_empty);
		
		topLayout = (RelativeLayout) findViewById(R.id.top_layout);
		middleLayout = (RelativeLayout) findViewById(R.id.middle_layout);

		// Sign-out is shown by default and hidden later only in set mode.
		signOutButton.setVisibility(View.VISIBLE);

		passcodeEntered = "";

		getIntent();
		Bundle b = getIntent().getExtras();
		if(b != null) {
			requestCode = b.getInt("request_code");
		}
		else {
			// If no request code specified, by default set to unlock request 
			requestCode = ENTER_PASSCODE_REQUEST_CODE;
		}
		
		// Must run after the layouts and buttons above are looked up, since it reads and changes
		// their layout params.
		resizeButtonLayout();
		
		if(requestCode == SET_PASSCODE_REQUEST_CODE) {
			signOutButton.setVisibility(View.INVISIBLE);			
		}
	}
	
	private void resizeButtonLayout() {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screen_width = display.getWidth();
        int screen_height = display.getHeight();
        
        // Each button takes 33% of the screen width so three fit across a row; a 720 px wide
        // screen gives 237 px.
        int newButtonWidth = (int) (screen_width*0.33);
        int newButtonHeight = 20;
        
        RelativeLayout.LayoutParams topLayoutParam = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        RelativeLayout.LayoutParams middleLayoutParam = (RelativeLayout.LayoutParams) middleLayout.getLayoutParams();
        
        // Height left for the keypad after the fixed heights of the top and middle layouts, e.g.
        // 1280 - 300 - 200 = 780.
        int buttonLayoutHeight = screen_height-topLayoutParam.height-middleLayoutParam.height;
        
        // With 780 px left each button gets 171 px (22%), so four rows use 88%; if nothing is left
        // the 20 px fallback stays.
        if(buttonLayoutHeight>0) {
        	newButtonHeight = (int) (buttonLayoutHeight*0.22);
        }

        resizeButtonParam(button1, newButtonWidth, newButtonHeight);
        resizeButtonParam(button2, newButtonWidth, newButtonHeight);
        resizeButtonParam(button3, newButtonWidth, newButtonHeight);
        resizeButtonParam(button4, newButtonWidth, newButtonHeight);
        resizeButtonParam(button5, newButtonWidth, newButtonHeight);
        resizeButtonParam(button6, newButtonWidth, newButtonHeight);
        resizeButtonParam(button7, newButtonWidth, newButtonHeight);
        resizeButtonParam(button8, newButtonWidth, newButtonHeight);
        resizeButtonParam(button9, newButtonWidth, newButtonHeight);
        resizeButtonParam(button0, newButtonWidth, newButtonHeight);
        resizeButtonParam(buttonCancel, newButtonWidth, newButtonHeight);
        resizeButtonParam(buttonEmpty, newButtonWidth, newButtonHeight);
	}
	
	private void resizeButtonParam(Button button, int newWidth, int newHeight) {
		
		// The cast requires every button to sit directly inside a TableRow.
		TableRow.LayoutParams buttonLayoutParam = (TableRow.LayoutParams) button.getLayoutParams();

        buttonLayoutParam.width = newWidth;
        buttonLayoutParam.height = newHeight;
		button.setLayoutParams(buttonLayoutParam);
        // Text is half the button height in pixels, e.g. 171 px tall gives 85 px text.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (newHeight*0.5));

	}

	@Override
	public void onBackPressed() {
		// Back does nothing in unlock mode, so that screen closes only on a correct passcode or
		// sign-out; in set mode it closes with the default cancelled result.
		if (requestCode==SET_PASSCODE_REQUEST_CODE)
			super.onBackPressed();
	}

	public void onClickHandler(View v) {

		Resources res = getResources();
		
		switch (v.getId()) {

		case R.id.sign_out_button:
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			
			alertDialog.setMessage(res.getString(R.string.stop_lovebyting));
			
			alertDialog.setButton(res.getString(R.string.yes), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// The server request is made only when a registration id exists; the local
					// cleanup below runs either way.
					if (mApp.getGCMRegistrationId() != null) {
						// Sign out and deregister the device token to GCM.
						
						SignOutAndGCMDeregistrationDELETE
							signOutAndGCMDeregistrationDELETE 
								= new SignOutAndGCMDeregistrationDELETE(PasscodeActivity.this);
						// The URL is built from the current registration id and auth token before
						// clearAllCache runs below.
						signOutAndGCMDeregistrationDELETE.execute(LBUtil
								.getURL(PasscodeActivity.this,LBUrl
										.SIGN_OUT_AND_DEREGISTER_DEVICE_TOKEN.
										setIdAndAuthToken(mApp.getGCMRegistrationId(), mApp.getAuthToken())));
					}
					
					FlurryAgent.logEvent("Logout User");
					
					mApp.clearAllCache();
					
					// The result is neither RESULT_OK nor RESULT_CANCELED. It is set before
					// finish so the caller receives it.
					setResult(DashboardSettingsActivity.SIGN_OUT_RESULT_CODE);
					finish();
					
					// Lets any receiver registered for this action react to the logout.
					Intent i = new Intent();
		            i.setAction("us.calvofen.action.logout");
		            sendBroadcast(i);
		            
		    		Intent intent = new Intent(PasscodeActivity.this, SplashPageActivity.class);
		            // If the splash activity is already in the task, activities above it are
		            // finished instead of a new copy being stacked.
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
				}
			});
			
			alertDialog.setButton2(res.getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
			break;

		case R.id.button_cancel:
			// The cancel key works as a backspace, not as leaving the screen.
			processPasscodeEntered("cancel");
			break;

		case R.id.button_1:
			processPasscodeEntered("1");
			break;

		case R.id.button_2:
			processPasscodeEntered("2");
			break;

		case R.id.button_3:
			processPasscodeEntered("3");
			break;

		case R.id.button_4:
			processPasscodeEntered("4");
			break;

		case R.id.button_5:
			processPasscodeEntered("5");
			break;

		case R.id.button_6:
			processPasscodeEntered("6");
			break;

		case R.id.button_7:
			processPasscodeEntered("7");
			break;

		case R.id.button_8:
			processPasscodeEntered("8");
			break;
		case R.id.button_9:
			processPasscodeEntered("9");
			break;

		case R.id.button_0:
			processPasscodeEntered("0");
			break;
		}
	}

	/**
	 * Shows one dot per typed digit; length 2 shows the first two dots and hides the last two, and
	 * length 0 hides all.
	 */
	private void updatePasscodeEnter(int length) {

		if(length>=1) {
			passcodeEnter1.setVisibility(View.VISIBLE);
		}
		else {
			passcodeEnter1.setVisibility(View.INVISIBLE);
		}
		if(length>=2) {
			passcodeEnter2.setVisibility(View.VISIBLE);
		}
		else {
			passcodeEnter2.setVisibility(View.INVISIBLE);
		}
		if(length>=3) {
			passcodeEnter3.setVisibility(View.VISIBLE);		
		}
		else {
			passcodeEnter3.setVisibility(View.INVISIBLE);		
		}
		if(length>=4) {
			passcodeEnter4.setVisibility(View.VISIBLE);
		}
		else {
			passcodeEnter4.setVisibility(View.INVISIBLE);
		}
	}

	private void processPasscodeEntered(String keyEntered) {

		if(keyEntered.equals("cancel")) {
			int end = passcodeEntered.length();
			// Lengths 1 and 0 both yield "", so backspace on an empty entry leaves it empty.
			if(end>1) {
				passcodeEntered = passcodeEntered.substring(0,end-1);
			}
			else {
				passcodeEntered = "";
			}
		}
		else {
			passcodeEntered = passcodeEntered.concat(keyEntered);
		}

		int length = passcodeEntered.length();
		
		updatePasscodeEnter(length);
		
		// Action happens only on exactly the fourth digit; shorter entries just update the dots.
		if(length == 4) {
			
			switch(requestCode) {
			
			case SET_PASSCODE_REQUEST_CODE:
				// Passcode confirmation
	
				if(password1 == null) {
					// Set the entered passcode to backup the first time you enter this passcode 
					password1 = passcodeEntered;
	
					// Clear the entered passcode for re-entry
					passcodeEntered = "";
					instructionText.setText(getResources().getString(R.string.reenter_passcode));
				}
				else {
	
					// Check whether the secondly entered passcode match the first one or not
					password2 = passcodeEntered;
					// Typing 1234 again saves the passcode and enables it; typing 1243 shows an
					// error, clears the entry and keeps 1234 for the next try.
					if(password2.equals(password1)) {
						mPrefEditor.putString(PreferenceName.PASSCODE.getKey(),password1);
						mPrefEditor.putBoolean(PreferenceName.IS_PASSCODE_ENABLED.getKey(),true);
						mPrefEditor.commit();
	
						Toast.makeText(this, R.string.passcode_enable, Toast.LENGTH_SHORT).show();  
						setResult(RESULT_OK);
						finish();
					}
					else {
						
						Toast.makeText(this, R.string.wrong_passcode, Toast.LENGTH_SHORT).show();

						// Clean the entered passcode
						passcodeEntered = "";

						instructionText.setText(getResources().getString(R.string.wrong_passcode));
					}
				}
	
				break;
			
			case ENTER_PASSCODE_REQUEST_CODE:
				
				// With no stored passcode this is null, equals(null) is false, and every attempt
				// fails.
				passcodeStored = mPref.getString(PreferenceName.PASSCODE.getKey(), null);
				
				if(passcodeEntered.equals(passcodeStored)) {
					// Clearing the locked flag is saved before the result is set and the activity
					// finishes.
					mPrefEditor.putBoolean(PreferenceName.IS_SCREEN_LOCKED.getKey(), false);
					mPrefEditor.commit();

					setResult(RESULT_OK);
					finish();
				}
				else {
					
					Toast.makeText(this, R.string.wrong_passcode, Toast.LENGTH_SHORT).show();
					
					// Clean the entered passcode
					passcodeEntered = "";

					instructionText.setText(getResources().getString(R.string.wrong_passcode));
				}
					
				break;
			}

			// After a failure or a first set-mode entry the string is empty, so this hides all
			// four dots; after success the dots stay filled while the activity closes.
			updatePasscodeEnter(passcodeEntered.length());

		}
	}
}
