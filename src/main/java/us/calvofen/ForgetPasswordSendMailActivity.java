/*
 * Confirmation screen shown after a password-reset request succeeds, with the action bar hidden.
 * The back-to-login text and the back arrow button both call onBackPressed, so leaving goes to
 * whatever is below on the back stack. The request screen finishes itself before starting this
 * one, so it is not returned to.
 */
package us.calvofen;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ForgetPasswordSendMailActivity extends LBActivity{

	private static final String TAG = "ForgetPasswordSendMailActivity";
	private TextView backToLoginTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_send_mail);
		
		backToLoginTextView = (TextView) findViewById(R.id.textView_back_to_login);
		backToLoginTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ActionBar actionBar = ForgetPasswordSendMailActivity.this.getActionBar();
		if (null != actionBar) {
			actionBar.hide();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean isBackable() {
		return true;
	}
	
	@Override
	public void onClickHandler(View v) {
		super.onClickHandler(v);
		// Any other id, including ids the base handler handles, is ignored here.
		switch (v.getId()) {
		case R.id.back_arrow_button:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
