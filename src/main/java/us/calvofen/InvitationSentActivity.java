/*
 * Confirmation screen for an invitation that was sent or accepted, chosen by the invitationMode
 * int extra. Accepted mode swaps the title text, and each creation logs one Facebook app event.
 * Back sends the whole task to the background. Next broadcasts the login-success action, then
 * either finishes or, when test login is enabled, stays open and signs in.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.AppEventsLogger;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.SignInPOSTRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class InvitationSentActivity extends LBActivity{

	private static final String TAG = "InvitationSentActivity";
	
	public static final int INVITATION_SENT = 1;
	public static final int INVITATION_ACCEPTED = 2;
	
	private TextView titleTextView;
	private int invitationMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation_sent);
		
		ActionBar actionBar = InvitationSentActivity.this.getActionBar();
		if (null != actionBar) {
			actionBar.hide();
		}
		
		titleTextView = (TextView)findViewById(R.id.title);
		// A missing extra gives 0, which is neither constant and is treated as sent both here and
		// in the logged event.
		invitationMode = getIntent().getIntExtra("invitationMode", 0);
		
		setupView();
		logFacebookEvent();
	}

	private void setupView() {
		// Only accepted mode changes the title; the layout's own text is kept otherwise.
		if (invitationMode == INVITATION_ACCEPTED) {
			titleTextView.setText(getResources().getString(R.string.invitation_accepted_title));
		}
	}
	@Override
	public void onBackPressed() {
		// back key sends the app to the background instead of closing this screen
		this.moveTaskToBack(true);
	}
	
	/**
	 * Log the event to facebook
	 */
	private void logFacebookEvent() {
		AppEventsLogger logger = AppEventsLogger.newLogger(this);

		if (invitationMode == INVITATION_ACCEPTED) {
			logger.logEvent("fb_mobile_calvofen_invitation_accepted");
		} else {
			logger.logEvent("fb_mobile_calvofen_invitation_sent");
		}
	}

	@Override
	public void onClickHandler(View v) {
		// Does not call the base handler, so only next_button does anything.
		switch (v.getId()) {
		case R.id.next_button:
			Intent intent = new Intent();
		    intent.setAction("us.calvofen.action.login.success");
		    sendBroadcast(intent);
		    
		    // Auto login for testing
			if (!LBUtil.isLoginTestCodeEnable(this)) {
				finish();
				break;
			}
			
			// The screen stays open while the sign-in POST runs behind a progress dialog.
			LBUser user = new LBUser();

			user.setEmail(new String("sample.account@app.example"));
			user.setPassword(new String("YOUR_TEST_PASSWORD"));
			LBProgressDialog progressDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.sign_in_loading));
			SignInPOSTRequest signInPOSTRequest = new SignInPOSTRequest(user, this, progressDialog); 
			signInPOSTRequest.execute(LBUtil.getURL(this, LBUrl.SIGN_IN));
			break;
		}
	}
}
