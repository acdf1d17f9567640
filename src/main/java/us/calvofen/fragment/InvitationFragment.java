/*
 * Screen that lists the partner invitations sent to the current user and lets the user accept one.
 * onCreateView wires the list and accept button, starts a GET for the invitations and sets the
 * status text from the application's connected state. The GET response is parsed with Jackson into
 * the list's adapter; the accept button is enabled when there are entries and hidden when there
 * are none. Accepting goes through a confirmation dialog, then a PUT with the chosen invitation's
 * id; on success an app event is logged, a userconnected broadcast is sent and the view switches
 * to its connected state.
 */
package us.calvofen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.R;
import us.calvofen.adapter.LBInvitationAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class InvitationFragment extends LBFragment {

	private static final String TAG = "InvitationFragment";
	private ArrayList<LBInvitation> invitations;
	private Button mAcceptButton;
	private ListView mListView;
	private LBInvitationAdapter mAdapter;
	private TextView statusTitleTextView;
	private TextView statusMessageTextView;
	/**
	 * Row last tapped in the list. It starts at 0, so accepting without a tap uses the first
	 * invitation.
	 */
	private int selectedInvitationPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.invitation_fragment, container,
				false);

		mListView = (ListView) view.findViewById(R.id.list_view);
		mAcceptButton = (Button) view
				.findViewById(R.id.accept_invitation_button);
		statusTitleTextView = (TextView) view
				.findViewById(R.id.statusTitleTextView);
		statusMessageTextView = (TextView) view
				.findViewById(R.id.statusMessageTextView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				view.setSelected(true);
				selectedInvitationPosition = position;
			}
		});

		mAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmationDialog();
			}
		});

		// The request is started before setupView, which then sets the status text from mApp
		// without waiting on the response.
		getInvitation();

		setupView();

		return view;
	}

	private void setupView() {
		// mApp comes from LBFragment.onAttach, which runs before onCreateView.
		if (mApp.isPartnerConnected()) {
			updateViewAsConnected();
		} else {
			statusTitleTextView
					.setText(getString(R.string.invitation_status_not_connected));
			statusMessageTextView
					.setText(getString(R.string.invitation_message_not_connected));
			mAcceptButton.setVisibility(View.VISIBLE);
		}

	}

	private void getInvitation() {
		LBProgressDialog dialog = LBProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.item_lovebyting));

		InvitationGETRequest req = new InvitationGETRequest(getActivity(),
				dialog);

		// The auth token is set into the GET_INVITATION_FOR_ME URL before LBUtil.getURL builds the
		// full address.
		req.execute(LBUtil.getURL(getActivity(),
				LBUrl.GET_INVITATION_FOR_ME.setAuthToken(mApp.getAuthToken())));
	}

	private class InvitationGETRequest extends NetworkRequestFactory {

		public InvitationGETRequest(Context context, LBProgressDialog dialog) {
			super(context, dialog, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			return getHttpGet(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			// A null result skips parsing and both log lines.
			if (result != null) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					mapper.registerModule(new JodaModule());
					// Unknown JSON fields are ignored rather than failing the parse, and the Joda
					// module lets Joda date types deserialize.
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					// The cast works because Jackson builds a List target as an ArrayList by
					// default. Any parse failure is caught below and leaves the list and adapter
					// unchanged.
					invitations = (ArrayList<LBInvitation>) mapper.readValue(result, new TypeReference<List<LBInvitation>>() {});
					mAdapter = new LBInvitationAdapter(getActivity(),
							0, invitations);
					mListView.setAdapter(mAdapter);
					if (invitations.size() > 0) {
						mAcceptButton.setEnabled(true);
					} else {
						// Hide accept button when there are no invitation for the user
						mAcceptButton.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LBLog.e(TAG, e.toString());
				}
				LBLog.v(TAG, "SIGNUP - Get Invitation Success");
				LBLog.v(TAG, "SIGNUP - Get Invitation = " + result);
			}

		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBLog.v(TAG, "SIGNUP - Get Invitation Failed");

		}
	}

	private void acceptInvitation() {
		// Uses the position stored by the list click listener and the adapter built from the GET
		// response.
		LBInvitation invitation = mAdapter.getItem(selectedInvitationPosition);
		LBProgressDialog dialog = LBProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.item_lovebyting));

		InvitationPUTRequest req = new InvitationPUTRequest(getActivity(),
				dialog);

		// The invitation's id goes into the ACCEPT_INVITATION URL together with the auth token.
		req.execute(LBUtil.getURL(
				getActivity(),
				LBUrl.ACCEPT_INVITATION.setIdAndAuthToken(
						String.valueOf(invitation.getId()),
						mApp.getAuthToken())));
	}

	private class InvitationPUTRequest extends NetworkRequestFactory {

		public InvitationPUTRequest(Context context, LBProgressDialog dialog) {
			super(context, dialog, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			return getHttpPut(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			if (result != null) {
				LBLog.v(TAG, "PARTNER - Accept Invitation Success");
				LBLog.v(TAG, "PARTNER - Accept Invitation = " + result);

				AppEventsLogger logger = AppEventsLogger
						.newLogger(getActivity());

				// Logs a named Facebook app event for the accepted invitation.
				logger.logEvent("fb_mobile_calvofen_invitation_accepted");
				// The broadcast goes out before this screen updates itself.
				updateStatusAsConnected();

				updateViewAsConnected();
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBLog.v(TAG, "PARTNER - Accept Invitation Failed");
		}

	}

	private void updateStatusAsConnected() {
		// Implicit broadcast carrying only the action string, with no extras.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("us.calvofen.action.userconnected");
		getActivity().sendBroadcast(broadcastIntent);
	}

	/**
	 * Half-fades and disables the list and hides the accept button, so no further invitation can
	 * be picked or accepted.
	 */
	private void updateViewAsConnected() {
		statusTitleTextView
				.setText(getString(R.string.invitation_status_connected));
		statusMessageTextView
				.setText(getString(R.string.invitation_connected_message));
		mListView.setAlpha(0.5f);
		mListView.setEnabled(false);
		mAcceptButton.setVisibility(View.GONE);
	}

	private void showConfirmationDialog() {
		// The message names the sender of the selected invitation; OK calls acceptInvitation,
		// which reads the same position again.
		LBInvitation invitation = mAdapter.getItem(selectedInvitationPosition);

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.create();
		alertDialog.setMessage(getResources().getString(
				R.string.accept_invite_connected_to,
				invitation.getFromUserName()));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
				.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acceptInvitation();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
				.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
