/*
 * Hosts the dashboard fragment and handles a deep link that carries a partner's public key. The
 * fragment is added once under a fixed tag and found again when the activity is re-created.
 * Without an auth token, the key is kept on the application object and the user is sent to
 * sign-in. With a token, the key is looked up on the server and a confirmation dialog is shown for
 * the user found; confirming posts an invitation and clears the stored key. The action bar shows a
 * custom view, with menu items for settings and a refresh broadcast.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import us.calvofen.custom.LBCustomDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.fragment.DashboardFragment;
import us.calvofen.model.LBUser;
import us.calvofen.network.InvitationSendPOSTRequest;
import us.calvofen.network.UserPublicKeyGETRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class DashboardActivity extends LBActivity {

    private static final String TAG = "DashboardActivity";
    /**
     * Fixed tag that lets onCreate find a fragment the FragmentManager has already restored.
     */
    private static final String DASHBOARD_FRAGMENT_TAG = "dashboard_fragment";
    public static final int SEND_INVITATION_REQUEST_CODE = 1;

    private FrameLayout mFrameLayout;
    private DashboardFragment mDashboardFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        mFrameLayout = (FrameLayout) findViewById(R.id.container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After re-creation the manager restores the fragment itself; looking it up first keeps a
        // second copy from being added to the container.
        mDashboardFragment = (DashboardFragment) fragmentManager.findFragmentByTag(DASHBOARD_FRAGMENT_TAG);

        if (mDashboardFragment == null) {
            mDashboardFragment = new DashboardFragment();
            fragmentManager.beginTransaction().add(R.id.container, mDashboardFragment, DASHBOARD_FRAGMENT_TAG).commit();
        }

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            FlurryLog.logEvent("Partner_Add_Deeplink");
            // The public key is extracted from the full deep-link URI string.
            String publicKey = LBUtil.fetchPublicKey(uri.toString());
            // A null auth token means no signed-in session. The key is stored on the application
            // object, this activity finishes, and sign-in starts with CLEAR_TOP.
            if (mApp.getAuthToken() == null) {

                mApp.setPartnerPublicKey(publicKey);
                LBUtil.alertToastLong(this, getResources().getString(R.string.dashboard_user_not_login));
                finish();
                Intent signInIntent = new Intent(this, SignInActivity.class);
                signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(signInIntent);
            } else {
                // A link holding the user's own key only shows a toast; no lookup request is sent.
                if (mApp.getUserPublicKey().equals(publicKey)) {
                    LBUtil.alertToastLong(this, getResources().getString(R.string.dashboard_cant_send_invitation_to_own));
                } else {
                    LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
                            getResources().getString(R.string.item_loading));
                    UserPublicKeyGETRequest getPublicKey = new UserPublicKeyGETRequest(this, progressDialog, new UserPublicKeyGETRequest.UserPublicKeyGETRequestCallback() {
                        @Override
                        public void onComplete(LBUser partner) {
                            // The invite dialog appears only when the lookup returns a user; a
                            // null result or a failure does nothing here.
                            if (partner != null)
                                showCustomDialog(DashboardActivity.this, R.style.CustomDialogTheme, LBCustomDialog.CUSTOM_DIALOG_SEND_REQUEST, partner);
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    // The auth token and the scanned key are filled into the lookup URL.
                    getPublicKey.execute(LBUtil.getURL(this, LBUrl.GET_USER_INVITE_BY_PUBLIC_KEY
                            .setPublicKeyAndAuthToken(mApp.getAuthToken(), publicKey)));
                }
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            final LayoutInflater inflater = LayoutInflater.from(this);
            View mCustomView = inflater.inflate(R.layout.dashboard_action_bar, null);
            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, DashboardSettingsActivity.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.action_refresh:
                Intent refreshIntent = new Intent();
                // Refresh sends a broadcast with this action rather than calling the fragment, so
                // any receiver registered for the action performs the reload.
                refreshIntent.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
                sendBroadcast(refreshIntent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Confirming dismisses the dialog and sends the invite, and cancel only dismisses; the
     * partner-email and don't-remember callbacks do nothing.
     */
    private void showCustomDialog(Context mContext, int theme, int type, final LBUser partner) {
        final LBCustomDialog customDialog = new LBCustomDialog(mContext, theme, type, partner);
        customDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {

            @Override
            public void onRightClick() {
                customDialog.dismiss();

                invite(partner);
                // The stored key is cleared once an invite is sent, so a later step will not act
                // on the same key again.
                mApp.setPartnerPublicKey(null);
            }

            @Override
            public void onPartnerEmailClick() {


            }

            @Override
            public void onDontRememberClick() {

            }

            @Override
            public void onCancelClick() {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    private void invite(LBUser partner) {
        LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
                getResources().getString(R.string.sign_up_inviting));

        // The invitation POST carries the partner looked up from the deep link, with the progress
        // dialog shown while it runs.
        InvitationSendPOSTRequest invitationSend = new InvitationSendPOSTRequest(partner, this, progressDialog, true);
        invitationSend.execute(LBUtil.getURL(this, LBUrl.POST_INVITATION));
    }

}
