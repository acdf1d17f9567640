package us.calvofen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

/**
 * Feedback form. There is no feedback endpoint, so Send hands the text to a mail app addressed to
 * the support address, the same one ForgetPasswordActivity writes to.
 */
public class SendFeedbackActivity extends LBActivity {

	private static final String TAG = "SendFeedbackActivity";

	private EditText feedbackEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_feedback);
		setTitle(R.string.more_feedback);

		feedbackEditText = (EditText) findViewById(R.id.send_feedback_editText);
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.send_feedback_button:
			if (Validator.ValidateEmptyString(feedbackEditText)) {
				sendFeedback(feedbackEditText.getText().toString());
			}
			break;
		}
	}

	private void sendFeedback(String feedback) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.fp_email_receiver) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.send_feedback_email_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);

		// Without a mail app the user gets a toast and the text stays in the form.
		try {
			if (emailIntent.resolveActivity(getPackageManager()) == null) {
				throw new ActivityNotFoundException();
			}
			startActivity(Intent.createChooser(emailIntent,
					getResources().getString(R.string.fp_email_alert_title)));
			finish();
		} catch (ActivityNotFoundException e) {
			LBUtil.alertToastLong(this, getResources().getString(R.string.fp_email_failure_alert_message));
		}
	}
}
