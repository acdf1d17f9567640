/*
 * Runs the home dashboard: it loads the signed-in user's dashboard from the server, turns it into
 * one of five user modes, and redraws the user card, partner card, status row and archived-groups
 * list to match that mode. onCreate registers the broadcast receivers and push registration.
 * onViewCreated binds views, attaches listeners, builds the archive adapter and calls onRefresh.
 * Each refresh goes userDashboardGETRequest, then setupInfoFromReturn and distinguishMode, then
 * updateAllUi and setupModeView, and may end in enterGroup. Context-menu actions on the action
 * icon and on archive rows send disconnect, reconnect or delete requests, and each one refreshes
 * on success. All session data is read from and written to mApp; the fragment's own fields hold
 * views, the enterGroupAuto flag and the archive row picked from the last context menu.
 */
package us.calvofen.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.Progress;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.android.gcm.GCMRegistrar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.LBMainActivity;
import us.calvofen.PartnerProfileActivity;
import us.calvofen.ProfileActivity;
import us.calvofen.R;
import us.calvofen.SearchPartnerActivity;
import us.calvofen.adapter.ArchiveGroupsAdapter;
import us.calvofen.component.LBMessageManager;
import us.calvofen.component.LBUserProfileTutorialView;
import us.calvofen.component.LBUserStatusTutorialView;
import us.calvofen.custom.LBCustomDialog;
import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBCustomRequestListDialog;
import us.calvofen.custom.LBCustomSingleButtonDialog;
import us.calvofen.custom.LBExpandableHeightListView;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.ArchiveTag;
import us.calvofen.model.LBGroup;
import us.calvofen.model.LBInvitation;
import us.calvofen.model.LBUser;
import us.calvofen.model.LBUserDashboard;
import us.calvofen.network.GCMRegistrationPOST;
import us.calvofen.network.GroupDeletePUTRequest;
import us.calvofen.network.GroupDisconnectPUTRequest;
import us.calvofen.network.GroupInitializePUTRequest;
import us.calvofen.network.GroupReconnectPUTRequest;
import us.calvofen.network.InvitationSendPOSTRequest;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.UserDashboardGETRequest;
import us.calvofen.network.UserPublicKeyGETRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * Every change to the mode, partner or groups goes through mApp, and the views are then redrawn
 * from mApp. A maintainer adding a field must decide whether it belongs on mApp or is
 * screen-local.
 */
public class DashboardFragment extends LBFragment {

    private static final String TAG = "DashboardFragment";

    /**
     * Request code for SearchPartnerActivity, started from the add-partner views and from the
     * invite text in SINGLE mode. onActivityResult acts only on this code.
     */
    public static final int SEND_INVITATION_REQUEST_CODE = 1;
    /**
     * Mode when the dashboard has no partner, no pending invitation and no initialized group.
     * setupModeView then shows only the add-partner panel, and updateAllUi never auto-enters the
     * group.
     */
    public static final int USER_STATUS_DEFAULT = 0;
    /**
     * Mode for an initialized group with no partner and no invitation. It is also set locally by
     * the "add later" link once the initialize request completes.
     */
    public static final int USER_STATUS_SINGLE = 1;
    /**
     * Mode while an outgoing invitation is pending. The partner card shows the invitee taken from
     * the invitation.
     */
    public static final int USER_STATUS_WAITING = 2;
    /**
     * Mode when a partner exists and the current group has no deactivation time. Only this mode
     * connects LBMessageManager's MQTT link.
     */
    public static final int USER_STATUS_CONNECTED = 3;
    /**
     * Mode when a partner exists but the current group has a deactivation time. The partner images
     * are drawn in grayscale and the group is not auto-entered.
     */
    public static final int USER_STATUS_DISCONNECTED = 4;

    private FrameLayout rootFrameLayout;
    private RelativeLayout mUserCardView;
    private RelativeLayout mPartnerCardView;
    private CircleImageView mUserProfileImageView;
    private CircleImageView mPartnerProfileImageView;
    private ImageView mUserCoverImageView;
    private ImageView mPartnerCoverImageView;
    private TextView mUserNameTextView;
    private TextView mPartnerNameTextView;
    private TextView mUserEmailTextView;
    private TextView mPartnerEmailTextView;
    private TextView mUserBirthDateTextView;
    private TextView mPartnerBirthDateTextView;
    private ImageView mUserZodiacSignImageView;
    private ImageView mPartnerZodiacSignImageView;
    private ImageView mUserMoodImageView;
    private ImageView mPartnerMoodImageView;
    private LinearLayout mPartnerBirthDateLinearLayout;
    private ImageView mAddPartnerImageView;
    private TextView mAddPartnerTextView;
    private TextView mAddPartnerLaterTextView;
    private RelativeLayout mStatusRelativeLayout;
    private ImageView mStatusImageView;
    private TextView mStatusTextView;
    private ImageView mStatusNewIconImageView;
    private TextView mInviteTextView;
    private RelativeLayout mInviteRelativeLayout;
    private ImageView mActionImageView;
    private LinearLayout mAddPartnerLinearLayout;
    /**
     * Spacer that setupModeView shows in every mode except DEFAULT.
     */
    private View mFitScreenHeightView;
    /**
     * Expanded in setupUI so the list grows to show all rows inside the scrolling dashboard
     * instead of scrolling on its own.
     */
    private LBExpandableHeightListView mArchiveGroupsListView;
    private LinearLayout mListArchiveGroupsLinearLayout;
    /**
     * The exact list instance the adapter was built with. setupInfoFromReturn refills it in place
     * with clear and addAll, and the reconnect and remove callbacks shrink it in place. Replacing
     * the reference would leave the adapter showing a stale list.
     */
    private List<LBGroup> mGroupList;
    private ArchiveGroupsAdapter mArchiveGroupsAdapter;
    private TextView mArchiveGroupsBannerTextView;
    private View mArchiveGroupBannerUnderLine;
    /**
     * Rebuilt by each showRequestDialog call when the invitations query finds requests.
     */
    private LBCustomRequestListDialog mLBCustomRequestListDialog = null;

    /**
     * Shared by every context-menu confirmation. Each click listener dismisses through this field
     * at click time, so only one confirmation dialog should be open at once.
     */
    private LBCustomDoubleButtonDialog mLBCustomDoubleButtonDialog = null;

    /**
     * Holds the latest device-token upload task, started either directly in enableGCM or from
     * mGCMReceiver.
     */
    private GCMRegistrationPOST mRegisterTask;
    /**
     * Assigned only when no registration id exists yet. It stays null otherwise, which is why
     * onDestroy checks it before unregistering.
     */
    private BroadcastReceiver mGCMReceiver;
    private BroadcastReceiver mShowBadgeReceiver;
    private BroadcastReceiver mRefreshReceiver;

    /**
     * Reset to an empty list by checkRequest, then replaced with the parsed server list and handed
     * to LBCustomRequestListDialog.
     */
    private ArrayList<LBInvitation> invitations;
    private Activity mActivity;
    private AQuery aq;

    // ArchiveGroups for onContextItemSelected
    private int archiveGroupPosition;
    /**
     * Set together with archiveGroupPosition, and only when a context menu is built for an archive
     * row's action button. The connect, remove and view menu items read both values later, so they
     * always refer to the most recently opened archive row menu.
     */
    private String archiveGroupId;

    /**
     * Pixels between the top of the screen and the top of rootFrameLayout. Zero means not yet
     * measured; the tutorial runnables fill it lazily through getTopOffset.
     */
    private int mTopOffset = 0;

    // enterGroupAuto represents if user will navigate to LBMain, when it true
    // the app will navigate to LBMain
    private boolean enterGroupAuto = true;

