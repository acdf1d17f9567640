package us.calvofen;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.custom.LBCustomDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

/**
 * {@link ForgetPasswordActivity} is where the user request for email to reset
 * their password.
 * 
 */
public class ForgetPasswordActivity extends LBActivity{

	private static final String TAG = "ForgetPasswordActivity";

	private EditText emailEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		
		// getActionBar() can return null under a theme without an action bar, so the hide is
		// guarded.
		ActionBar actionBar = ForgetPasswordActivity.this.getActionBar();
		if (null != actionBar) {
			actionBar.hide();
		}
		
		emailEditText = (EditText) findViewById(R.id.email);
		
		// Every editor action submits, whatever its actionId, except a hardware key's up event;
		// returning true consumes it.
		emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					submit();
				}
				return true;
			}
		});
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
		switch (v.getId()) {
		case R.id.back_arrow_button:
			onBackPressed();
			break;
		case R.id.submit_button:
			submit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * This method will send out a POST to the server with the
	 * specified email address that is in the emailEditText.  On
	 * success the user is taken to a screen telling them that an
	 * email has been sent.  If the server responds with a 404 a
	 * dialog is shown explaining that the email address has no
	 * account associated with it.
	 */
	private void submit() {
		// No progress dialog or request is created unless the field passes validation.
		if (Validator.ValidateEmail(emailEditText)) {
			LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_loading));
			ResetPasswordRequest post = new ResetPasswordRequest(this, dialog, true);
			post.execute(LBUtil.getURL(this, LBUrl.RESET_PASSWORD));
		}
	}
	
	/**
	 * Inner class so the request can read emailEditText and finish the outer activity once the
	 * server answers.
	 */
	private class ResetPasswordRequest extends NetworkRequestFactory{

		public ResetPasswordRequest(Context context, LBProgressDialog dialog, boolean show) {
			super(context, dialog, show);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			HttpPost post = getHttpPost(url);
			
			// The field is read only when the request is built, so the value sent is whatever the
			// field holds at that moment.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			// An explicit UTF-8 charset keeps non-ASCII characters in the address from depending
			// on the platform default encoding.
			Charset chars = Charset.forName("UTF-8");
			entity.addPart("email", new StringBody(emailEditText.getText().toString(), chars));
			post.setEntity(entity);
			
			return post;
		}

		@Override
		public void parseResponseFromServer(String arg0) {
			// Finishing here takes this form off the back stack, so backing out of the
			// confirmation screen skips it.
			Intent intent = new Intent(ForgetPasswordActivity.this, ForgetPasswordSendMailActivity.class);
			startActivity(intent);
			ForgetPasswordActivity.this.finish();
		}

		@Override
		public void additionalExceptionHandling(int code) {
			// Only a 404 gets a response from this override; any other code shows nothing from
			// here.
			if (code == HttpStatus.SC_NOT_FOUND) {
				showCustomDialog(ForgetPasswordActivity.this, R.style.CustomDialogTheme,
						LBCustomDialog.CUSTOM_DIALOG_EMAIL_NOT_FOUND, getString(R.string.fp_email_not_found_dialog_title),
						getString(R.string.fp_email_not_found_dialog_message));
			}			
		}
		
	}
	
	  /**
     * Displays a custom dialog to explain to the user that their email address
     * is not associated with an account.
     * 
     * @param context the context of the current activity.
     * @param theme the style of the dialog.
     * @param style the LBCustomDialog style (one of its CUSTOM_DIALOG_* values).
     * @param title the title of the dialog window.
     * @param message the message of the dialog.
     */
    private void showCustomDialog(Context context, int theme, int style,
            String title, String message) {
        final LBCustomDialog lbCustomDialog = new LBCustomDialog(context,
                theme, style, title, message);
        lbCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {

            @Override
            public void onDontRememberClick() {
            	
            }

            @Override
            public void onPartnerEmailClick() {
            	
            }

            @Override
            public void onRightClick() {
            	Intent emailIntent = new Intent(Intent.ACTION_SEND);

    			// set the type to 'email'
    			emailIntent.setType("message/rfc822");

    			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.fp_email_receiver) });

    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
    					getResources().getString(R.string.fp_email_subject));

    			emailIntent.putExtra(Intent.EXTRA_TEXT, 
    					getResources().getString(R.string.fp_email_message));

    			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			// Without a mail app the user gets a toast instead of an empty chooser.
    			try {
                    if (emailIntent.resolveActivity(getPackageManager()) == null) {
                        throw new ActivityNotFoundException();
                    }
                    startActivity(Intent.createChooser(emailIntent,
                            getResources().getString(R.string.fp_email_alert_title)));
                } catch (ActivityNotFoundException e) {
                    LBUtil.alertToastLong(ForgetPasswordActivity.this,
                    		getResources().getString(R.string.fp_email_failure_alert_message));
                }
            }

			@Override
			public void onCancelClick() {
				lbCustomDialog.dismiss();
			}

        });
        lbCustomDialog.show();
    }

}
