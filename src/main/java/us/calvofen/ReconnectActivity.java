/*
 * Screen for an account marked as deactivated, offering either to reconnect with the partner or to
 * reset the account. Each button first opens a confirmation dialog, and only OK sends a PUT to an
 * LBUrl carrying the auth token, with a progress dialog while it runs. On a non-null response both
 * requests clear the deactivation fields on mApp; reset then opens AccountCreatedActivity, while
 * reconnect just closes this screen. Back moves the whole task to the background, so this screen
 * cannot be left by going back.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ReconnectActivity extends LBActivity {

	private static final String TAG = "ReconnectActivity";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reconnect_page);
        ActionBar actionBar = getActionBar();
        if (actionBar != null ) {
            actionBar.hide();
        }
    }
    
    @Override
    public void onBackPressed(){
        moveTaskToBack(true);
    }
    
    /**
     * Dispatches on the clicked view's id; any other id is ignored.
     */
    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.new_button:
                showResetDialog();
                break;
            case R.id.reconnect_button:
                showReconnectDialog();
                break;
            default:break;
        }
    }

    //Show reconnect confirmation dialog
    private void showReconnectDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        
        alertDialog.setTitle(getString(R.string.disconnected_reconnect_title));
        alertDialog.setMessage(getString(R.string.disconnected_reconnect_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
        			getResources().getString(R.string.OK),
        			new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) { 
	                    	// Only when the account was deactivated by this user is the reconnect
	                    	// request sent; otherwise OK just closes the screen.
	                    	if ((mApp.getDeactivatedBy() == mApp.getUserId())) {
	                    		sendReconnectAccountRequest();
	                    	} else {
	                    		finish();
	                    	}
	                    }
	                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
    			getResources().getString(R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        alertDialog.show();
	}

    //Show reset account confirmation Dialog.
    private void showResetDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        
        alertDialog.setTitle(getString(R.string.disconnected_reset_title));
        alertDialog.setMessage(getString(R.string.disconnected_reset_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
        			getResources().getString(R.string.OK),
        			new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) { 
	                    	sendResetAccountRequest();
	                    }
	                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
    			getResources().getString(R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        alertDialog.show();
	}

	protected void sendResetAccountRequest() {
		LBProgressDialog pd = LBProgressDialog.show(this, "",
				getString(R.string.item_lovebyting));
		ResetAccountPUTRequest req = new ResetAccountPUTRequest(this, pd);
		// The auth token is set on the URL itself, as the PUT carries no body.
		req.execute(LBUtil.getURL(this,
				LBUrl.RESET_MY_USER.setAuthToken(this.mApp
						.getAuthToken())));
	}

	private void sendReconnectAccountRequest() {
		LBProgressDialog pd = LBProgressDialog.show(this, "",
				getString(R.string.disconnected_reconnecting));
		ReconnectWithPartnerPUTRequest req = new ReconnectWithPartnerPUTRequest(this, pd);
		req.execute(LBUtil.getURL(this,
				LBUrl.RECONNECT_WITH_PARTNER.setAuthToken(this.mApp
						.getAuthToken())));
	}
	
	private class ResetAccountPUTRequest extends NetworkRequestFactory {

		public ResetAccountPUTRequest(Context context, LBProgressDialog pd) {
			super(context, pd, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {

			return getHttpPut(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			// A null result changes nothing, so the screen stays open and the deactivation state
			// is kept.
			if (result != null) {
				LBLog.v(TAG, "RECONNECT - Reset Account Success");
				LBLog.v(TAG, "RECONNECT - Reset Account = " + result);
				// Clearing deactivatedAt and setting deactivatedBy to 0 marks the account as
				// active again before the next screen opens.
				mApp.setDeactivatedAt(null);
				mApp.setDeactivatedBy(0);
				Intent myIntent = new Intent(ReconnectActivity.this, AccountCreatedActivity.class);
				startActivity(myIntent);
				// Finishing keeps this screen from being reached again by going back from
				// AccountCreatedActivity.
				finish();

			} 
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBLog.v(TAG, "RECONNECT - Reset Account Failed");
		}

	}
	private class ReconnectWithPartnerPUTRequest extends NetworkRequestFactory {

		public ReconnectWithPartnerPUTRequest(Context context, LBProgressDialog pd) {
			super(context, pd, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {

			return getHttpPut(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			// A non-null reply clears the deactivation state and returns to the previous screen; a
			// null reply leaves everything unchanged.
			if (result != null) {
				LBLog.v(TAG, "RECONNECT - Reconnect with partner Success");
				LBLog.v(TAG, "RECONNECT - Reconnect with partner = " + result);
				mApp.setDeactivatedAt(null);
				mApp.setDeactivatedBy(0);
				finish();

			} 
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBLog.v(TAG, "RECONNECT - Reconnect with partner Failed");
		}

	}
}
