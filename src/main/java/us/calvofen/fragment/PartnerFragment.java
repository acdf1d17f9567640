/*
 * Shows the partner invitation screen in one of two states: not connected, where the form sends an
 * invitation, and connected, where the form is locked and the button opens the disconnect screen.
 * onCreateView binds the widgets, setupView chooses the state from mApp and, when not connected,
 * fetches the invitation this user already sent so the form can be prefilled. setupModel builds a
 * receiver that switches the view to connected when the userconnected broadcast arrives, and it is
 * registered only between onResume and onPause. Both network requests are inner subclasses of
 * NetworkRequestFactory that build their HTTP request in sendDataToServer and write into the
 * shared invitationByMe field before calling updateInvitationView.
 */
package us.calvofen.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.DisconnectPartnerActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

public class PartnerFragment extends LBFragment {

	private final static String TAG = "PartnerFragment";
	private RadioButton radioButtonMale;
	private RadioButton radioButtonFemale;
	private EditText partnerName;
	private EditText partnerEmail;
	private EditText partnerMessage;
	private RadioGroup radioGenderGroup;
	private TextView messageText;
	private Button sendInvitationButton;
	private TextView statusTitleTextView;
	private TextView statusMessageTextView;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	/**
	 * Stays null until the GET request parses a response or a POST succeeds; updateInvitationView
	 * uses null to choose between the plain send label and the prefilled resend form.
	 */
	private LBInvitation invitationByMe;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.partner_fragment, container,
				false);
		partnerName = (EditText) view.findViewById(R.id.partner_name);
		partnerEmail = (EditText) view.findViewById(R.id.partner_email);
		partnerMessage = (EditText) view.findViewById(R.id.partner_message);
		radioGenderGroup = (RadioGroup) view.findViewById(R.id.radio_gender);
		radioButtonMale = (RadioButton) view.findViewById(R.id.radio_male);
		radioButtonFemale = (RadioButton) view.findViewById(R.id.radio_female);
		sendInvitationButton = (Button) view
				.findViewById(R.id.send_invitation_button);
		messageText = (TextView) view.findViewById(R.id.messageText);
		statusTitleTextView = (TextView) view
				.findViewById(R.id.statusTitleTextView);
		statusMessageTextView = (TextView) view
				.findViewById(R.id.statusMessageTextView);
		// setupView may run before setupModel because receiver and intentFilter are first used in
		// onResume, which comes after onCreateView.
		setupView();
		setupModel();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so a userconnected broadcast sent while the
		// fragment is paused is not seen here.
		getActivity().registerReceiver(receiver, intentFilter);
		LBLog.v(TAG, "OnResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
		LBLog.v(TAG, "onPause()");
	}

	private void setupView() {
		// The send listener is attached only in this branch; the connected branch gets its
		// listener from updateViewAsConnected.
		if (!mApp.isPartnerConnected()) {
			statusTitleTextView
					.setText(getString(R.string.invitation_status_not_connected));
			statusMessageTextView
					.setText(getString(R.string.invitation_message_not_connected));

			sendInvitationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Every check runs and reports before this returns, and the request is sent
					// only when all of them pass.
					if (isSendInvitationValid())
						sendInvitation();
				}

			});
			// The result arrives later, through InvitationByMeGETRequest.parseResponseFromServer,
			// which fills invitationByMe and refreshes the form.
			getInvitationByMe();
		} else {
			updateViewAsConnected();
		}
	}

	private void setupModel() {
		intentFilter = new IntentFilter();
		intentFilter.addAction("us.calvofen.action.userconnected");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateViewAsConnected();
			}
		};
	}

	private void updateViewAsConnected() {
		statusTitleTextView
				.setText(getString(R.string.invitation_status_connected));
		statusMessageTextView
				.setText(getString(R.string.invitation_connected_message));
		sendInvitationButton
				.setText(getString(R.string.invitation_disconnect));

		// Replaces any send listener set in setupView, so after the broadcast the same button
		// opens the disconnect screen instead of posting.
		sendInvitationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDisconnectPartner();
			}
		});

		partnerName.setEnabled(false);
		partnerEmail.setEnabled(false);
		partnerMessage.setEnabled(false);
		// Disabling a RadioGroup does not disable its child buttons on Android, so each radio
		// button is disabled as well.
		radioGenderGroup.setEnabled(false);
		radioButtonMale.setEnabled(false);
		radioButtonFemale.setEnabled(false);

		partnerName.setText(mApp.getPartnerName());
		partnerEmail.setText(mApp.getPartnerEmail());
		messageText.setText(getString(R.string.invitation_status));
		partnerMessage.setText(getString(R.string.connected));
		if (mApp.isPartnerMale()) {
			radioGenderGroup.check(R.id.radio_male);
		} else {
			radioGenderGroup.check(R.id.radio_female);
		}
	}

	private void getInvitationByMe() {
		LBProgressDialog dialog = LBProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.item_lovebyting));
		InvitationByMeGETRequest req = new InvitationByMeGETRequest(
				getActivity(), dialog);
		// The auth token goes into the query URL here, while the POST request carries it as a form
		// part instead.
		req.execute(new String[] { LBUtil.getURL(
				getActivity(),
				LBUrl.GET_INVITATION_BY_ME.setAuthToken(mApp
						.getAuthToken())) });
	}

	private void updateInvitationView() {
		// When invitationByMe is null, the fields keep whatever the user typed and only the button
		// label is set.
		if (invitationByMe != null) {
			statusMessageTextView
					.setText(getString(R.string.invitation_invite_sent_message));
			sendInvitationButton
					.setText(getString(R.string.invitation_resend_invitation));
			partnerName.setText(invitationByMe.getToNickname());
			partnerEmail.setText(invitationByMe.getToEmail());
			partnerMessage.setText(invitationByMe.getMessage());

			if (invitationByMe.isToIsMale()) {
				radioGenderGroup.check(R.id.radio_male);
			} else {
				radioGenderGroup.check(R.id.radio_female);
			}
		} else {
			sendInvitationButton
					.setText(getString(R.string.invitation_send_invitation));
		}
	}

	private void sendInvitation() {
		LBInvitation invitation = new LBInvitation();
		invitation.setToEmail(partnerEmail.getEditableText().toString());
		invitation.setToNickname(partnerName.getEditableText().toString());
		invitation.setMessage(partnerMessage.getEditableText().toString());
		// Validation requires one of the two buttons to be checked, so false here means the female
		// button was chosen.
		invitation.setToIsMale(radioButtonMale.isChecked());

		LBProgressDialog dialog = LBProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.sign_up_inviting));
		InvitationPOSTRequest req = new InvitationPOSTRequest(invitation,
				getActivity(), dialog);
		req.execute(new String[] { LBUtil.getURL(getActivity(),
				LBUrl.POST_INVITATION) });

	}

	public boolean isSendInvitationValid() {
		boolean valid = true;

		if (!Validator.ValidateName(partnerName))
			valid = false;
		if (!Validator.ValidateEmail(partnerEmail))
			valid = false;
		if (!Validator.ValidateEmptyString(partnerMessage))
			valid = false;
		if (!(radioButtonMale.isChecked() || radioButtonFemale.isChecked())) {
			LBUtil.alertToast(getActivity(),
					getString(R.string.invitation_select_gender_toast));
			valid = false;
		}
		String partnerEmailText = partnerEmail.getEditableText().toString();
		String userEmailText = mApp.getEmail();
		if (partnerEmailText.equalsIgnoreCase(userEmailText)) {
			LBUtil.alertToast(getActivity(), getString(R.string.invite_partner_same_email_alert));
			valid = false;
		}

		return valid;
	}
	
	private void showDisconnectPartner() {
		Intent myIntent = new Intent(getActivity(), DisconnectPartnerActivity.class);
		startActivity(myIntent);
	}

	private class InvitationPOSTRequest extends NetworkRequestFactory {
		private LBInvitation invitation;

		public InvitationPOSTRequest(LBInvitation invitation, Context context,
				LBProgressDialog dialog) {
			super(context, dialog, true);
			this.invitation = invitation;
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			HttpPost request = getHttpPost(url);
			// Free-text fields are encoded as UTF-8 so names and messages with non-ASCII
			// characters survive the trip.
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.STRICT);

			entity.addPart("invitation[to_nickname]",
					new StringBody(invitation.getToNickname(), Charset.forName("UTF-8")));
			entity.addPart("invitation[to_email]",
					new StringBody(invitation.getToEmail(), Charset.forName("UTF-8")));
			entity.addPart("invitation[message]",
					new StringBody(invitation.getMessage(), Charset.forName("UTF-8")));
			// Gender is sent as "1" for male and "0" otherwise; these last two parts use
			// StringBody's default charset.
			entity.addPart("invitation[to_is_male]",
					new StringBody(invitation.isToIsMale() ? "1" : "0"));
			entity.addPart("auth_token",
					new StringBody(mApp.getAuthToken()));
			request.setEntity(entity);
			return request;
		}

		@Override
		public void parseResponseFromServer(String result) {
			// A null result leaves invitationByMe and the form unchanged, so the user can correct
			// the input and try again.
			if (result != null) {
				LBLog.v(TAG, "PARTNER - Invitation Sent");
				LBLog.v(TAG, "PARTNER - Invitation POST Request result = "
						+ result);
				LBUtil.alertToast(getActivity(),
						getString(R.string.invitation_sent_title));
				// The invitation just posted becomes invitationByMe, so the view switches to the
				// resend state without fetching from the server again.
				invitationByMe = this.invitation;
				AppEventsLogger.newLogger(getActivity()).logEvent("fb_mobile_calvofen_invitation_sent");
				updateInvitationView();	
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
		}
	}

	private class InvitationByMeGETRequest extends NetworkRequestFactory {
		public InvitationByMeGETRequest(Context context,
				LBProgressDialog dialog) {
			super(context, dialog, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			return getHttpGet(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			if (result != null) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					mapper.registerModule(new JodaModule());
					// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets responses with fields
					// LBInvitation lacks still parse; the Joda module handles any Joda date-time
					// fields.
					mapper.configure(
							DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);
					invitationByMe = mapper.readValue(result,
							LBInvitation.class);
					updateInvitationView();
				} catch (Exception e) {
					LBLog.e(TAG,e.toString());
				}
				LBLog.v(TAG, "PARTNER - Get Invitation By Me Success");
				LBLog.v(TAG, "PARTNER - Get Invitation By Me = " + result);
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBLog.v(TAG, "PARTNER - Get Invitation By Me Failed");
			// Nothing in this class enables the button again, so after a failed fetch it stays
			// disabled even if updateViewAsConnected later swaps its listener.
			sendInvitationButton.setEnabled(false);
		}
	}
}
