package us.calvofen;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.SignInPOSTRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

/**
 * Email and password sign-in, opened from the splash page and from an invite link while signed
 * out. SignInPOSTRequest finishes the job: it stores the user, opens the dashboard, with
 * ReconnectActivity on top of it for a deactivated group, and closes this screen. It is also the way to the
 * sign-up and forgotten-password screens.
 */
public class SignInActivity extends LBActivity {

	private static final String TAG = "SignInActivity";

	private EditText emailEditText;
	private EditText passwordEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_in);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		emailEditText = (EditText) findViewById(R.id.sign_in_email);
		passwordEditText = (EditText) findViewById(R.id.sign_in_password);

		// The address of the last sign-in is offered again.
		if (mApp.getLastLoginEmail() != null) {
			emailEditText.setText(mApp.getLastLoginEmail());
		}
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.sign_in_button:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// Both checks run so both fields show their errors at once.
			boolean validEmail = Validator.ValidateEmail(emailEditText);
			boolean validPassword = Validator.ValidateEmptyString(passwordEditText);
			if (validEmail && validPassword) {
				signIn();
			}
			break;
		case R.id.sign_in_sign_up_button:
			startActivity(new Intent(this, SignUpActivity.class));
			break;
		case R.id.sign_in_forget_password_button:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			break;
		}
	}

	private void signIn() {
		LBUser user = new LBUser();
		user.setEmail(emailEditText.getText().toString());
		user.setPassword(passwordEditText.getText().toString());

		LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
				getResources().getString(R.string.sign_in_loading));
		SignInPOSTRequest signInPOSTRequest = new SignInPOSTRequest(user, this, progressDialog);
		signInPOSTRequest.execute(LBUtil.getURL(this, LBUrl.SIGN_IN));
	}
}