    /**
     * Keeps the activity before onCreate runs, because onCreate uses it for AQuery, receiver
     * registration and GCM setup.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * The two receivers registered here are tied to the activity and removed in onDestroy, so both
     * registrations must stay paired with those unregister calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aq = new AQuery(mActivity);

        IntentFilter filterShowBadge = new IntentFilter();
        filterShowBadge.addAction("us.calvofen.action.show.new.badge.dashboard");
        // A badge broadcast only makes the new-item icon visible. enterGroup hides it again.
        mShowBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStatusNewIconImageView.setVisibility(View.VISIBLE);
            }
        };
        mActivity.registerReceiver(mShowBadgeReceiver, filterShowBadge);

        IntentFilter refreshIntent = new IntentFilter();
        refreshIntent.addAction("us.calvofen.action.refresh.dashboard");
        refreshIntent.addAction("us.calvofen.action.refresh.dashboard.without.entergroup");
        // Both refresh actions reload the dashboard. They differ only in the enterGroupAuto value
        // they leave behind, and that value also governs every later refresh until another
        // broadcast changes it.
        mRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "us.calvofen.action.refresh.dashboard":
                        // A full refresh shows a progress dialog, runs the tutorials and may open
                        // the group screen once the data arrives.
                        enterGroupAuto = true;
                        onRefresh();
                        break;
                    case "us.calvofen.action.refresh.dashboard.without.entergroup":
                        // refresh without entering the group automatically
                        enterGroupAuto = false;
                        onRefresh();
                        break;
                }
            }
        };
        mActivity.registerReceiver(mRefreshReceiver, refreshIntent);

        // Runs once per fragment creation, so device-token registration is attempted each time the
        // dashboard is created.
        enableGCM();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: setupListeners and setupUI use the views bound here, and setupUI
        // creates mGroupList and its adapter, which the refresh callback fills. So onRefresh must
        // come last.
        setupViews(view);

        setupListeners();

        setupUI();

        onRefresh();

    }

    /**
     * Each cast must match the widget type in fragment_dashboard; a mismatch throws
     * ClassCastException here when the view is created.
     */
    private void setupViews(View view) {
        rootFrameLayout = (FrameLayout) view.findViewById(R.id.root_frameLayout);
        mUserCardView = (RelativeLayout) view.findViewById(R.id.user_cardview);
        mPartnerCardView = (RelativeLayout) view.findViewById(R.id.partner_cardview);
        mUserProfileImageView = (CircleImageView) view.findViewById(R.id.user_profile);
        mPartnerProfileImageView = (CircleImageView) view.findViewById(R.id.partner_profile);
        mUserCoverImageView = (ImageView) view.findViewById(R.id.user_cover);
        mPartnerCoverImageView = (ImageView) view.findViewById(R.id.partner_cover);
        mUserNameTextView = (TextView) view.findViewById(R.id.user_name);
        mPartnerNameTextView = (TextView) view.findViewById(R.id.partner_name);
        mUserEmailTextView = (TextView) view.findViewById(R.id.user_email);
        mPartnerEmailTextView = (TextView) view.findViewById(R.id.partner_email);
        mUserBirthDateTextView = (TextView) view.findViewById(R.id.user_birthDate_textView);
        mUserZodiacSignImageView = (ImageView) view.findViewById(R.id.user_zodiacSign_imageView);
        mPartnerBirthDateTextView = (TextView) view.findViewById(R.id.partner_birthDate_textView);
        mPartnerZodiacSignImageView = (ImageView) view.findViewById(R.id.partner_zodiacSign_imageView);
        mUserMoodImageView = (ImageView) view.findViewById(R.id.user_mood);
        mPartnerMoodImageView = (ImageView) view.findViewById(R.id.partner_mood);
        mPartnerBirthDateLinearLayout = (LinearLayout) view.findViewById(R.id.partner_birthDate_linearLayout);
        mAddPartnerLinearLayout = (LinearLayout) view.findViewById(R.id.add_partner_linearLayout);
        mAddPartnerImageView = (ImageView) view.findViewById(R.id.add_partner_imageView);
        mAddPartnerTextView = (TextView) view.findViewById(R.id.add_partner_textView);
        mAddPartnerLaterTextView = (TextView) view.findViewById(R.id.add_partner_later_textView);
        mInviteRelativeLayout = (RelativeLayout) view.findViewById(R.id.invite_relativeLayout);
        mInviteTextView = (TextView) view.findViewById(R.id.dashboard_invite_textView);
        mStatusRelativeLayout = (RelativeLayout) view.findViewById(R.id.status_relativeLayout);
        mStatusImageView = (ImageView) view.findViewById(R.id.status_imageView);
        mStatusTextView = (TextView) view.findViewById(R.id.status_textView);
        mStatusNewIconImageView = (ImageView) view.findViewById(R.id.status_new_icon_imageView);
        mActionImageView = (ImageView) view.findViewById(R.id.action_imageView);
        mListArchiveGroupsLinearLayout = (LinearLayout) view.findViewById(R.id.list_archive_groups_linearLayout);
        mArchiveGroupsListView = (LBExpandableHeightListView) view.findViewById(R.id.archive_groups_listView);
        mArchiveGroupsBannerTextView = (TextView) view.findViewById(R.id.archive_groups_banner_textView);
        mArchiveGroupBannerUnderLine = view.findViewById(R.id.archive_groups_banner_under_line);
        mFitScreenHeightView = view.findViewById(R.id.fit_screen_height_view);

    }

