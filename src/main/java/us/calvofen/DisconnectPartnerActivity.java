/*
 * Shows the user and the partner side by side under a cover photo and asks for confirmation before
 * disconnecting from the partner. When the user confirms with an account that is already
 * deactivated, the app signs out and goes straight to the disconnected screen. Otherwise it sends
 * a PUT to the disconnect endpoint, and a non-null response leads to the same sign-out and
 * navigation. Sign-out starts a request that signs out and deregisters the push registration id,
 * logs an analytics event, clears the app cache and broadcasts a logout action.
 */
package us.calvofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.SignOutAndGCMDeregistrationDELETE;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class DisconnectPartnerActivity extends LBActivity {

	private static final String TAG = "DisconnectPartnerActivity";
	private TextView instructionLabel;
	private TextView leftName;
	private TextView rightName;
	private ImageView leftStatusPic;
	private ImageView rightStatusPic;
	private ImageView coverPic;
	private Button deleteButton;

	private ProgressBar coverPicPbar;
	private ProgressBar leftPicPbar;
	private ProgressBar rightPicPbar;

	private AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.disconnect_partner);

		aq = new AQuery(this);

		leftStatusPic = (ImageView) findViewById(R.id.leftProfile);
		rightStatusPic = (ImageView) findViewById(R.id.rightProfile);
		coverPic = (ImageView) findViewById(R.id.coverpic);

		leftName = (TextView) findViewById(R.id.leftName);
		rightName = (TextView) findViewById(R.id.rightName);
		instructionLabel = (TextView) findViewById(R.id.instruction_label);
		coverPicPbar = (ProgressBar) findViewById(R.id.progressBarCoverPic);
		leftPicPbar = (ProgressBar) findViewById(R.id.progressBarLeftProfile);
		rightPicPbar = (ProgressBar) findViewById(R.id.progressBarRightProfile);
		deleteButton = (Button) findViewById(R.id.delete_button);

		setIntentContent();
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	private void setIntentContent() {

		String partnerName = mApp.getPartnerName();

		setTitle(getResources().getString(R.string.disconnect_from_partner));

		// set cover photo
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();

		// get layout param of cover photo imageview
		RelativeLayout.LayoutParams coverPicLayoutParam = (RelativeLayout.LayoutParams) coverPic
				.getLayoutParams();

		// scale the cover photo height to the screen width at a 320:152 ratio
		double coverPicheight = (screenWidth * 152) / 320;
		coverPicLayoutParam.height = (int) coverPicheight;

		// set data
		String userStatusPhotoUrl = mApp.getUserStatusPhotoThumnailUrl();
		// A thumbnail URL is loaded through AQuery with corners rounded by 10 dp in pixels while
		// its progress bar shows. Without a URL, a default avatar matching the user's gender is
		// set and the progress bar is hidden.
		if (userStatusPhotoUrl != null) {
			ImageOptions options = new ImageOptions();
			options.round = (int) LBUtil.convertDpToPixel(10, this);
			aq.id(leftStatusPic).progress(leftPicPbar)
					.image(userStatusPhotoUrl, options);
		} else {
			if (mApp.isUserMale()) {
				leftStatusPic.setImageResource(R.drawable.avatar_boy);
			} else {
				leftStatusPic.setImageResource(R.drawable.avatar_girl);
			}
			leftPicPbar.setVisibility(View.GONE);
		}

		String partnerStatusPhotoUrl = mApp.getPartnerStatusPhotoThumnailUrl();
		if (partnerStatusPhotoUrl != null) {
			ImageOptions options = new ImageOptions();
			options.round = (int) LBUtil.convertDpToPixel(10, this);
			aq.id(rightStatusPic).progress(rightPicPbar)
					.image(partnerStatusPhotoUrl, options);
		} else {
			// The partner's default avatar is the opposite of the user's gender.
			if (mApp.isUserMale()) {
				rightStatusPic.setImageResource(R.drawable.avatar_girl);
			} else {
				rightStatusPic.setImageResource(R.drawable.avatar_boy);
			}
			rightPicPbar.setVisibility(View.GONE);
		}

		String userName = mApp.getName();
		if (userName != null) {
			leftName.setText(userName.toUpperCase());
		}

		// Without a partner name, the right-hand name and the instruction label keep their layout
		// text.
		if (partnerName != null) {
			rightName.setText(partnerName.toUpperCase());
			instructionLabel
					.setText(getString(
							R.string.disconnect_from_partner_instruction_with_name,
							partnerName));
		}

		String coverUrl = mApp.getCoverPhotoUrl();

		if (coverUrl != null) {
			aq.id(coverPic).progress(coverPicPbar).image(coverUrl);
		} else {
			coverPic
					.setImageResource(R.drawable.coverpic_background);
			coverPicPbar.setVisibility(View.GONE);
		}

	}

	public void onClickHandler(View v) {
		super.onClickHandler(v);
		switch (v.getId()) {
		case R.id.delete_button:
			onDeleteButtonClicked();
			break;
		default:
			break;
		}
	}

	private void onDeleteButtonClicked() {
		showConfirmationDialog();
	}

	@SuppressWarnings("deprecation")
	private void showConfirmationDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(
				DisconnectPartnerActivity.this).create();
		alertDialog.setMessage(getString(
				R.string.disconnect_from_partner_message,
				mApp.getPartnerName()));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An account with a deactivation time skips the server disconnect and only
						// signs out locally before moving on.
						if (mApp.getDeactivatedAt() != null) {
							// account already deactivated
							// just sign out
							signout();
							showDisconnectedPartner();
						} else {
							sendDeleteAccountRequest();
						}

					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * The URL is built before the token check, but nothing is sent and no dialog appears when the
	 * auth token is null.
	 */
	protected void sendDeleteAccountRequest() {
		String loadingMessage = getString(R.string.disconnect_disconnecting);
		String authToken = mApp.getAuthToken();
		String url = LBUrl.DISCONNECT_FROM_PARTNER
				.setAuthToken(authToken);
		if (authToken != null) {
			LBProgressDialog progressDialog = LBProgressDialog.show(
					DisconnectPartnerActivity.this, "", loadingMessage);
			DisconnectFromPartnerPUTRequest request = new DisconnectFromPartnerPUTRequest(
					DisconnectPartnerActivity.this, progressDialog);
			request.execute(LBUtil.getURL(DisconnectPartnerActivity.this, url));
		}
	}

	/**
	 * Finishing removes this screen, so Back cannot return to the confirmation.
	 */
	private void showDisconnectedPartner() {
		Intent myIntent = new Intent(DisconnectPartnerActivity.this,
				DisconnectedPartnerActivity.class);
		DisconnectPartnerActivity.this.startActivity(myIntent);
		DisconnectPartnerActivity.this.finish();
	}

	private void signout() {
		// The URL takes the push registration id and auth token before clearAllCache runs below,
		// so this call has to come before the cache is cleared.
		SignOutAndGCMDeregistrationDELETE deregisterTask = new SignOutAndGCMDeregistrationDELETE(
				DisconnectPartnerActivity.this);
		deregisterTask.execute(LBUtil.getURL(DisconnectPartnerActivity.this,
				LBUrl.SIGN_OUT_AND_DEREGISTER_DEVICE_TOKEN.setIdAndAuthToken(
						mApp.getGCMRegistrationId(), mApp.getAuthToken())));

		FlurryAgent.logEvent("Logout User");
		mApp.clearAllCache();

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("us.calvofen.action.logout");
		DisconnectPartnerActivity.this.sendBroadcast(broadcastIntent);
	}

	/**
	 * PUT request whose success path signs out and opens the disconnected screen; a failure is
	 * only logged, and the user stays on this screen.
	 */
	private class DisconnectFromPartnerPUTRequest extends
			NetworkRequestFactory {

		public DisconnectFromPartnerPUTRequest(final Context context,
				final LBProgressDialog dialog) {
			super(context, dialog, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(final String url)
				throws JSONException, UnsupportedEncodingException {
			return getHttpPut(url);
		}

		@Override
		public void parseResponseFromServer(final String result) {
			// A null result does nothing further, and the user stays on this screen.
			if (result != null) {
				LBLog.v(TAG, "DISCONNECT - disconnect from partner Success");
				LBLog.v(TAG, "DISCONNECT - disconnect from partner = " + result);

				// signout this user
				signout();

				// navigate to disconnected partner
				showDisconnectedPartner();
			}
		}

		@Override
		public void additionalExceptionHandling(final int statusCode) {
			LBLog.v(TAG, "DISCONNECT - disconnect from partner Failed");
		}

	}

}
