/*
 * Shows the invitations passed in the launching intent as a list and lets the user accept one.
 * Tapping a row stores its position in selectedInvitationPosition and opens a confirmation dialog.
 * That dialog's accept button calls acceptInvitation, which reads the same position back from the
 * adapter. It then either sends a PUT through the inner request class or, when login test code is
 * enabled, goes straight to the accepted screen. A non-null server response opens
 * InvitationSentActivity and finishes this one. The ignore button opens the partner invite screen
 * for a result, and an OK result for that request also closes this activity.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.adapter.LBAcceptInvitationAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.view.MLRoundedImageView;

public class AcceptInvitationActivity extends LBActivity {
	
	private static final String TAG = "AcceptInvitationActivity";

	private ListView mListView;
	private LBAcceptInvitationAdapter mAdapter;
	
	/**
	 * Filled only from the "invitations" parcelable list extra; it stays null when the intent has
	 * no extras or no such list, and then no adapter is set on the list view.
	 */
	private ArrayList<LBInvitation> invitations;
	
	/**
	 * Index into mAdapter of the row last tapped. It is written before the dialog opens and read
	 * again when the accept button fires, so both methods work on the same invitation.
	 */
	private int selectedInvitationPosition;
	/**
	 * Used only in the confirmation dialog to load the sender's remote profile picture.
	 */
	AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accept_invitation);

		ActionBar actionBar = getActionBar();
		aq = new AQuery(this);
		if (actionBar != null) {
			actionBar.hide();
		}	
		
		mListView = (ListView) findViewById(R.id.list_view);
		

		// fill the list with the invitations passed in the launching intent
		setIntentData(getIntent());
		
		// Rows exist only after setIntentData has installed an adapter, so mAdapter is set
		// whenever a click reaches showConfirmationDialog from here.
		mListView.setOnItemClickListener(new  AdapterView.OnItemClickListener(){
           @Override
           public void onItemClick(AdapterView<?> a, View v, int position, long id) {
               v.setSelected(true);
               selectedInvitationPosition = position;
			   showConfirmationDialog();
           }
    	});

	}

	@Override
	public void onClickHandler(View v) {
		switch (v.getId()) {
			case R.id.button_send_an_inivitation:
				// The ignore button does not decline anything here; it only logs and moves on to
				// inviting a partner.
				FlurryAgent.logEvent("Accept Invitation Ignore Pressed");
				showInvitePartner();
	    		break;
		}


	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent("Accept Invitation", true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("Accept Invitation");
	}

	@Override
	public void onBackPressed() {
		FlurryAgent.logEvent("Accept Invitation Back Pressed");
		// Back sends the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			switch(requestCode) {
				// 1201 is the request code used in showInvitePartner; any other code, or a non-OK
				// result, leaves this screen open.
				case 1201:
					finish();
					break;
			}
		}
	}	
	
	private void setIntentData(Intent intent){
		Bundle extras = intent.getExtras();
		if (extras != null){
			invitations = extras.getParcelableArrayList("invitations");
			
			if (invitations != null){
				mAdapter = new LBAcceptInvitationAdapter(this, 0, invitations);
				
				mListView.setAdapter(mAdapter);
			}
		}
	}
	
	private void showInvitePartner(){
		Intent myIntent = new Intent(this, InvitePartnerActivity.class);
		myIntent.putExtra("showBackButton", true);
		startActivityForResult(myIntent, 1201);	
	}
	
	/**
	 * Opens the confirmation screen in accepted mode and finishes this one, so pressing back there
	 * does not return to the list.
	 */
	private void showInvitationAccepted(){
		Intent myIntent = new Intent(this, InvitationSentActivity.class);
		myIntent.putExtra("invitationMode", InvitationSentActivity.INVITATION_ACCEPTED);
		startActivity(myIntent);
		finish();	
	}	
	
	
	private void acceptInvitation(){
		LBInvitation invitation = (LBInvitation) mAdapter.getItem(selectedInvitationPosition);
			
		
		// The progress dialog is handed to the request so its base class can manage it while the
		// call runs.
		LBProgressDialog progressDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
		invitationPUTRequest req = new invitationPUTRequest(this, progressDialog);
		// The request URL carries the selected invitation's id and the current auth token.
		if (!LBUtil.isLoginTestCodeEnable(this)){
			req.execute(new String[] {LBUtil.getURL(
					this,
					LBUrl.ACCEPT_INVITATION.setIdAndAuthToken(String.valueOf(invitation.getId()), mApp.getAuthToken()))});
		} else {
			showInvitationAccepted();
		}
	
	}
		
    private class invitationPUTRequest extends NetworkRequestFactory {

        public invitationPUTRequest(Context context, LBProgressDialog progressDialog) {
            super(context, progressDialog, true);
        }

        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
            return getHttpPut(url);
        }

        @Override
        public void parseResponseFromServer(String result) {
            // A null result skips the success path, so the user stays on the list; failures go to
            // additionalExceptionHandling, which only logs.
            if(result != null) {
                LBLog.v(TAG, "SIGNUP - Accept Invitation Success");
                LBLog.v(TAG, "SIGNUP - Accept Invitation = " + result);
                // Closes the timed event started in onStart before this activity finishes.
                FlurryAgent.endTimedEvent("Accept Invitation");
	    		showInvitationAccepted();
            }
        }

        @Override
        public void additionalExceptionHandling(int code) {
            LBLog.v(TAG, "SIGNUP - Accept Invitation Failed");
        }

    }
	private void showConfirmationDialog()
	{
		// Reads the invitation at the stored position and fills a custom-themed dialog with its
		// sender, message and relative time.
		LBInvitation invitation = (LBInvitation) mAdapter.getItem(selectedInvitationPosition);
		
        final Dialog dialog = new Dialog(this, R.style.LoginDialogTheme);
        dialog.setContentView(R.layout.invitation_confirmation_dialog);
        TextView nameText = (TextView) dialog.findViewById(R.id.invitation_name);
        TextView emailText = (TextView) dialog.findViewById(R.id.invitation_email);
        TextView messageText = (TextView) dialog.findViewById(R.id.invitation_message);
        TextView timeAgoText = (TextView) dialog.findViewById(R.id.invitation_time_ago);
        MLRoundedImageView invitationStatusPic = (MLRoundedImageView)dialog.findViewById(R.id.invitation_status_pic);

        nameText.setText(invitation.getFromUserName());
        emailText.setText(invitation.getFromUserEmail());
        messageText.setText(invitation.getMessage());
        timeAgoText.setText(LBUtil.getTimeAgoLabelByDateTime(this, invitation.getUpdatedAt()));
		// With an image URL, the remote picture is loaded with a 15 dp corner radius converted to
		// pixels; without one, a boy or girl placeholder is chosen from the sender's gender.
		String profilePic=invitation.getFromUserImageUrl();
		if (profilePic!=null){
		ImageOptions options = new ImageOptions();
	    options.round = (int)LBUtil.convertDpToPixel(15.0F, this);
		aq.id(invitationStatusPic).image(invitation.getFromUserImageUrl(), options); 
		}
		else
		{
			if (invitation.isFromUserIsMale()){
		    	invitationStatusPic.setImageResource(R.drawable.button_boy);
		    } else {
		    	invitationStatusPic.setImageResource(R.drawable.button_girl);
		    }	
		}

        Button acceptButton = (Button) dialog.findViewById(R.id.button_accept);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	// The dialog is dismissed before the request starts, so only the progress dialog
            	// is showing during the call.
            	dialog.dismiss();
            	acceptInvitation();
            }

        });
        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();

            }

        });

        dialog.show();
	}
	
}