    private void setupListeners() {

        // Tapping the own avatar opens the user's profile screen.
        mUserProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryLog.logEventWithOriginParam("Profile_View_Own", "dashboard");
                Intent intent = new Intent(mActivity, ProfileActivity.class);
                startActivity(intent);
            }
        });

        // The add-partner image and text share one listener, so both start the partner search with
        // the same request code.
        mAddPartnerImageView.setOnClickListener(mAddPartnerOnClickListener);
        mAddPartnerTextView.setOnClickListener(mAddPartnerOnClickListener);

        // "Add later" initializes the group on the server. On success it switches to SINGLE
        // locally and redraws from mApp without fetching the dashboard again. On failure nothing
        // changes and the mode stays as it was.
        mAddPartnerLaterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryLog.logEvent("Single_Mode_Start");
                FlurryLog.logEvent("Initiation_Complete");
                LBProgressDialog progressDialogPUTGroupInitialize = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.item_loading));
                GroupInitializePUTRequest putGroupInitialize = new GroupInitializePUTRequest(mActivity, progressDialogPUTGroupInitialize,
                        new GroupInitializePUTRequest.GroupInitializePUTRequestCallback() {
                            @Override
                            public void onComplete() {
                                mApp.setUserMode(DashboardFragment.USER_STATUS_SINGLE);
                                updateAllUi();
                            }

                            @Override
                            public void onFailed() {
                            }
                        });
                // The auth token is placed into the URL template before LBUtil.getURL builds the
                // final address.
                putGroupInitialize.execute(LBUtil.getURL(mActivity, LBUrl.PUT_GROUP_INITIALIZE.setAuthToken(mApp.getAuthToken())));
            }
        });

        // The context menu is registered only for the length of showContextMenu. The menu is built
        // synchronously inside that call through onCreateContextMenu, so unregistering right after
        // still shows it while keeping a long press on the icon from opening it.
        mActionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerForContextMenu(mActionImageView);
                v.showContextMenu();
                unregisterForContextMenu(mActionImageView);
            }
        });

        mInviteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SINGLE reopens the partner search, WAITING resends the pending invitation, and
                // the other modes ignore the tap.
                switch (mApp.getUserMode()) {
                    case USER_STATUS_SINGLE:
                        FlurryLog.logEvent("Partner_Add_Restart");
                        Intent startSearchPartnerActivityIntent = new Intent(mActivity, SearchPartnerActivity.class);
                        startActivityForResult(startSearchPartnerActivityIntent, SEND_INVITATION_REQUEST_CODE);
                        break;
                    case USER_STATUS_WAITING:
                        FlurryLog.logEvent("Partner_Add_Request_Resent");
                        // Rebuilds the invitee from the partner fields stored on mApp. For a
                        // waiting user those fields come from setPartnerInfoIfInvited.
                        LBUser partner = new LBUser();
                        partner.setId(mApp.getPartnerId());
                        partner.setName(mApp.getPartnerName());
                        partner.setEmail(mApp.getPartnerEmail());
                        partner.setMale(mApp.isPartnerMale());

                        LBProgressDialog progressDialogInvitePOST = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.sign_up_inviting));
                        // Passes false as the last argument, whereas invite passes true for the
                        // deep-link flow.
                        InvitationSendPOSTRequest invitationSendPOST = new InvitationSendPOSTRequest(partner, mActivity, progressDialogInvitePOST, false);
                        invitationSendPOST.execute(LBUtil.getURL(mActivity, LBUrl.POST_INVITATION));

                        // The "request sent" dialog appears right away, without waiting for the
                        // invitation request to finish.
                        showCustomSingleDialog(mActivity, R.style.CustomDialogTheme, LBCustomSingleButtonDialog.CUSTOM_DIALOG_INVITE_SENT,
                                getString(R.string.dashboard_request_sent_dialog_title),
                                getString(R.string.dashboard_request_sent_dialog_message));
                        break;
                }
            }
        });

        mStatusRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every mode except DEFAULT opens the current group; a DEFAULT tap does nothing.
                // In DEFAULT the row is hidden anyway.
                switch (mApp.getUserMode()) {
                    case USER_STATUS_SINGLE:
                    case USER_STATUS_WAITING:
                    case USER_STATUS_CONNECTED:
                    case USER_STATUS_DISCONNECTED:
                        enterGroup();
                        break;
                }
            }
        });

        mPartnerProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The partner profile opens only when a real partner exists; in SINGLE and WAITING
                // the avatar is a placeholder or an invitee.
                switch (mApp.getUserMode()) {
                    case USER_STATUS_DISCONNECTED:
                    case USER_STATUS_CONNECTED:
                        FlurryLog.logEvent("Profile_View_Partner");
                        Intent intent = new Intent(mActivity, PartnerProfileActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

    }

    /**
     * Colors the archive banner by the user's gender, then builds the adapter over an empty
     * mGroupList. Rows appear only after a refresh fills that list and updateAllUi calls
     * notifyDataSetChanged.
     */
    private void setupUI() {

        // ArchiveGroups
        if (mApp.isUserMale()) {
            mArchiveGroupsBannerTextView.setTextColor(mActivity.getResources().getColor(R.color.male));
            mArchiveGroupBannerUnderLine.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.cab_background_top_calvofen_male));
        } else {
            mArchiveGroupsBannerTextView.setTextColor(mActivity.getResources().getColor(R.color.female));
            mArchiveGroupBannerUnderLine.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.cab_background_top_calvofen_female));
        }
        mGroupList = new ArrayList<LBGroup>();
        mArchiveGroupsAdapter = new ArchiveGroupsAdapter(mActivity, this, mGroupList);
        mArchiveGroupsListView.setExpanded(true);
        mArchiveGroupsListView.setAdapter(mArchiveGroupsAdapter);

    }

    @Override
    public void onResume() {
        // Each time the fragment resumes, pending invitations addressed to the user are fetched
        // again, independent of the dashboard refresh.
        super.onResume();
        checkRequest();
    }

    /**
     * The single entry point for reloading. Whether a progress dialog appears depends on
     * enterGroupAuto at the moment of the call.
     */
    public void onRefresh() {
        userDashboardGETRequest();
    }

    /**
     * Starts the partner search for a result. A returned invitation leads to a refresh in
     * onActivityResult.
     */
    private View.OnClickListener mAddPartnerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryLog.logEvent("Partner_Add_Start");
            Intent startSearchPartnerActivityIntent = new Intent(mActivity, SearchPartnerActivity.class);
            startActivityForResult(startSearchPartnerActivityIntent, SEND_INVITATION_REQUEST_CODE);
        }
    };

    /**
     * Does nothing once the fragment is detached. The view updates are posted to the UI thread
     * because this can be called from request callbacks. If this runs on the UI thread, the
     * Runnable executes immediately, before the MQTT and enterGroup steps below. From another
     * thread it is queued, so those steps may run before the views are redrawn.
     */
    public void updateAllUi() {
        LBLog.v(TAG, "updateAllUi");
        if (mActivity != null && isAdded()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUserProfileImage();
                    updateUserCoverImage();
                    updateUserMoodImage();
                    mUserNameTextView.setText(mApp.getName());
                    // A non-empty status text replaces the email under the user's name.
                    if (mApp.getUserStatus() != null && !mApp.getUserStatus().isEmpty())
                        mUserEmailTextView.setText(mApp.getUserStatus());
                    else
                        mUserEmailTextView.setText(mApp.getEmail());

                    // Example: a birthdate of March 5, 1990 is shown as "05 Mar 1990", with the
                    // month abbreviation taken from the default locale.
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
                    if (mApp.getUserBirthdate() != null) {
                        mUserBirthDateTextView.setText(fmt.print(mApp.getUserBirthdate()));
                        String userHoroscope = LBUtil.getZodiacSignsString(mActivity, mApp.getUserBirthdate());
                        // The sign name from LBUtil is lowercased and looked up as a drawable
                        // name. If no such drawable exists, getIdentifier returns 0 and the image
                        // is cleared.
                        mUserZodiacSignImageView.setImageResource(getResources().getIdentifier(userHoroscope.toLowerCase(), "drawable",
                                mActivity.getPackageName()));
                    }

                    mArchiveGroupsAdapter.notifyDataSetChanged();
                    // INVISIBLE rather than GONE keeps the section's space in the layout when
                    // there are no archived groups.
                    if (!mGroupList.isEmpty() && mGroupList.size() > 0) {
                        mListArchiveGroupsLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        mListArchiveGroupsLinearLayout.setVisibility(View.INVISIBLE);
                    }

                    mUserCardView.setVisibility(View.VISIBLE);
                    LBLog.v(TAG, "mApp.getUserMode()=" + mApp.getUserMode());

                    // Example: on a 1920-pixel-tall display with a 168-pixel action bar, the
                    // minimum height is 1920 - 6 * 168 = 912 pixels.
                    mAddPartnerLinearLayout.setMinimumHeight(calculateAddPartnerLinearLayoutHeight());

                    setupModeView();

                    showNewIconInDashboard();

                    // Tutorials run only on full refreshes, not on those triggered by the
                    // without-entergroup broadcast.
                    if (enterGroupAuto) {
                        showTutorial();
                    }
                }
            });

            // The messaging link is kept only while connected; every other mode tears it down on
            // each refresh.
            if (mApp.getUserMode() == USER_STATUS_CONNECTED) {
                LBMessageManager.connectMqtt();
            } else {
                LBMessageManager.disconnectMqtt();
            }

            // join group automatically when dashboard loads
            // should skip USER_STATUS_DISCONNECTED and USER_STATUS_DEFAULT
            if (mApp.getUserMode() != USER_STATUS_DEFAULT
                    && mApp.getUserMode() != USER_STATUS_DISCONNECTED && enterGroupAuto) {
                // Because enterGroupAuto stays true until a without-entergroup broadcast, each
                // full refresh in SINGLE, WAITING or CONNECTED mode opens LBMainActivity again.
                enterGroup();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = mActivity.getMenuInflater();

        switch (v.getId()) {
            case R.id.user_profile:
                inflater.inflate(R.menu.dashboard_profile_image_menu, menu);
                break;
            case R.id.action_imageView:
                inflater.inflate(R.menu.dashboard_disconnect_context_menu, menu);
                break;
            case R.id.group_action_imageButton:
                // The row's ArchiveTag, stored as the button's view tag, carries its list position
                // and group id. They are saved in fields because onContextItemSelected receives
                // only the MenuItem.
                ArchiveTag archiveTag = (ArchiveTag) v.getTag();

                archiveGroupPosition = archiveTag.getPosition();
                archiveGroupId = archiveTag.getGroupId();

                // A true flag marks a disconnected archived group, which gets the connect menu;
                // other rows get the disconnect menu.
                if (archiveTag.getFlag()) { // Disconnected Group
                    inflater.inflate(R.menu.menu_archive_groups_connect_action, menu);
                } else {
                    inflater.inflate(R.menu.menu_archive_groups_disconnect_action, menu);
                }
                break;

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            case R.id.action_delete:
                // This confirmation sends a group-disconnect request for the user's current group.
                // The URL carries only the auth token, not the selected archive id, and the
                // dashboard is refreshed on success.
                mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(mActivity, R.style.CustomDialogTheme,
                        LBCustomDoubleButtonDialog.CUSTOM_DIALOG_ARCHIVE, getString(R.string.dashboard_archive_dialog_title),
                        getString(R.string.dashboard_archive_dialog_message),
                        getString(R.string.ok), getString(R.string.cancel));

                mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        // The confirmation dialog is closed before the progress dialog opens, so
                        // the two never overlap.
                        mLBCustomDoubleButtonDialog.dismiss();

                        FlurryLog.logEvent("Disconnect User");
                        LBProgressDialog progressDialogPUTGroupDisconnect = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.item_loading));
                        GroupDisconnectPUTRequest putGroupDisconnect = new GroupDisconnectPUTRequest(mActivity, progressDialogPUTGroupDisconnect,
                                new GroupDisconnectPUTRequest.GroupDisconnectPUTRequestCallback() {
                                    @Override
                                    public void onComplete() {
                                        onRefresh();
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                });
                        putGroupDisconnect.execute(LBUtil.getURL(mActivity, LBUrl.PUT_GROUP_DISCONNECT.setAuthToken(mApp.getAuthToken())));
                    }

                    @Override
                    public void onRightClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                    }
                });
                mLBCustomDoubleButtonDialog.show();
                break;
            case R.id.action_view:
                // Opens the archived group at the saved row position. The list comes from
                // mApp.getArchiveGroups, which setupInfoFromReturn set from the same dashboard
                // response that filled mGroupList.
                mApp.setGroup((LBGroup) mApp.getArchiveGroups().get(archiveGroupPosition));
                Intent showArchiveGroupsIntent = new Intent(mActivity, LBMainActivity.class);
                startActivity(showArchiveGroupsIntent);
                break;
            case R.id.action_reconnect:
                // Reconnecting is refused with a toast while the user is still connected to a
                // current partner.
                if (mApp.getUserMode() == USER_STATUS_CONNECTED) {
                    LBUtil.alertToastLong(mActivity, mActivity.getString(R.string.dashboard_cant_reconnect_before_disconnect_toast));
                } else {
                    mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(mActivity, R.style.CustomDialogTheme,
                            0, getString(R.string.disconnected_reconnect_title), getString(R.string.disconnected_reconnect_message),
                            getString(R.string.ok), getString(R.string.cancel));
                    mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                        @Override
                        public void onLeftClick() {
                            mLBCustomDoubleButtonDialog.dismiss();
                            FlurryLog.logEventWithOriginParam("Reconnect User", "dashboard");
                            LBProgressDialog progressDialogPUTGroupReconnect = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.item_loading));
                            GroupReconnectPUTRequest putGroupReconnect = new GroupReconnectPUTRequest(mActivity, progressDialogPUTGroupReconnect,
                                    new GroupReconnectPUTRequest.GroupReconnectPUTRequestCallback() {
                                        @Override
                                        public void onComplete() {
                                            // The row is removed locally at the saved position
                                            // before the refresh reloads the full list. Example:
                                            // reconnecting row 2 of 4 leaves 3 rows until the new
                                            // dashboard replaces them.
                                            mGroupList.remove(archiveGroupPosition);
                                            mApp.setArchiveGroups(mGroupList);
                                            onRefresh();
                                        }

                                        @Override
                                        public void onFailed() {
                                        }
                                    });
                            // The URL carries the saved archive group id along with the auth
                            // token, unlike the disconnect request, which carries only the token.
                            putGroupReconnect.execute(LBUtil.getURL(mActivity, LBUrl.PUT_GROUP_RECONNECT.setIdAndAuthToken(archiveGroupId, mApp.getAuthToken())));
                        }

                        @Override
                        public void onRightClick() {
                            mLBCustomDoubleButtonDialog.dismiss();
                        }
                    });
                    mLBCustomDoubleButtonDialog.show();
                }
                return true;
            case R.id.action_remove:
                // Asks before sending a delete request for the saved archive group. On success the
                // row is removed locally and the dashboard refreshed, as in the reconnect path.
                mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(mActivity, R.style.CustomDialogTheme,
                        LBCustomDoubleButtonDialog.CUSTOM_DIALOG_DELETE_ARCHIVE_GROUP, getString(R.string.dashboard_delete_archive_dialog_title),
                        getString(R.string.dashboard_delete_archive_dialog_message),
                        getString(R.string.ok), getString(R.string.cancel));

                mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                        FlurryLog.logEventWithOriginParam("Remove Archive", "dashboard");
                        LBProgressDialog progressDialogDelete = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.item_loading));
                        GroupDeletePUTRequest putGroupDisconnect = new GroupDeletePUTRequest(mActivity, progressDialogDelete,
                                new GroupDeletePUTRequest.GroupDeletePUTRequestCallback() {
                                    @Override
                                    public void onComplete() {
                                        mGroupList.remove(archiveGroupPosition);
                                        mApp.setArchiveGroups(mGroupList);
                                        onRefresh();
                                    }

                                    @Override
                                    public void onFailed() {

                                    }
                                });
                        putGroupDisconnect.execute(LBUtil.getURL(mActivity, LBUrl.PUT_GROUP_DELETE.setIdAndAuthToken(archiveGroupId, mApp.getAuthToken())));
                    }

                    @Override
                    public void onRightClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                    }
                });
                mLBCustomDoubleButtonDialog.show();

                return true;
            case R.id.action_recover:
                // Recover follows the same reconnect request and callbacks as action_reconnect,
                // with a different dialog text and analytics event, and the same connected-mode
                // guard.
                if (mApp.getUserMode() == USER_STATUS_CONNECTED) {
                    LBUtil.alertToastLong(mActivity, mActivity.getString(R.string.dashboard_cant_reconnect_before_disconnect_toast));
                } else {
                    mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(mActivity, R.style.CustomDialogTheme,
                            0, getString(R.string.dashboard_recover_dialog_title),
                            getString(R.string.dashboard_recover_dialog_message),
                            getString(R.string.ok), getString(R.string.cancel));
                    mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                        @Override
                        public void onLeftClick() {
                            mLBCustomDoubleButtonDialog.dismiss();
                            FlurryLog.logEventWithOriginParam("Recover Archive", "dashboard");
                            LBProgressDialog progressDialogPUTGroupReconnect = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.item_loading));
                            GroupReconnectPUTRequest putGroupReconnect = new GroupReconnectPUTRequest(mActivity, progressDialogPUTGroupReconnect,
                                    new GroupReconnectPUTRequest.GroupReconnectPUTRequestCallback() {
                                        @Override
                                        public void onComplete() {
                                            mGroupList.remove(archiveGroupPosition);
                                            mApp.setArchiveGroups(mGroupList);
                                            onRefresh();
                                        }

                                        @Override
                                        public void onFailed() {
                                        }
                                    });
                            putGroupReconnect.execute(LBUtil.getURL(mActivity, LBUrl.PUT_GROUP_RECONNECT.setIdAndAuthToken(archiveGroupId, mApp.getAuthToken())));
                        }

                        @Override
                        public void onRightClick() {
                            mLBCustomDoubleButtonDialog.dismiss();
                        }
                    });
                    mLBCustomDoubleButtonDialog.show();
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the partner search is handled. A result whose data carries no
        // "invitation" extra changes nothing, while missing data resets the mode to DEFAULT
        // without redrawing.
        super.onActivityResult(requestCode, resultCode, data);

        Activity mActivity = this.mActivity;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SEND_INVITATION_REQUEST_CODE:
                    if (data != null) {
                        LBInvitation savedInvitation = data.getParcelableExtra("invitation");
                        if (savedInvitation != null) {
                            // The refresh reloads the dashboard, which should now report the
                            // invitation and switch to WAITING.
                            onRefresh();
                            showCustomSingleDialog(mActivity, R.style.CustomDialogTheme, LBCustomSingleButtonDialog.CUSTOM_DIALOG_INVITE_SENT,
                                    getString(R.string.dashboard_request_sent_dialog_title),
                                    getString(R.string.dashboard_request_sent_dialog_message));
                        }
                    } else {
                        mApp.setUserMode(USER_STATUS_DEFAULT);
                    }
                    break;
            }
        }
    }

    /**
     * The single button only closes the dialog; no other action is attached.
     */
    private void showCustomSingleDialog(Context context, int theme, int style, String title, String message) {

        final LBCustomSingleButtonDialog lbCustomSingleButtonDialog = new LBCustomSingleButtonDialog(context, theme, style, title, message);
        lbCustomSingleButtonDialog.setDialogClickListener(new LBCustomSingleButtonDialog.DialogClickListener() {
            @Override
            public void onClick() {
                lbCustomSingleButtonDialog.dismiss();
            }
        });
        lbCustomSingleButtonDialog.show();

    }

    /**
     * A silent refresh passes a null progress dialog. The request runs on the thread-pool
     * executor, so unlike the other requests here, which use execute and the serial executor, it
     * is not queued behind them.
     */
    private void userDashboardGETRequest() {
        LBProgressDialog progressDialogUserDashboardGetRequest = null;
        if (enterGroupAuto)
            progressDialogUserDashboardGetRequest = LBProgressDialog.show(mActivity, "", mActivity.getResources().getString(R.string.item_loading));
        UserDashboardGETRequest userDashboardGetRequest = new UserDashboardGETRequest(mActivity, progressDialogUserDashboardGetRequest,
                new UserDashboardGETRequest.UserDashboardGETRequestCallback() {
                    @Override
                    public void onComplete(LBUserDashboard lbUserDashboard) {
                        // lbUserDashboard may be null when the request failed
                        if (lbUserDashboard != null) {
                            // Any non-null response is applied to mApp first and only then drawn,
                            // so updateAllUi and the deep-link check read the new data.
                            setupInfoFromReturn(lbUserDashboard);
                            updateAllUi();
                            // A stored partner public key means an invitation deep link is
                            // pending, so the dashboard follows up with the lookup dialog.
                            if (mApp.getPartnerPublicKey() != null)
                                ShowInvitationDialogFromDeepLink();
                        }
                    }

                    @Override
                    public void onFailed() {
                    }
                });

        userDashboardGetRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                LBUtil.getURL(mActivity, LBUrl.GET_USER_DASHBOARD.setAuthToken(mApp.getAuthToken())));
    }

    /**
     * The current group is stored before distinguishMode runs because the mode depends on that
     * group's timestamps. The archive list is copied into mGroupList and also stored on mApp.
     */
    private void setupInfoFromReturn(LBUserDashboard lbUserDashboard) {

        mApp.setCurrentGroup(lbUserDashboard.getGroup());
        List<LBGroup> groupLists = lbUserDashboard.getGroups();
        mGroupList.clear();
        mGroupList.addAll(groupLists);
        mApp.setArchiveGroups(groupLists);

        mApp.setUserData(lbUserDashboard.getUser());

        // distinguish user mode
        distinguishMode(lbUserDashboard);
    }

    /**
     * The checks have a fixed priority: partner, then invitation, then an initialized group, then
     * DEFAULT. Example: a response with a partner and a deactivated group yields DISCONNECTED even
     * if it also carries an invitation.
     */
    private void distinguishMode(LBUserDashboard lbUserDashboard) {
        if (lbUserDashboard.getPartner() != null) {
            if (lbUserDashboard.getGroup().getDeactivatedAt() == null) {
                mApp.setUserMode(USER_STATUS_CONNECTED);
                setPartnerInfoIfConnected(lbUserDashboard.getPartner());
            } else {
                mApp.setUserMode(USER_STATUS_DISCONNECTED);
                setPartnerInfoIfConnected(lbUserDashboard.getPartner());
            }
        } else if (lbUserDashboard.getInvitation() != null) {
            mApp.setUserMode(USER_STATUS_WAITING);
            setPartnerInfoIfInvited(lbUserDashboard.getInvitation());
        } else if (lbUserDashboard.getGroup().getInitializedAt() != null) {
            mApp.setUserMode(USER_STATUS_SINGLE);
            // Clearing the partner data keeps an earlier partner or invitee from being shown in
            // SINGLE or DEFAULT mode.
            mApp.clearPartnerData();
        } else {
            mApp.setUserMode(USER_STATUS_DEFAULT);
            mApp.clearPartnerData();
        }
    }

    /**
     * Takes the full display height in pixels and subtracts six action-bar heights. The result
     * becomes the add-partner panel's minimum height.
     */
    private int calculateAddPartnerLinearLayoutHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        if (mActivity != null)
            height = height - mActivity.getActionBar().getHeight() * 6;
        return height;
    }

    /**
     * A remote URL is loaded asynchronously through AQuery with a progress indicator. Without a
     * URL, a bundled avatar chosen by the user's gender is shown.
     */
    private void updateUserProfileImage() {
        if (mActivity != null) {
            String imageUrl = mApp.getUserPublicImageUrl();
            LBLog.v(TAG, "updateUserProfileImage imageUrl=" + imageUrl);

            if (imageUrl != null) {
                aq.id(mUserProfileImageView).progress(new Progress(this)).image(imageUrl);
            } else { // local image fallback
                if (mApp.isUserMale()) {
                    mUserProfileImageView.setImageResource(R.drawable.dashboard_boy);
                } else {
                    mUserProfileImageView.setImageResource(R.drawable.dashboard_girl);
                }
            }
        }
    }

    /**
     * Every branch sets the same nine visibility values, so switching modes on a reused fragment
     * leaves no view in a stale state. CONNECTED uses INVISIBLE for the action icon and invite row
     * so they keep their space, while other modes use GONE where they hide something.
     */
    private void setupModeView() {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
        switch (mApp.getUserMode()) {
            case USER_STATUS_DEFAULT:
                mPartnerCardView.setVisibility(View.GONE);
                mActionImageView.setVisibility(View.GONE);
                mFitScreenHeightView.setVisibility(View.GONE);
                mAddPartnerLinearLayout.setVisibility(View.VISIBLE);
                mInviteRelativeLayout.setVisibility(View.GONE);
                mStatusRelativeLayout.setVisibility(View.GONE);
                mPartnerBirthDateLinearLayout.setVisibility(View.GONE);
                mPartnerMoodImageView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.GONE);
                break;
            case USER_STATUS_SINGLE:
                mPartnerCardView.setVisibility(View.VISIBLE);
                mActionImageView.setVisibility(View.VISIBLE);
                mFitScreenHeightView.setVisibility(View.VISIBLE);
                mAddPartnerLinearLayout.setVisibility(View.GONE);
                mInviteRelativeLayout.setVisibility(View.VISIBLE);
                mStatusRelativeLayout.setVisibility(View.VISIBLE);
                mPartnerBirthDateLinearLayout.setVisibility(View.GONE);
                mPartnerMoodImageView.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText(getString(R.string.dashboard_status_single_mode));
                // Clears any name and email left from an earlier WAITING or partnered state.
                mPartnerNameTextView.setText(null);
                mPartnerEmailTextView.setText(null);
                if (mApp.isUserMale()) {
                    // In SINGLE mode the empty partner card shows the cover for the opposite
                    // gender: a male user sees the girl cover.
                    mPartnerCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_cover_girl));
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.male_home));
                } else {
                    mPartnerCoverImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_cover_boy));
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.female_home));
                }
                mPartnerProfileImageView.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
                break;
            case USER_STATUS_WAITING:
                mPartnerCardView.setVisibility(View.VISIBLE);
                mActionImageView.setVisibility(View.VISIBLE);
                mFitScreenHeightView.setVisibility(View.VISIBLE);
                mAddPartnerLinearLayout.setVisibility(View.GONE);
                mPartnerBirthDateLinearLayout.setVisibility(View.GONE);
                mPartnerMoodImageView.setVisibility(View.GONE);
                mInviteRelativeLayout.setVisibility(View.VISIBLE);
                mStatusRelativeLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText(getString(R.string.dashboard_status_waiting_for_partner));
                // The name and email come from the invitation fields that setPartnerInfoIfInvited
                // copied onto mApp.
                mPartnerNameTextView.setText(mApp.getPartnerName());
                mPartnerEmailTextView.setText(mApp.getPartnerEmail());
                if (mApp.isUserMale()) {
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.male_home));
                } else {
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.female_home));
                }
                // Set up Partner profile picture
                updatePartnerProfileImage();
                updatePartnerCoverImage();
                break;
            case USER_STATUS_CONNECTED:
                mPartnerCardView.setVisibility(View.VISIBLE);
                mActionImageView.setVisibility(View.INVISIBLE);
                mFitScreenHeightView.setVisibility(View.VISIBLE);
                mAddPartnerLinearLayout.setVisibility(View.GONE);
                mPartnerBirthDateLinearLayout.setVisibility(View.VISIBLE);
                mPartnerMoodImageView.setVisibility(View.VISIBLE);
                mInviteRelativeLayout.setVisibility(View.INVISIBLE);
                mStatusRelativeLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText(getString(R.string.dashboard_status_connected));
                if (mApp.isUserMale()) {
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.male_home));
                } else {
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.female_home));
                }
                // Set up Partner profile picture
                updatePartnerProfileImage();
                updatePartnerCoverImage();
                updatePartnerMoodImage();
                // As on the user card, a non-empty partner status replaces the partner's email.
                if (mApp.getPartnerStatus() != null && !mApp.getPartnerStatus().isEmpty())
                    mPartnerEmailTextView.setText(mApp.getPartnerStatus());
                else
                    mPartnerEmailTextView.setText(mApp.getPartnerEmail());
                mPartnerNameTextView.setText(mApp.getPartnerName());
                if (mApp.getPartnerBirthdate() != null) {
                    mPartnerBirthDateTextView.setText(fmt.print(mApp.getPartnerBirthdate()));
                    String partnerHoroscope = LBUtil.getZodiacSignsString(mActivity, mApp.getPartnerBirthdate());
                    mPartnerZodiacSignImageView.setImageResource(getResources().getIdentifier(partnerHoroscope.toLowerCase(), "drawable",
                            mActivity.getPackageName()));
                }
                break;
            case USER_STATUS_DISCONNECTED:
                mPartnerCardView.setVisibility(View.VISIBLE);
                mActionImageView.setVisibility(View.VISIBLE);
                mFitScreenHeightView.setVisibility(View.VISIBLE);
                mAddPartnerLinearLayout.setVisibility(View.GONE);
                mPartnerBirthDateLinearLayout.setVisibility(View.GONE);
                mPartnerMoodImageView.setVisibility(View.GONE);
                mInviteRelativeLayout.setVisibility(View.INVISIBLE);
                mStatusRelativeLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText(getString(R.string.dashboard_status_disconnected));

                if (mApp.isUserMale()) {
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.male_home));
                } else {
                    mStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.female_home));
                }

                // Set up Partner's profile picture
                updatePartnerProfileImage();
                updatePartnerCoverImage();

                // A disconnected partner's card always shows the email, even if the partner has a
                // status text.
                mPartnerEmailTextView.setText(mApp.getPartnerEmail());
                mPartnerNameTextView.setText(mApp.getPartnerName());
                break;
        }
    }

    /**
     * Unlike the profile image, the fallback cover also goes through AQuery, which sets the
     * gender-matched default drawable on the view.
     */
    private void updateUserCoverImage() {
        if (mActivity != null) {
            String imageUrl = mApp.getUserPublicCoverUrl();
            LBLog.v(TAG, "updateUserCoverImage imageUrl=" + imageUrl);

            if (imageUrl != null) {
                aq.id(mUserCoverImageView).progress(new Progress(this)).image(imageUrl);

            } else { // local image fallback
                if (mApp.isUserMale()) {
                    aq.id(mUserCoverImageView).progress(new Progress(this))
                            .image(getResources().getDrawable(R.drawable.default_cover_boy));
                } else {
                    aq.id(mUserCoverImageView).progress(new Progress(this))
                            .image(getResources().getDrawable(R.drawable.default_cover_girl));
                }
            }
        }
    }

    private void updateUserMoodImage() {
        if (mApp.getUserMood() != null) {
            // The mood value is appended to "mood_" to find a drawable; example: a mood of 3 looks
            // up mood_3. A null mood falls back to mood_1.
            mUserMoodImageView
                    .setImageResource(getResources().getIdentifier(
                            "mood_" + mApp.getUserMood(), "drawable", mActivity.getPackageName()));
        } else {
            mUserMoodImageView.setImageResource(getResources().getIdentifier("mood_1", "drawable",
                    mActivity.getPackageName()));
        }
    }

    /**
     * Any earlier filter is cleared first because the same view is reused across modes. A remote
     * image is grayed with a color filter only when DISCONNECTED. The local fallback is instead
     * decoded to a bitmap and converted to grayscale, which replaces the drawable set just before
     * it.
     */
    private void updatePartnerProfileImage() {
        if (mActivity != null) {
            String imageUrl = mApp.getPartnerPublicImageUrl();
            LBLog.v(TAG, "updatePartnerProfileImage imageUrl=" + imageUrl);

            mPartnerProfileImageView.clearColorFilter();
            if (imageUrl != null) {
                aq.id(mPartnerProfileImageView).progress(new ProgressBar(mActivity)).image(imageUrl);
                if (mApp.getUserMode() == USER_STATUS_DISCONNECTED) {
                    mPartnerProfileImageView.setColorFilter(LBUtil.getGrayScaleFilter());
                }
            } else { // local image fallback
                if (mApp.isPartnerMale()) {
                    mPartnerProfileImageView.setImageDrawable(mActivity.getResources().getDrawable(
                            R.drawable.dashboard_boy));
                    if (mApp.getUserMode() == USER_STATUS_DISCONNECTED) {
                        Bitmap boyBitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.dashboard_boy);
                        mPartnerProfileImageView.setImageBitmap(LBUtil.convertBitmapToGrayScale(boyBitmap));
                    }
                } else {
                    mPartnerProfileImageView.setImageDrawable(mActivity.getResources().getDrawable(
                            R.drawable.dashboard_girl));
                    if (mApp.getUserMode() == USER_STATUS_DISCONNECTED) {
                        Bitmap girlBitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.dashboard_girl);
                        mPartnerProfileImageView.setImageBitmap(LBUtil.convertBitmapToGrayScale(girlBitmap));
                    }
                }
            }
        }
    }

    /**
     * Follows the same pattern as the partner profile image. In DISCONNECTED mode the local
     * fallback is set twice, first in color and then as a grayscale bitmap, both through AQuery.
     */
    private void updatePartnerCoverImage() {
        if (mActivity != null) {
            String imageUrl = mApp.getPartnerPublicCoverUrl();
            LBLog.v(TAG, "updatePartnerCoverImage imageUrl=" + imageUrl);

            mPartnerCoverImageView.clearColorFilter();
            if (imageUrl != null) {
                aq.id(mPartnerCoverImageView).progress(new ProgressBar(mActivity)).image(imageUrl);
                if (mApp.getUserMode() == USER_STATUS_DISCONNECTED) {
                    mPartnerCoverImageView.setColorFilter(LBUtil.getGrayScaleFilter());
                }
            } else { // local image fallback
                if (mApp.isPartnerMale()) {
                    aq.id(mPartnerCoverImageView).progress(new Progress(this))
                            .image(getResources().getDrawable(R.drawable.default_cover_boy));
                    if (mApp.getUserMode() == USER_STATUS_DISCONNECTED) {
                        Bitmap boyBitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.default_cover_boy);
                        aq.id(mPartnerCoverImageView).progress(new Progress(this)).image(LBUtil.convertBitmapToGrayScale(boyBitmap));
                    }
                } else {
                    aq.id(mPartnerCoverImageView).progress(new Progress(this))
                            .image(getResources().getDrawable(R.drawable.default_cover_girl));
                    if (mApp.getUserMode() == USER_STATUS_DISCONNECTED) {
                        Bitmap girlBitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                                R.drawable.default_cover_girl);
                        aq.id(mPartnerCoverImageView).progress(new Progress(this)).image(LBUtil.convertBitmapToGrayScale(girlBitmap));
                    }
                }
            }
        }
    }

    /**
     * Uses the same naming scheme as updateUserMoodImage, with mood_1 as the default when the
     * partner has no mood.
     */
    private void updatePartnerMoodImage() {
        if (mApp.getPartnerMood() != null) {
            mPartnerMoodImageView.setImageResource(getResources().getIdentifier(
                    "mood_" + mApp.getPartnerMood(), "drawable", mActivity.getPackageName()));
        } else {
            mPartnerMoodImageView.setImageResource(getResources().getIdentifier("mood_1", "drawable",
                    mActivity.getPackageName()));
        }
    }

    private void setPartnerInfoIfConnected(LBUser partner) {
        // The full partner object from the dashboard is stored as is; setupModeView later reads
        // its fields from mApp.
        mApp.setPartnerData(partner);
    }

    /**
     * Copies the invitee's "to" fields into a partner record. The id stored is the invitation's
     * id, and the resend in the invite listener passes that id along as the partner id.
     */
    private void setPartnerInfoIfInvited(LBInvitation invitation) {
        LBUser partner = new LBUser();
        partner.setId(invitation.getId());
        partner.setEmail(invitation.getToEmail());
        partner.setName(invitation.getToNickname());
        partner.setMale(invitation.isToIsMale());
        partner.setPublicImageUrl(invitation.getToPublicImageUrl());
        partner.setPublicCoverUrl(invitation.getToPublicCoverUrl());

        mApp.setPartnerData(partner);
    }

    /**
     * Looks up the user behind the stored partner public key. Only a non-null result opens the
     * send-request dialog; a null result or a failure leaves the key stored, so the next refresh
     * tries again.
     */
    private void ShowInvitationDialogFromDeepLink() {
        LBProgressDialog progressDialogInvitationDeepLink = LBProgressDialog.show(mActivity, "",
                mActivity.getResources().getString(R.string.item_loading));
        UserPublicKeyGETRequest userPublicKeyGetRequest = new UserPublicKeyGETRequest(mActivity,
                progressDialogInvitationDeepLink, new UserPublicKeyGETRequest.UserPublicKeyGETRequestCallback() {
                    @Override
                    public void onComplete(LBUser partner) {
                        if (partner != null) {
                            showCustomDialog(mActivity, R.style.CustomDialogTheme, LBCustomDialog.CUSTOM_DIALOG_SEND_REQUEST,
                                    partner);
                        }
                    }

                    @Override
                    public void onFailed() {
                    }
                });

        // The URL template receives the auth token and the stored public key.
        userPublicKeyGetRequest.execute(LBUtil.getURL(
                mActivity,
                LBUrl.GET_USER_INVITE_BY_PUBLIC_KEY.setPublicKeyAndAuthToken(mApp.getAuthToken(),
                        mApp.getPartnerPublicKey())));
    }

    /**
     * Confirming sends the invitation, then clears the public key so later refreshes stop
     * prompting, then refreshes. Cancel also clears the key. The two remaining callbacks do
     * nothing and leave the dialog open.
     */
    private void showCustomDialog(Context context, int theme, int style, LBUser partner) {
        final LBUser recipient = partner;
        final LBCustomDialog lbCustomDialog = new LBCustomDialog(context, theme, style, recipient);
        lbCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {

            @Override
            public void onRightClick() {
                lbCustomDialog.dismiss();
                invite(recipient);
                mApp.setPartnerPublicKey(null);
                onRefresh();
            }

            @Override
            public void onCancelClick() {
                lbCustomDialog.dismiss();
                mApp.setPartnerPublicKey(null);
            }

            @Override
            public void onDontRememberClick() {
            }

            @Override
            public void onPartnerEmailClick() {
            }

        });
        lbCustomDialog.show();
    }

    private void invite(LBUser partner) {
        LBProgressDialog progressDialogInvitePOST = LBProgressDialog.show(mActivity, "",
                mActivity.getResources().getString(R.string.sign_up_inviting));
        InvitationSendPOSTRequest invitationSendPOST = new InvitationSendPOSTRequest(partner, mActivity,
                progressDialogInvitePOST, true);
        invitationSendPOST.execute(LBUtil.getURL(mActivity, LBUrl.POST_INVITATION));
    }

    /*
     * Checking invitation query
     */

    private class invitationGETRequest extends NetworkRequestFactory {

        /**
         * Only the context is passed on; checkRequest supplies the URL through execute.
         */
        public invitationGETRequest(Context context) {
            super(context);
        }

        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
            // Builds a plain GET for the invitations URL.
            return getHttpGet(url);
        }

        /**
         * The response is parsed with Jackson, with Joda date support and unknown JSON fields
         * ignored. The list is stored on mApp in every mode, but the request dialog opens only
         * outside CONNECTED and DISCONNECTED and only when the list is non-empty. A parse
         * exception is logged and swallowed, and the success log lines below still run afterwards.
         */
        @Override
        public void parseResponseFromServer(String result) {
            if (result != null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.registerModule(new JodaModule());
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    // Jackson maps a List target to ArrayList by default, which makes this cast
                    // hold.
                    invitations = (ArrayList<LBInvitation>) mapper.readValue(result, new TypeReference<List<LBInvitation>>() {
                    });
                    if (invitations != null) {
                        int invitationsCount = invitations.size();

                        // show the request dialog only when the user is neither
                        // connected nor disconnected
                        mApp.setInvitations(invitations);
                        if (mApp.getUserMode() != USER_STATUS_CONNECTED
                                && mApp.getUserMode() != USER_STATUS_DISCONNECTED) {
                            if (invitationsCount > 0)
                                showRequestDialog();
                        }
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
            // Failures are logged only; invitations stays the empty list checkRequest set.
            LBLog.v(TAG, "SIGNUP - Get Invitation Failed");
        }
    }

    @Override
    public void onDestroy() {
        // Each unregister matches a registration in onCreate or enableGCM. The GCM receiver exists
        // only when registration started from an empty id.
        mActivity.unregisterReceiver(mShowBadgeReceiver);
        mActivity.unregisterReceiver(mRefreshReceiver);
        if (mGCMReceiver != null) {
            mActivity.unregisterReceiver(mGCMReceiver);
        }
        super.onDestroy();
    }

    public void checkRequest() {
        // The list is emptied before each query, so a failed request leaves no stale invitations
        // in the field.
        invitations = new ArrayList<LBInvitation>();
        invitationGETRequest getInvitation = new invitationGETRequest(mActivity);
        getInvitation.execute(LBUtil.getURL(mActivity, LBUrl.GET_INVITATION_FOR_ME.setAuthToken(mApp.getAuthToken())));
    }

    private void showRequestDialog() {
        // A new dialog is built over the current invitations each time; this method does not
        // dismiss any earlier one.
        mLBCustomRequestListDialog = new LBCustomRequestListDialog(mActivity, R.style.CustomDialogTheme, invitations);
        mLBCustomRequestListDialog.show();
    }

    /**
     * The overlay is added after a 1000 ms delay so the avatar has been laid out and its screen
     * position can be read. Subtracting mTopOffset turns screen coordinates into rootFrameLayout
     * coordinates. A tap hides the overlay, clears its flag and chains to the next tutorial under
     * the same conditions as showTutorial.
     */
    private void showUserProfileTutorial() {
        final View userProfileTutorialView = LayoutInflater.from(mActivity).inflate(
                R.layout.fragment_dashboard_tutorial_user_profile_image, null);
        final LBUserProfileTutorialView userProfileView = (LBUserProfileTutorialView) userProfileTutorialView
                .findViewById(R.id.user_profile_tutorial_view);
        rootFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                double[] userProfileCoordinates = LBUtil.getLocation(mUserProfileImageView);
                // The offset is measured on first use and cached for later overlays.
                if (mTopOffset == 0)
                    getTopOffset();

                userProfileView.setCircle((float) userProfileCoordinates[0], (float) userProfileCoordinates[1]
                        - mTopOffset);
                rootFrameLayout.addView(userProfileTutorialView);
            }
        }, 1000);
        userProfileTutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userProfileTutorialView.setVisibility(View.GONE);
                mApp.setShowUserProfileTutorial(false);
                if (mApp.getUserMode() == USER_STATUS_CONNECTED
                        && mApp.getShowPartnerProfileTutorial()) {
                    showPartnerProfileTutorial();
                } else if (mApp.getUserMode() != USER_STATUS_DEFAULT && mApp.getShowModeTutorial()) {
                    showModeTutorial();
                }
            }
        });
    }

    /**
     * Same delayed placement as the user tutorial, centered on the partner avatar. A tap may chain
     * on to the mode tutorial.
     */
    private void showPartnerProfileTutorial() {
        final View partnerProfileTutorialView = LayoutInflater.from(mActivity).inflate(
                R.layout.fragment_dashboard_tutorial_partner_profile_image, null);

        final LBUserProfileTutorialView partnerProfileView = (LBUserProfileTutorialView) partnerProfileTutorialView
                .findViewById(R.id.partner_profile_tutorial_view);
        rootFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                double[] partnerProfileCoordinates = LBUtil.getLocation(mPartnerProfileImageView);
                if (mTopOffset == 0)
                    getTopOffset();
                partnerProfileView.setCircle((float) partnerProfileCoordinates[0], (float) partnerProfileCoordinates[1]
                        - mTopOffset);
                rootFrameLayout.addView(partnerProfileTutorialView);
            }
        }, 1000);
        partnerProfileTutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                partnerProfileTutorialView.setVisibility(View.GONE);
                mApp.setShowPartnerProfileTutorial(false);
                if (mApp.getUserMode() != USER_STATUS_DEFAULT && mApp.getShowModeTutorial()) {
                    showModeTutorial();
                }
            }
        });
    }

    /**
     * The last tutorial in the chain. It is centered on the status image, and a tap only hides it
     * and clears its flag.
     */
    private void showModeTutorial() {
        final View modeTutorialView = LayoutInflater.from(mActivity).inflate(
                R.layout.fragment_dashboard_tutorial_mode_image, null);
        final LBUserStatusTutorialView modeView = (LBUserStatusTutorialView) modeTutorialView
                .findViewById(R.id.mode_tutorial_view);
        rootFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                double[] statusImageCoordinates = LBUtil.getLocation(mStatusImageView);
                if (mTopOffset == 0)
                    getTopOffset();
                modeView.setCircle((float) statusImageCoordinates[0], (float) statusImageCoordinates[1] - mTopOffset);
                rootFrameLayout.addView(modeTutorialView);
            }
        }, 1000);
        modeTutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeTutorialView.setVisibility(View.GONE);
                mApp.setShowModeTutorial(false);
            }
        });
    }

    /**
     * DEFAULT always hides the badge. In other modes the badge is only ever turned on here, so a
     * badge already visible from a broadcast stays visible until enterGroup hides it.
     */
    private void showNewIconInDashboard() {
        // must be do this to reuse this fragment
        if (mApp.getUserMode() == USER_STATUS_DEFAULT)
            mStatusNewIconImageView.setVisibility(View.GONE);
        else if (mApp.getShowNewIconInDashboard())
            mStatusNewIconImageView.setVisibility(View.VISIBLE);
    }

    /**
     * At most one tutorial starts per refresh, in this priority order; the click handlers then
     * start the following one.
     */
    private void showTutorial() {
        if (mApp.getShowUserProfileTutorial()) {
            showUserProfileTutorial();
        } else if (mApp.getUserMode() == USER_STATUS_CONNECTED
                && mApp.getShowPartnerProfileTutorial()) {
            showPartnerProfileTutorial();
        } else if (mApp.getUserMode() != USER_STATUS_DEFAULT && mApp.getShowModeTutorial()) {
            showModeTutorial();
        }
    }

    /**
     * Example: a 1920-pixel display with a root frame measured at 1710 pixels gives an offset of
     * 210. Callers read mTopOffset rather than the return value.
     */
    private int getTopOffset() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mTopOffset = dm.heightPixels - rootFrameLayout.getMeasuredHeight();
        return mTopOffset;
    }

    /**
     * Checks device and manifest support, stores the app version for the token upload, then takes
     * one of three paths. With no registration id it listens for the app's registerGCM broadcast
     * and requests a new id. If the id is already recorded as registered on the server, it is only
     * stored on mApp. Otherwise the token upload is sent again.
     */
    private void enableGCM() {

        // Check device and manifest for GCM support
        GCMRegistrar.checkDevice(mActivity);
        GCMRegistrar.checkManifest(mActivity);
        LBLog.v(TAG, "enableGCM start");
        // GCMRegistrationPOST sends the app version, which is otherwise stored only once a timeline loads.
        mApp.setApiVersion(LBUtil.getVersionName(mActivity));

        // An empty registration id means the device has never registered, so the upload must wait
        // until the broadcast announces the new id.
        if (GCMRegistrar.getRegistrationId(mActivity).equals("")) {
            LBLog.v(TAG, "registrationID is nil");

            // Wait for the registration broadcast
            IntentFilter filter = new IntentFilter();
            filter.addAction("us.calvofen.action.registerGCM");
            mGCMReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LBLog.v(TAG, "register on server");
                    mRegisterTask = new GCMRegistrationPOST(mActivity);
                    mRegisterTask.execute(LBUtil.getURL(mActivity, LBUrl.UPDATE_DEVICE_TOKEN.setAuthToken(mApp.getAuthToken())));
                }
            };
            mActivity.registerReceiver(mGCMReceiver, filter);

            // Start GCM registration
            GCMRegistrar.register(mActivity, "YOUR_GCM_SENDER_ID");
        } else if (GCMRegistrar.isRegisteredOnServer(mActivity)) {
            // Skips registration.
            LBLog.v(TAG, "Already registered on server");
            LBLog.v(TAG, "regId=" + GCMRegistrar.getRegistrationId(mActivity));
            // The existing id is kept on mApp without contacting the server.
            mApp.setGCMRegistrationId(GCMRegistrar.getRegistrationId(mActivity));
        } else {
            // Try to register again on the server, not on the UI thread.
            LBLog.v(TAG, "register on server");
            // The id exists but the server has not recorded it, so the upload task is started
            // directly.
            mRegisterTask = new GCMRegistrationPOST(mActivity);
            mRegisterTask.execute(LBUtil.getURL(mActivity, LBUrl.UPDATE_DEVICE_TOKEN.setAuthToken(mApp.getAuthToken())));
        }
    }

    /**
     * Opens the current group by setting it as the active group on mApp before starting
     * LBMainActivity with a slide transition. Entering the group also clears the new-item flag and
     * hides the badge.
     */
    public void enterGroup() {
        FlurryLog.logEvent("View Group");
        mApp.setGroup(mApp.getCurrentGroup());
        Intent showCardsIntent = new Intent(mActivity, LBMainActivity.class);
        startActivity(showCardsIntent);
        mActivity.overridePendingTransition(R.anim.slide_to_right, R.anim.slide_to_left);
        mApp.setShowNewIconInDashboard(false);
        mStatusNewIconImageView.setVisibility(View.GONE);
    }

}
