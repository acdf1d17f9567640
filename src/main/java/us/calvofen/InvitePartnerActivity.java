package us.calvofen;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.InvitationSendPOSTRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

/**
 * Invites a partner by nickname, email and gender (the older invitation form of
 * InvitationSendPOSTRequest). Once the invitation is sent it opens InvitationSentActivity and
 * returns RESULT_OK, which closes AcceptInvitationActivity. The "showBackButton" extra shows the
 * back button; without it Back sends the app to the background, as on the other sign-up screens.
 */
public class InvitePartnerActivity extends LBActivity {

	private static final String TAG = "InvitePartnerActivity";

	private EditText nameEditText;
	private EditText emailEditText;
	private Button maleButton;
	private Button femaleButton;

	private boolean showBackButton;
	private boolean genderSelected = false;
	private boolean isMale = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_partner);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		showBackButton = getIntent().getBooleanExtra("showBackButton", false);
		findViewById(R.id.invite_partner_back_button).setVisibility(showBackButton ? View.VISIBLE : View.GONE);

		nameEditText = (EditText) findViewById(R.id.invite_partner_name_editText);
		emailEditText = (EditText) findViewById(R.id.invite_partner_email_editText);
		maleButton = (Button) findViewById(R.id.invite_partner_male_button);
		femaleButton = (Button) findViewById(R.id.invite_partner_female_button);
	}

	@Override
	public void onBackPressed() {
		if (showBackButton) {
			super.onBackPressed();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.invite_partner_back_button:
			onBackPressed();
			break;
		case R.id.invite_partner_male_button:
		case R.id.invite_partner_female_button:
			genderSelected = true;
			isMale = view.getId() == R.id.invite_partner_male_button;
			maleButton.setSelected(isMale);
			femaleButton.setSelected(!isMale);
			break;
		case R.id.invite_partner_send_button:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			boolean validName = Validator.ValidateName(nameEditText);
			boolean validEmail = Validator.ValidateEmail(emailEditText);
			if (!genderSelected) {
				LBUtil.alertToast(this, getString(R.string.invitation_select_gender_toast));
			} else if (validName && validEmail) {
				invite();
			}
			break;
		}
	}

	private void invite() {
		LBUser partner = new LBUser();
		partner.setName(nameEditText.getText().toString());
		partner.setEmail(emailEditText.getText().toString());
		partner.setMale(isMale);

		LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
				getResources().getString(R.string.sign_up_inviting));
		// The older form stores the partner fields but neither closes nor answers the screen, so
		// the sent screen is opened here once a reply arrived.
		InvitationSendPOSTRequest invitationSendPOSTRequest = new InvitationSendPOSTRequest(partner, this, progressDialog, false) {
			@Override
			public void parseResponseFromServer(String result) {
				super.parseResponseFromServer(result);
				if (result != null) {
					showInvitationSent();
				}
			}
		};
		invitationSendPOSTRequest.execute(LBUtil.getURL(this, LBUrl.POST_INVITATION));
	}

	private void showInvitationSent() {
		Intent intent = new Intent(this, InvitationSentActivity.class);
		intent.putExtra("invitationMode", InvitationSentActivity.INVITATION_SENT);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
}
