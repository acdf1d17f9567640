/*
 * Shows the shared timeline for a user and a partner: a list header holds the cover image, two
 * profile circles, names, the anniversary calendar and four count buttons, and below it a list of
 * moments loaded one page at a time. getTimelineData starts two independent requests. One fetches
 * the group feed, which GetTimelineHandler copies into the application object mApp before calling
 * updateAllUi to redraw the header. The other fetches the first page of moments into the shared
 * adapter. Later pages come from the adapter posting LOAD_MORE_MOMENTS through a Messenger to
 * mHandler, and a generation counter drops page results that arrive after a refresh. Photo changes
 * run from a context menu through a camera or gallery result into a crop step, with tempImageUri
 * carrying the image between these steps.
 */
package us.calvofen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.AccountCreatedActivity;
import us.calvofen.AddDateActivity;
import us.calvofen.AddMemoActivity;
import us.calvofen.AddPhotoActivity;
import us.calvofen.LBActivity;
import us.calvofen.LBMainActivity;
import us.calvofen.PartnerSettingActivity;
import us.calvofen.R;
import us.calvofen.SocialShareDialogActivity;
import us.calvofen.TutorialViewPagerActivity;
import us.calvofen.ViewAlbumActivity;
import us.calvofen.ViewCountDownActivity;
import us.calvofen.ViewDateActivity;
import us.calvofen.ViewMemoActivity;
import us.calvofen.adapter.LBMessageAdapter;
import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.component.LBMessageManager;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.handler.LBAsyncHttpResponseHandler;
import us.calvofen.manager.LBMomentsDataManager;
import us.calvofen.model.LBInvitation;
import us.calvofen.model.LBMessage;
import us.calvofen.model.LBMomentsData;
import us.calvofen.model.LBTimeLineData;
import us.calvofen.model.LBUser;
import us.calvofen.network.DeleteCoverPhotoRequest;
import us.calvofen.network.GroupPOSTRequest;
import us.calvofen.network.LBRestClient;
import us.calvofen.network.MomentsGroupedGETRequest;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.UserStatusProfileImageDELETERequest;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.cropimage.CropImageManager;

public class TimelineFragment extends LBFragment implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag for every LBLog call in this class; it is also passed to the response handler's
     * super calls.
     */
    private final static String TAG = "TimelineFragment";

    /**
     * Action of the broadcast that GetTimelineHandler sends after a feed response parses, just
     * before it marks the user data as loaded.
     */
    public static final String ACTION_USER_LOADED = "us.calvofen.action.user.loaded";

    /**
     * Request codes 0 to 3 are passed to startActivityForResult and matched in onActivityResult.
     * LOAD_MORE_MOMENTS is instead the msg.what value that mHandler switches on.
     */
    public static final int CHANGE_STATUS_PIC_BY_CAMERA_REQUEST = 0;
    public static final int CHANGE_STATUS_PIC_BY_GALLERY_REQUEST = 1;
    public static final int CHANGE_COVER_PIC_BY_GALLERY_REQUEST = 2;
    public static final int CROP_STATUS_PIC_REQUEST = 3;
    public static final int LOAD_MORE_MOMENTS=4;

    AQuery aq;
    /**
     * The image being edited. It is set to a new file before the camera opens, or to the URI a
     * gallery returns, and startCropImageActivity reads it. onSaveInstanceState stores it so a
     * camera result can still find it.
     */
    Uri tempImageUri;

    /**
     * Filter and receiver for the user-connected broadcast. They are created only when no partner
     * is connected as the view is built.
     */
    private IntentFilter intentFilter;
    private BroadcastReceiver receiver;

    /**
     * Filter and receiver for the refresh broadcast. They are created on every onCreateView and
     * unregistered in onDestroyView.
     */
    private IntentFilter refreshIntentFilter;
    private BroadcastReceiver refreshReceiver;

    /**
     * Chooses whose photo a profile menu action changes. The left or right profile click sets it
     * according to the flip setting, and the default-photo delete request and the crop step read
     * it.
     */
    boolean isUpdatePartnerPhoto;
    /**
     * Gates the feed fetch in onStart. A successful feed parse sets it to true. A tap on the
     * invitation banner clears it, and so does an empty invitation-by-me response, so the timeline
     * reloads on the next start.
     */
    boolean isLoaded;

    private ListView listView;
    private View listHeaderView;
    private View listFooterView;
    private LBMomentsAdapter mMomentsAdapter;
    private TextView stickyNotificationButton;
    private Handler mHandler;
    private Messenger mMessenger;
    private View emptyView;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Paging state. isLoadingMoments allows only one page request at a time, lastIndex is the last
     * index requested (0 after a reset), and momentsGeneration grows by one on each
     * getTimelineData call so that page callbacks from before a refresh can tell they are stale.
     */
    private boolean isLoadingMoments=false;
    private int lastIndex;
    private int momentsGeneration;
    /**
     * Sent as the "milestoneId" extra when a past-milestone menu item opens the add date, memo or
     * photo screen.
     */
    private int mMilestoneId;

    public TimelineFragment() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one onCreateView reads back.
        outState.putParcelable("temp_image_uri", tempImageUri);
        super.onSaveInstanceState(outState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The view is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.timeline_fragment, container,
                false);

        aq = new AQuery(getActivity());
        // The camera writes to tempImageUri, so it is kept across a recreation of the activity.
        if (savedInstanceState != null) {
            tempImageUri = savedInstanceState.getParcelable("temp_image_uri");
        }

        // This banner is shown when invitations addressed to the user exist.
        stickyNotificationButton = (TextView) view
                .findViewById(R.id.sticky_notification);

        stickyNotificationButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clearing isLoaded makes onStart fetch the feed again once the user returns from
                // the partner settings screen, where the invitation may have been accepted.
                isLoaded = false;
                Intent intent = new Intent(getActivity(),
                        PartnerSettingActivity.class);
                intent.putExtra(PartnerSettingActivity.FLIP_TO_PAGE_NUMBER_KEY, PartnerSettingActivity.VIEW_INVITATION);
                startActivity(intent);
            }
        });

        // Any broadcast with this action reloads the timeline in the same way as the swipe
        // gesture.
        refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("us.calvofen.action.refresh.timeline");

        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                onRefresh();

            }

        };

        // The receiver is registered on the activity and unregistered in onDestroyView, so each
        // created view holds one registration.
        getActivity().registerReceiver(refreshReceiver, refreshIntentFilter);

        // The user-connected receiver is created and registered only when no partner is
        // connected. With a partner, its field stays null.
        if (mApp.isPartnerConnected()) {
            // A connected partner means no invitations are pending, so both cached flags are
            // cleared and the banner is hidden.
            stickyNotificationButton.setVisibility(View.GONE);
            mApp.setHasInvitationByMe(false);
            mApp.setHasInvitationsForMe(false);
        } else {

            intentFilter = new IntentFilter();
            intentFilter.addAction("us.calvofen.action.userconnected");

            // If the partner connects while this view exists, this receiver does the same as the
            // connected branch above: it hides the banner and clears both flags.
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    stickyNotificationButton.setVisibility(View.GONE);
                    mApp.setHasInvitationByMe(false);
                    mApp.setHasInvitationsForMe(false);

                }

            };

            getActivity().registerReceiver(receiver, intentFilter);

            // The banner follows the cached flag here. InvitationsGETRequest can switch it on
            // later, after a feed load.
            if (!mApp.hasInvitationsForMe()) {
                stickyNotificationButton.setVisibility(View.GONE);
            } else {
                stickyNotificationButton.setVisibility(View.VISIBLE);
            }

        }

        listView = (ListView) view.findViewById(R.id.listView);

        swipeRefreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(
                R.color.CalvofenUIPink,
                R.color.CalvofenUIBlue,
                R.color.CalvofenTextDarkGreen,
                R.color.CalvofenUIGreen);


        // The header is inflated without a parent because ListView.addHeaderView supplies the
        // layout. It holds the cover, profiles, calendar, count buttons and the empty-state
        // picture.
        listHeaderView = inflater.inflate(
                R.layout.timeline_fragment_list_header, null, false);

        listView.addHeaderView(listHeaderView);

        // The empty-state picture sits inside the header, so getTimelineData shows or hides it
        // directly instead of using the ListView's own empty view.
        emptyView = listHeaderView.findViewById(R.id.moments_empty_pic);

        Button addMomentButton = (Button) emptyView
                .findViewById(R.id.add_moment_button);

        addMomentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context menu is registered only for this tap and removed right after, so a
                // long press on the button opens no menu. onCreateContextMenu picks the menu by
                // the view's id.
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
                unregisterForContextMenu(view);
            }
        });



        ImageView coverPic = (ImageView) listHeaderView
                .findViewById(R.id.coverpic);

        // The cover height is derived from the screen width at a 331:360 ratio in integer
        // arithmetic. For example, 800 × 331 = 264800, and 264800 / 360 truncates to 735 pixels,
        // before the cast to double.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();

        RelativeLayout.LayoutParams coverPicLayoutParam = (RelativeLayout.LayoutParams) coverPic
                .getLayoutParams();

        double coverPicheight = (screenWidth * 331 / 360);
        coverPicLayoutParam.height = (int) coverPicheight;

        // Loads the next page of moments when the adapter asks for more
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case LOAD_MORE_MOMENTS:
                        LBLog.v(TAG, "lastIndex="+lastIndex);
                        LBLog.v(TAG, "msg.arg1="+msg.arg1);
                        // msg.arg1 is the index the adapter asks for. A message for the index
                        // already requested, or one that arrives while a page is loading, is
                        // ignored, so repeated scroll messages start at most one request.
                        if(lastIndex!=msg.arg1 && !isLoadingMoments)
                        {
                            // The old index is kept so onFailed can restore it. The generation is
                            // captured so each callback can tell whether getTimelineData reset the
                            // paging in the meantime.
                            final int previousIndex = lastIndex;
                            final int generation = momentsGeneration;
                            // lastIndex is updated before the request runs, so the URL built below
                            // carries the new index and further messages for it are dropped at
                            // once.
                            lastIndex = msg.arg1;

                            MomentsGroupedGETRequest get = new MomentsGroupedGETRequest(mContext,
                                    null, new MomentsGroupedGETRequest.MomentsGroupedGETRequestCallback() {
                                @Override
                                public void onComplete(LBMomentsData momentsData) {
                                    // A response that belongs to an earlier generation is dropped
                                    // whole. getTimelineData has already reset the flag and
                                    // footer, and appending old pages would mix them into the new
                                    // list.
                                    if (generation != momentsGeneration) {
                                        return;
                                    }
                                    if(momentsData.getMoments()!=null) {
                                        LBLog.v(TAG, "[MOMENT LIST]");

                                        // The page is appended to what is already in the adapter.
                                        // A missing next id is stored as 0.
                                        LBMomentsDataManager.getInstance().setMomentsData(momentsData);
                                        mMomentsAdapter.add(momentsData.getMoments());

                                        if(momentsData.getNextMomentId()!=null){
                                            mMomentsAdapter.setNextMomentId(Integer.parseInt(momentsData.getNextMomentId()));
                                        }else{
                                            mMomentsAdapter.setNextMomentId(0);
                                        }

                                    }

                                    // The flag and footer are cleared even when the page had no
                                    // moments, so a later message with a different index can start
                                    // another request.
                                    isLoadingMoments=false;
                                    listFooterView.setVisibility(View.INVISIBLE);
                                }

                                // After a failure the in-flight flag and footer are cleared and
                                // the index is restored, so the same page can be requested again.
                                @Override
                                public void onFailed() {
                                    if (generation == momentsGeneration) {
                                        lastIndex = previousIndex;
                                        isLoadingMoments=false;
                                        listFooterView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                            // The request runs on the thread-pool executor, so it can run beside
                            // the other AsyncTasks instead of waiting behind them in the serial
                            // queue.
                            get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    LBUtil.getURL(mContext,LBUrl.GET_MOMENTS_GROUPED.setAuthTokenAndIndexAndTimeZoneAndGroupId(mApp.getAuthToken(), lastIndex,
                                            mApp.getUserTimeZone(), mApp.getGroupId())));

                            // mHandler was created on the main thread in onCreateView, so this
                            // flag and the lastIndex checks are read and written on that thread.
                            isLoadingMoments=true;
                            listFooterView.setVisibility(View.VISIBLE);

                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // The adapter receives this Messenger and posts LOAD_MORE_MOMENTS with the wanted index in
        // arg1.
        mMessenger=new Messenger(mHandler);

        // The adapter lives in the application object, so loaded moments survive a recreated view.
        // A new adapter is made only when none is stored, and it gets the new Messenger each time
        // so its messages reach the current handler.
        mMomentsAdapter=mApp.getMomentsAdapter();

        if(mMomentsAdapter==null) {
            mMomentsAdapter = new LBMomentsAdapter(getActivity(), 0, new ArrayList<>());
            mApp.setMomentsAdapter(mMomentsAdapter);
        }

        mMomentsAdapter.setMessenger(mMessenger);
        listView.setAdapter(mMomentsAdapter);


        // The footer shows loading progress. The page request code makes it visible while a
        // request is in flight and hides it when the request ends.
        listFooterView = inflater.inflate(
                R.layout.moment_list_footer, null, false);
        listView.addFooterView(listFooterView);

        listView.setSelectionAfterHeaderView();

        setupOnClickListener();

        return view;
    }


    /**
     * The feed is fetched on start only while isLoaded is false. Later starts of the same instance
     * skip the request until something clears the flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isLoaded) {
            getTimelineData();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is redrawn from the values cached in mApp on every resume, so changes made on
        // other screens show without a new fetch.
        updateAllUi();
    }

    @Override
    public void onDestroyView() {
        // The refresh receiver is always registered and goes first; the user-connected one is null
        // when a partner was connected at creation. The exception from unregistering an
        // unregistered or null receiver is only logged.
        try {
            getActivity().unregisterReceiver(refreshReceiver);
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            LBLog.e(TAG, e.toString());
        }

        LBLog.v(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Wires the header's click handlers. The handlers that change data first check
     * LBUtil.isAccountDeactivated. The photos, dates, memos and countdowns buttons only open their
     * screens and skip that check.
     */
    private void setupOnClickListener() {

        RelativeLayout calendarContainer = (RelativeLayout) listHeaderView
                .findViewById(R.id.calendar_container);

        calendarContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This handler also checks that the activity is not finishing, because it shows a
                // dialog fragment.
                if (!LBUtil.isAccountDeactivated(getActivity())
                        && !getActivity().isFinishing()) {
                    showAnniversaryPicker();
                }
            }
        });

        ImageButton socialShareButton = (ImageButton) listHeaderView
                .findViewById(R.id.socialShareButton);

        // When the static archive flag on the main activity is set, the share button is hidden and
        // gets no handler. The same flag also changes which profile image URLs are shown and what
        // the feed request asks for.
        if (LBMainActivity.mViewArchiveGroup) {
            socialShareButton.setVisibility(View.INVISIBLE);
        } else {

            socialShareButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!LBUtil.isAccountDeactivated(getActivity())
                            && !getActivity().isFinishing()) {
                        FlurryAgent.logEvent("Social Share Button Pressed");
                        Intent myIntent = new Intent(getActivity(),
                                SocialShareDialogActivity.class);
                        startActivity(myIntent);
                    }
                }
            });

        }

        ImageView coverImage = (ImageView) listHeaderView
                .findViewById(R.id.coverpic);

        coverImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This opens the cover menu with the same register, open and unregister sequence
                // as the add-moment button.
                if (!LBUtil.isAccountDeactivated(getActivity())) {
                    FlurryAgent.logEvent("Update Cover");
                    registerForContextMenu(v);
                    getActivity().openContextMenu(v);
                    unregisterForContextMenu(v);
                }

            }
        });

        CircleImageView leftProfileButton = (CircleImageView) listHeaderView
                .findViewById(R.id.leftProfile);

        leftProfileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!LBUtil.isAccountDeactivated(getActivity())) {

                    // With the flip setting on, the left circle shows the partner, as
                    // updateLeftProfileUI and updateRightProfileUI draw it, so a tap on it targets
                    // the partner's photo.
                    if (mApp.getFlipProfilePhoto()) {
                        isUpdatePartnerPhoto = true;
                        FlurryAgent.logEvent("Update Partner Photo");
                    } else {
                        isUpdatePartnerPhoto = false;
                        FlurryAgent.logEvent("Update Photo");
                    }

                    registerForContextMenu(view);
                    getActivity().openContextMenu(view);
                    unregisterForContextMenu(view);


                }
            }
        });



        CircleImageView rightProfileButton = (CircleImageView) listHeaderView
                .findViewById(R.id.rightProfile);

        rightProfileButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!LBUtil.isAccountDeactivated(getActivity())) {

                    // This mirrors the left handler: with the flip setting on, the right circle is
                    // the user's own photo.
                    if (mApp.getFlipProfilePhoto()) {
                        isUpdatePartnerPhoto = false;
                        FlurryAgent.logEvent("Update Photo");
                    } else {
                        isUpdatePartnerPhoto = true;
                        FlurryAgent.logEvent("Update Partner Photo");
                    }

                    registerForContextMenu(view);
                    getActivity().openContextMenu(view);
                    unregisterForContextMenu(view);
                }
            }
        });

        LinearLayout photosLinearLayout = (LinearLayout) listHeaderView
                .findViewById(R.id.photos_linearLayout);

        photosLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The four count buttons log their view event with "timeline" as the origin, then
                // open the matching list screen.
                FlurryLog.logEventWithOriginParam("View Photos", "timeline");
                Intent i = new Intent(getActivity(), ViewAlbumActivity.class);
                startActivity(i);
            }
        });

        LinearLayout datesLinearLayout = (LinearLayout) listHeaderView
                .findViewById(R.id.dates_linearLayout);

        datesLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryLog.logEventWithOriginParam("View Dates", "timeline");
                Intent i = new Intent(getActivity(), ViewDateActivity.class);
                startActivity(i);
            }
        });

        LinearLayout notesLinearLayout = (LinearLayout) listHeaderView
                .findViewById(R.id.notes_linearLayout);

        notesLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryLog.logEventWithOriginParam("View Memos", "timeline");

                Intent i = new Intent(getActivity(), ViewMemoActivity.class);
                startActivity(i);

            }
        });

        LinearLayout countDownLinearLayout = (LinearLayout) listHeaderView
                .findViewById(R.id.countdown_linearLayout);

        countDownLinearLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryLog.logEventWithOriginParam("View Countdowns", "timeline");
                Intent i = new Intent(getActivity(), ViewCountDownActivity.class);
                startActivity(i);

            }
        });

    }


    /**
     * The menu is chosen by the clicked view's id. Both profile circles share one menu, and an
     * unmatched id adds no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        LBLog.v(TAG, "onCreateContextMenu view = " + v.getId());

        switch (v.getId()) {
            case R.id.add_moment_button:
                inflater.inflate(R.menu.timeline_edit_context_menu, menu);
                break;
            case R.id.coverpic:
                inflater.inflate(R.menu.profile_cover_pic_context_menu, menu);
                break;
            case R.id.leftProfile:
            case R.id.rightProfile:
                inflater.inflate(R.menu.profile_status_pic_context_menu, menu);

                break;
            case R.id.list_view:
                inflater.inflate(R.menu.timeline_past_milestone_context_menu, menu);
                break;
            default:
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.take_photo:
                // The camera gets a new file URI to write into and returns no image data, so
                // onActivityResult relies on this field to find the picture.
                tempImageUri = Uri.fromFile(LBUtil.generateNewImageFileName());
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                startActivityForResult(cameraIntent, CHANGE_STATUS_PIC_BY_CAMERA_REQUEST);
                return true;



            case R.id.choose_status_pic:
                // This gallery request asks for any openable image. The URI in the result replaces
                // tempImageUri in onActivityResult.
                Intent gallery = new Intent();
                gallery.setType("image/*");
                gallery.setAction(Intent.ACTION_GET_CONTENT);
                gallery.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(gallery, CHANGE_STATUS_PIC_BY_GALLERY_REQUEST);
                return true;

            case R.id.use_beauty_plus:

                // An external photo app is launched by its package name when it is installed.
                // Otherwise a web page for it opens in the browser.
                if(LBUtil.isAppInstalled("com.commsource.beautyplus", getActivity())){
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.commsource.beautyplus");
                    startActivity( intent );
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://m.onelink.me/a8b38fbd")));
                }
                return true;

            case R.id.use_default_profile:

                // The delete request receives the progress dialog. isUpdatePartnerPhoto picks
                // whether the user's or the partner's status photo goes back to the default, both
                // in the request and in the URL.
                LBProgressDialog defaultProfileDialog = LBProgressDialog.show(
                        getActivity(), "", getActivity().getResources().getString(R.string.item_updating));


                UserStatusProfileImageDELETERequest defaultProfileReq = new UserStatusProfileImageDELETERequest(
                        getActivity(), defaultProfileDialog, isUpdatePartnerPhoto);

                defaultProfileReq.execute(LBUtil.getURL(getActivity(), LBUrl.DELETE_STATUS_PIC
                        .setAuthTokenAndForPartner(mApp.getAuthToken(), isUpdatePartnerPhoto)));

                return true;

            case R.id.choose_cover_pic:
                // This is the same gallery request as for the status photo, but it has its own
                // request code, so the result is cropped as a cover.
                Intent coverpic_gallery = new Intent();
                coverpic_gallery.setType("image/*");
                coverpic_gallery.setAction(Intent.ACTION_GET_CONTENT);
                coverpic_gallery.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(coverpic_gallery, CHANGE_COVER_PIC_BY_GALLERY_REQUEST);
                return true;


            case R.id.use_default:

                // Sends a request to delete the cover image, with a progress dialog, so the group
                // goes back to the default cover.
                LBProgressDialog dialog = LBProgressDialog.show(getActivity(), "",
                        getActivity().getResources().getString(R.string.item_updating));
                DeleteCoverPhotoRequest req = new DeleteCoverPhotoRequest(getActivity(),
                        dialog);
                req.execute(LBUtil.getURL(getActivity(), LBUrl.DELETE_COVER_PIC
                        .setAuthToken(mApp.getAuthToken())));
                return true;

            case R.id.use_avatar:
                // Instead of changing a photo, this shows a dialog that points to a store listing.
                showCalvoFenMiniMeDialog();
                return true;

            case R.id.past_milestone_add_date:

                // Each past-milestone item opens its add screen with the "fromTimeline" flag and
                // the milestone id as extras.
                Intent milestoneDateIntent = new Intent(getActivity(), AddDateActivity.class);
                milestoneDateIntent.putExtra("fromTimeline", true);
                milestoneDateIntent.putExtra("milestoneId", mMilestoneId);

                // The milestone results fall to the default case in onActivityResult and are
                // ignored there.
                startActivityForResult(milestoneDateIntent, ActivityHandler.MILESTONE_ADD_DATE);
                return true;

            case R.id.past_milestone_add_memo:

                Intent milestoneMemoIntent = new Intent(getActivity(), AddMemoActivity.class);
                milestoneMemoIntent.putExtra("fromTimeline", true);
                milestoneMemoIntent.putExtra("milestoneId", mMilestoneId);

                startActivityForResult(milestoneMemoIntent, ActivityHandler.MILESTONE_ADD_MEMO);
                return true;

            case R.id.past_milestone_add_photo:

                Intent milestonePhotoIntent = new Intent(getActivity(), AddPhotoActivity.class);
                milestonePhotoIntent.putExtra("fromTimeline", true);
                milestonePhotoIntent.putExtra("milestoneId", mMilestoneId);

                startActivityForResult(milestonePhotoIntent, ActivityHandler.MILESTONE_ADD_PHOTO);
                return true;

            default:
                break;
        }

        // Ids not handled here go to the superclass, which lets other fragments handle their own
        // menu items.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only successful results are handled. A cancelled camera or gallery screen leaves
        // tempImageUri as it was and starts no crop.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CHANGE_STATUS_PIC_BY_CAMERA_REQUEST:

                    // The camera result carries no URI, so the crop uses the tempImageUri set
                    // before launch, which is restored after a recreation.
                    startCropImageActivity(false);

                    break;


                case CHANGE_STATUS_PIC_BY_GALLERY_REQUEST:

                    // A gallery result's URI replaces tempImageUri before the crop starts, because
                    // startCropImageActivity reads only that field.
                    Uri selectedImageUri = data.getData();
                    tempImageUri = selectedImageUri;

                    startCropImageActivity(false);

                    break;

                case CHANGE_COVER_PIC_BY_GALLERY_REQUEST:
                        Uri coverimage_selected = data.getData();

                        tempImageUri = coverimage_selected;

                        startCropImageActivity(true);
                    break;

                // The crop result is not handled here. The header is redrawn in onResume when the
                // fragment returns to the front.
                case CROP_STATUS_PIC_REQUEST:

                    break;

                default:
                    break;

            }

        }

    }



    /**
     * Reloads the timeline. It stores the app's version name in mApp, then starts the feed request
     * and the first-page moments request. Neither request waits for the other, and their callbacks
     * can arrive in either order.
     */
    public void getTimelineData() {
        GetTimelineHandler getTimelineHandler = new GetTimelineHandler(
                (LBActivity) getActivity());

        try {
            // The version name comes from the package's own PackageInfo. If the lookup fails, only
            // a stack trace is printed and the stored API version stays unchanged.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            String versionName = pInfo.versionName;
            mApp.setApiVersion(versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();

        // The feed response goes to GetTimelineHandler, which fills mApp and redraws the header.
        LBRestClient.get(
                LBUrl.GET_FEED_GROUP.setAuthTokenAndGroupIdAndMessageAndCountDowns(mApp.getAuthToken(), LBMainActivity.mViewArchiveGroup, mApp.getGroupId(), true, true),
                params, getTimelineHandler);

        // This URL has no index, so it asks for the first page. Paging requests add lastIndex to
        // the same endpoint.
        MomentsGroupedGETRequest get = new MomentsGroupedGETRequest(mContext,
                null, new MomentsGroupedGETRequest.MomentsGroupedGETRequestCallback() {
            @Override
            public void onComplete(LBMomentsData momentsData) {
                if(momentsData!=null && momentsData.getMoments()!=null) {
                    LBLog.v(TAG, "[MOMENT LIST]");

                    // The manager and the adapter are both emptied before the first page is
                    // stored, so the list restarts and is not appended to, unlike the paging path.
                    LBMomentsDataManager.getInstance().clearLBMoments();//from the beginning
                    LBMomentsDataManager.getInstance().setMomentsData(momentsData);

                    mMomentsAdapter.clear();
                    mMomentsAdapter.add(LBMomentsDataManager.getInstance().getLBMoments());

                    if(momentsData.getNextMomentId()!=null) {
                        mMomentsAdapter.setNextMomentId(Integer.parseInt(momentsData.getNextMomentId()));
                    }

                    // The empty-state picture stays hidden in archive view. Otherwise it follows
                    // the adapter count; for example, 0 moments shows it and 3 moments hides it.
                    if (LBMainActivity.mViewArchiveGroup) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        if (mMomentsAdapter.getCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                }
            }

            // On failure the adapter keeps its previous contents.
            @Override
            public void onFailed() {

            }
        });
        get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                LBUtil.getURL(mContext,LBUrl.GET_MOMENTS_GROUPED.setAuthTokenAndTimeZoneAndGroupId(mApp.getAuthToken(), mApp.getUserTimeZone(), mApp.getGroupId())));


        // This restarts paging for the freshly requested first page. It also clears the in-flight
        // flag and footer; a page request that is still running is ignored when it returns.
        momentsGeneration++;
        listFooterView.setVisibility(View.INVISIBLE);
        lastIndex=0;
        LBLog.v(TAG, "lastIndex ="+lastIndex);
        isLoadingMoments=false;
    }

    /**
     * Fills the four counters from the counts GetTimelineHandler copied into mApp. Like the other
     * update methods, it does nothing until onCreateView has built the header.
     */
    private void updateButtonCount() {
        if (listHeaderView != null) {
            TextView photoCount = (TextView) listHeaderView
                    .findViewById(R.id.photo_count_textView);

            TextView dateCount = (TextView) listHeaderView
                    .findViewById(R.id.dates_count_textView);

            TextView notesCount = (TextView) listHeaderView
                    .findViewById(R.id.notes_count_textView);

            TextView countDownCount = (TextView) listHeaderView
                    .findViewById(R.id.countdown_count_textView);

            photoCount.setText(String.valueOf(mApp.getPhotosCount()));
            dateCount.setText(String.valueOf(mApp.getDatesCount()));
            notesCount.setText(String.valueOf(mApp.getMemosCount()));
            countDownCount.setText(String.valueOf(mApp.getCountDownCount()));

        }
    }

    private void updateCalendarUI() {

        if (listHeaderView != null) {

            TextView month = (TextView) listHeaderView
                    .findViewById(R.id.monthCalendar);
            TextView day = (TextView) listHeaderView
                    .findViewById(R.id.dayCalendar);

            TextView dayTogether = (TextView) listHeaderView
                    .findViewById(R.id.number_of_days);


            // The calendar shows the anniversary's month abbreviation and day. The day is padded
            // to two digits, so 7 is shown as "07".
            DateTime anniversaryDateTime = mApp.getAnniversary();
            if (anniversaryDateTime != null) {
                DateTime now = new DateTime();

                DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM");
                // Text Label
                month.setText(fmt.print(anniversaryDateTime));

                String dayString = String.valueOf(anniversaryDateTime
                        .getDayOfMonth());
                if (dayString.length() == 1) {
                    dayString = "0" + dayString;
                }
                day.setText(dayString);

                // Both dates are cut to midnight so that the time of day does not change the
                // count.
                int dayDiffrences = Days.daysBetween(
                        anniversaryDateTime.toDateMidnight(),// time should
                        // be midnight
                        now.toDateMidnight()).getDays();

                // add 1 because want to count that day too!
                int daysTogether = dayDiffrences + 1;

                // Worked values: an anniversary of today gives 0 + 1 = 1, yesterday gives 2, and a
                // date tomorrow gives -1 + 1 = 0.
                dayTogether.setText(String.valueOf(daysTogether));

            } else {
                // With no anniversary stored, dash placeholders replace the numbers.
                month.setText("");
                day.setText("-");
                dayTogether.setText("- -");
            }

        }

    }

    private void updateRibbonUI() {

        if (listHeaderView != null) {

            // The two locals name logical positions. With the flip setting on, they point at the
            // opposite views, so the user's name always goes into leftName.
            TextView rightName = null, leftName = null;

            boolean isFlipProfilePhoto = mApp.getFlipProfilePhoto();

            if (isFlipProfilePhoto) {
                rightName = (TextView) listHeaderView
                        .findViewById(R.id.leftName);
                leftName = (TextView) listHeaderView
                        .findViewById(R.id.rightName);
            } else {
                rightName = (TextView) listHeaderView
                        .findViewById(R.id.rightName);
                leftName = (TextView) listHeaderView
                        .findViewById(R.id.leftName);
            }

            // A null name leaves the text the view already shows.
            if (mApp.getName() != null) {
                leftName.setText(mApp.getName());
            }

            if (mApp.getPartnerName() != null) {
                rightName.setText(mApp.getPartnerName());
            }

        }

    }

    /**
     * Despite its name, this draws the user's own photo. It goes into the left circle normally,
     * and into the right circle with its progress bar when the flip setting is on.
     */
    private void updateLeftProfileUI() {
        if (listHeaderView != null) {

            ImageView leftStatusPic = null;
            ProgressBar progressBar = null;

            boolean isFlipProfilePhoto = mApp.getFlipProfilePhoto();

            if (isFlipProfilePhoto) {
                leftStatusPic = (CircleImageView) listHeaderView
                        .findViewById(R.id.rightProfile);

                progressBar = (ProgressBar) listHeaderView
                        .findViewById(R.id.progressBarRightProfile);

            } else {
                leftStatusPic = (CircleImageView) listHeaderView
                        .findViewById(R.id.leftProfile);

                progressBar = (ProgressBar) listHeaderView
                        .findViewById(R.id.progressBarLeftProfile);

            }

            // Archive view shows the public image URL, and otherwise the status-photo thumbnail is
            // used. With no URL, a default picture is chosen by the user's gender.
            String imageUrl = null;
            if (LBMainActivity.mViewArchiveGroup) {
                imageUrl = mApp.getUserPublicImageUrl();
            } else {
                imageUrl = mApp.getUserStatusPhotoThumnailUrl();
            }
            LBLog.v(TAG, "updateLeftProfileUI imageUrl=" + imageUrl);

            if (imageUrl != null) {
                aq.id(leftStatusPic).progress(progressBar).image(imageUrl);

            } else {
                if (mApp.isUserMale()) {
                    leftStatusPic.setImageResource(R.drawable.dashboard_boy);
                } else {
                    leftStatusPic.setImageResource(R.drawable.dashboard_girl);

                }
            }

        }

    }

    /**
     * Draws the partner's photo into the circle opposite the user's. The rules for the flip
     * setting and archive view are the same as in updateLeftProfileUI.
     */
    private void updateRightProfileUI() {
        if (listHeaderView != null) {

            ImageView rightStatusPic = null;
            ProgressBar progressBar = null;

            boolean isFlipProfilePhoto = mApp.getFlipProfilePhoto();

            if (isFlipProfilePhoto) {
                rightStatusPic = (CircleImageView) listHeaderView
                        .findViewById(R.id.leftProfile);

                progressBar = (ProgressBar) listHeaderView
                        .findViewById(R.id.progressBarLeftProfile);

            } else {
                rightStatusPic = (CircleImageView) listHeaderView
                        .findViewById(R.id.rightProfile);

                progressBar = (ProgressBar) listHeaderView
                        .findViewById(R.id.progressBarRightProfile);
            }
            String imageUrl = null;
            if (LBMainActivity.mViewArchiveGroup) {
                imageUrl = mApp.getPartnerPublicImageUrl();
            } else {
                imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();
            }
            LBLog.v(TAG, "updateRightProfileUI imageUrl=" + imageUrl);
            if (imageUrl != null) {
                aq.id(rightStatusPic).progress(progressBar).image(imageUrl);

            } else if (mApp.getUserMode() != DashboardFragment.USER_STATUS_CONNECTED) {
                rightStatusPic.setImageResource(R.drawable.unknown);

            } else {
                if (mApp.isPartnerMale()) {
                    rightStatusPic.setImageResource(R.drawable.dashboard_boy);
                } else {
                    rightStatusPic.setImageResource(R.drawable.dashboard_girl);
                }
            }

        }
    }

    /**
     * The dialog's message is formatted with the partner's name. OK opens the app store listing,
     * and Cancel only dismisses.
     */
    private void showCalvoFenMiniMeDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .create();
        alertDialog.setTitle(getString(R.string.more_avatar_title));

        alertDialog.setMessage(getString(R.string.more_avatar_message,
                mApp.getPartnerName()));

        alertDialog.setCancelable(true);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                .getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.calvofen.minime")));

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

    /**
     * Loads the cover URL stored by the feed handler with the slide-in animation. When no URL is
     * stored, the bundled default cover is used.
     */
    private void updateCoverUI() {
        if (listHeaderView != null) {

            ImageView coverImage = (ImageView) listHeaderView
                    .findViewById(R.id.coverpic);

            String imageUrl = mApp.getCoverPhotoUrl();

            if (imageUrl != null) {
                LBLog.v(TAG, "imageUrl = " + imageUrl);
                aq.id(coverImage).image(imageUrl, true, true,
                        coverImage.getWidth(), 0, null,
                        R.anim.slide_in_from_top);
            } else {
                coverImage.setImageResource(R.drawable.home_cover);
            }

        }

    }

    private void showAnniversaryPicker() {

        // The picker is shown through the child fragment manager under a fixed tag.
        DialogFragment newFragment = new AnniversaryDatePickerFragment();
        newFragment.show(getChildFragmentManager(), "anniversaryDatePicker");

    }

    /**
     * Starts the request whose response decides whether the account-created page opens.
     */
    private void getInvitationByMe() {

        InvitationByMeGETRequest req = new InvitationByMeGETRequest(
                getActivity());
        req.execute(LBUtil.getURL(getActivity(), LBUrl.GET_INVITATION_BY_ME
                .setAuthToken(mApp.getAuthToken())));

    }

    /**
     * Fetches the invitation sent by the user. The request is a plain GET, and the response body
     * is parsed on the way back.
     */
    private class InvitationByMeGETRequest extends NetworkRequestFactory {

        public InvitationByMeGETRequest(Context context) {
            super(context);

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
                    // Jackson is set up with the Joda module for date fields and ignores unknown
                    // properties, so extra fields in the response do not make the parse fail. The
                    // other parsers in this class use the same setup.
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.registerModule(new JodaModule());
                    mapper.configure(
                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false);

                    LBInvitation invitationByMe = mapper.readValue(result,
                            LBInvitation.class);

                    // Jackson returns null for a JSON null body. That case counts as no invitation
                    // sent, so the flag is cleared and the account-created page opens. Otherwise
                    // only the cached flag is set.
                    if (invitationByMe == null) {
                        isLoaded = false;
                        showAccountCreatedPage();

                    } else {

                        mApp.setHasInvitationByMe(true);

                    }

                } catch (Exception e) {

                    LBLog.e(TAG, e.toString());
                }

                LBLog.v(TAG, "TIMELINE - Get Invitation By Me Success");
                LBLog.v(TAG, "TIMELINE - Get Invitation By Me = " + result);

            }
        }

        @Override
        public void additionalExceptionHandling(int statusCode) {
            LBLog.v(TAG, "TIMELINE - Get Invitation By Me Failed");

        }

    }

    /**
     * Called after a feed load when no partner is connected and no invitation is cached yet.
     */
    private void getInvitationsForMe() {

        InvitationsGETRequest req = new InvitationsGETRequest(getActivity());
        req.execute(LBUtil.getURL(getActivity(), LBUrl.GET_INVITATION_FOR_ME
                .setAuthToken(mApp.getAuthToken())));

    }

    /**
     * Fetches invitations addressed to the user as a list. A non-empty list shows the banner and
     * sets the cached flag, so later feed loads skip this request.
     */
    private class InvitationsGETRequest extends NetworkRequestFactory {

        public InvitationsGETRequest(Context context) {
            super(context);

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
                    mapper.configure(
                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                            false);

                    ArrayList<LBInvitation> invitations = (ArrayList<LBInvitation>) mapper.readValue(
                            result,
                            new TypeReference<List<LBInvitation>>() {
                            });

                    // An empty list changes nothing. A parse failure is only logged, and the
                    // banner keeps its current state.
                    if (invitations.size() > 0) {
                        showInvitationsForMeStickyNotifcation();
                        mApp.setHasInvitationsForMe(true);

                    }

                } catch (Exception e) {
                    LBLog.e(TAG, e.toString());
                }

                LBLog.v(TAG, "TIMELINE - Get Invitations Success");
                LBLog.v(TAG, "TIMELINE - Get Invitations = " + result);

            }
        }

        @Override
        public void additionalExceptionHandling(int statusCode) {
            LBLog.v(TAG, "TIMELINE - Get Invitations Failed");

        }

    }

    /**
     * Opens the account-created screen. It is reached when the invitation-by-me response is null.
     */
    private void showAccountCreatedPage() {

        Intent myIntent = new Intent(getActivity(), AccountCreatedActivity.class);
        startActivity(myIntent);

    }

    private void showTutorial() {

        Intent myIntent = new Intent(getActivity(), TutorialViewPagerActivity.class);
        startActivity(myIntent);

    }

    /**
     * Makes the invitation banner visible. It is used when invitations addressed to the user are
     * found.
     */
    private void showInvitationsForMeStickyNotifcation() {

        stickyNotificationButton.setVisibility(View.VISIBLE);

    }

    /**
     * The support library only adds public static fragment classes, so this one reads the
     * anniversary through its own activity's application.
     */
    public static class AnniversaryDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The date defaults to today. A stored anniversary replaces it.
            us.calvofen.LBApplication mApp = (us.calvofen.LBApplication) getActivity().getApplication();
            // Use the current date as the default date in the picker

            DateTime dateTime = new DateTime();

            if (mApp.getAnniversary() != null) {
                dateTime = mApp.getAnniversary();
            }

            int day = dateTime.getDayOfMonth();
            // DatePickerDialog counts months from 0 and Joda counts from 1; for example, Joda's
            // March, 3, becomes picker month 2.
            int month = dateTime.getMonthOfYear() - 1;
            int year = dateTime.getYear();

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Turns the picked date back into a midnight DateTime. month + 1 undoes the 0-based picker
         * month, so picker month 2 becomes March.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {

            FlurryAgent.logEvent("Update Anniversary");

            DateTime anniversaryDateTime = new DateTime(year, month + 1, day, 0,
                    0);

            // The group update is sent only when a network is available. Otherwise an alert is
            // shown and nothing is saved.
            if (LBUtil.isNetworkAvailable(getActivity())) {

                LBProgressDialog dialog = LBProgressDialog.show(getActivity(),
                        "", getActivity().getResources().getString(
                                R.string.item_loading));

                GroupPOSTRequest req = new GroupPOSTRequest(getActivity(),
                        dialog, (byte) 1,
                        anniversaryDateTime);

                req.execute(LBUtil.getURL(getActivity(), LBUrl.UPDATE_GROUP
                        .getURL()));

            } else {
                LBUtil.alertNetworkDown(getActivity());

            }

        }
    }

    /**
     * Redraws every header part from mApp and stops the refresh spinner. The work is posted to the
     * UI thread so the method can be called from any thread, and it is skipped when the fragment
     * has no activity.
     */
    public void updateAllUi() {
        LBLog.v(TAG, "updateAllUi");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateCoverUI();
                    updateLeftProfileUI();
                    updateRightProfileUI();
                    updateRibbonUI();
                    updateCalendarUI();
                    updateButtonCount();

                    if(swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }
            });
        }

    }

    /**
     * Sets up the crop screen for the image in tempImageUri. A cover crop sets the cover flags,
     * and a status crop passes on whose photo it is. The crop settings are the same whether the
     * image came from the camera or a gallery.
     */
    private void startCropImageActivity(boolean isUpdateCoverPic) {
        CropImageManager cropImageManager = new CropImageManager(
                getActivity());

        if (isUpdateCoverPic) {
            cropImageManager.setUpdateCoverPic(true);
            cropImageManager.setUpdateUserPublicCoverImage(false);
        } else {
            cropImageManager.setUpdatePartnerPhoto(isUpdatePartnerPhoto);
        }

        cropImageManager.setImageUri(tempImageUri);
        cropImageManager.setFromCamera(true);

        cropImageManager.setRequestCode(CROP_STATUS_PIC_REQUEST);
        cropImageManager.setUpdateUserPublicImage(false);

        cropImageManager.startCropImageActivity();

    }

    /**
     * Handles the feed response. It parses it into LBTimeLineData and copies users, group fields,
     * counts, messages and photo URLs into mApp. It then broadcasts ACTION_USER_LOADED, sets
     * isLoaded and redraws the header.
     */
    private class GetTimelineHandler extends LBAsyncHttpResponseHandler {

        public GetTimelineHandler(LBActivity act) {
            super(act);
        }

        @Override
        public void onSuccess(int statusCode, String response) {

            super.onSuccess(statusCode, response, TAG);

            LBTimeLineData timeLineData = null;

            try {

                ObjectMapper mapper = new ObjectMapper();
                mapper.registerModule(new JodaModule());
                mapper.configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);

                // A parse failure is logged, and the method returns before anything in mApp
                // changes.
                timeLineData = mapper.readValue(response, LBTimeLineData.class);

                LBLog.v(TAG, "GetTimelineHandler read user data SUCCESS");

            } catch (Exception e) {
                LBLog.e(TAG, "setGroup", e);
                return;
            }

            // Each section of this handler has its own try block, so a failure in one still lets
            // the later sections run. A parse failure returns above, so isLoaded and the
            // user-loaded flag stay unset.
            try {

                if (timeLineData != null) {

                    if (timeLineData.getUsers() != null) {

                        LBUser user;
                        LBUser partner;

                        // With two users, the first is taken as the user unless its name differs,
                        // ignoring case, from the name stored in mApp. For example, with "X"
                        // stored and users [Y, X], Y does not match, so the order is swapped. A
                        // null first name keeps the order.
                        if (LBUtil.hasPartner(timeLineData.getUsers().size())) {

                            user = timeLineData.getUsers().get(0);
                            partner = timeLineData.getUsers().get(1);

                            String userName = user.getName();

                            if (userName != null
                                    && !userName
                                    .equalsIgnoreCase(mApp.getName())) {

                                user = timeLineData.getUsers().get(1);
                                partner = timeLineData.getUsers().get(0);

                            }

                            mApp.setUserData(user);
                            mApp.setPartnerData(partner);

                        } else {

                            user = timeLineData.getUsers().get(0);
                            mApp.setUserData(user);

                        }

                    }

                    // These group fields and counts are what updateCalendarUI, updateButtonCount
                    // and updateCoverUI read once updateAllUi runs at the end.
                    mApp.setGroupId(timeLineData.getId());
                    mApp.setAnniversary(timeLineData.getAnniversary());
                    mApp.setSecretKey(timeLineData.getSecretKey());
                    mApp.setDeactivatedAt(timeLineData.getDeactivatedAt());
                    mApp.setDeactivatedBy(timeLineData.getDeactivatedBy());
                    mApp.setInitializedAt(timeLineData.getInitializedAt());

                    mApp.setPhotosCount(timeLineData.getPhotosCount());
                    mApp.setMemosCount(timeLineData.getMemosCount());
                    mApp.setDatesCount(timeLineData.getDatesCount());
                    mApp.setCountDownCount(timeLineData.getCountdownsCount());

                    mApp.setCoverPhotoUrl(timeLineData.getImageURL());

                }

                // A locale broadcast goes out when no language is stored or the stored one differs
                // from the current locale.
                if((mApp.getUserLanguage()==null) || !mApp.getUserLanguage().equals(mApp.getUserLanguageFromCurrentLocale())){
                    mApp.sendBroadcast(new Intent("us.calvofen.action.change.locale"));
                }

            } catch (Exception e) {
                LBLog.e(TAG, "setGroup", e);
            }

            try {

                List<LBMessage> messageList = timeLineData.getMessages();
                LBMessageAdapter messageAdapter;

                if (messageList != null) {

                    LBLog.v(TAG, "[MESSAGE LIST]");

                    for (LBMessage msg : messageList) {

                        LBLog.v(TAG, msg.getContent());

                        messageAdapter = mApp.getMessageAdapter();

                        // Messages are added to the adapter and the database only while the
                        // user-loaded flag is false. This method sets that flag at its end, so
                        // later loads skip this step.
                        if (messageAdapter != null && !mApp.isUserDataLoaded()) {
                            messageAdapter.add(msg);
                            LBDatabaseManager.create(msg);

                        }

                    }

                }

                String secretKey = mApp.getSecretKey();

                // The MQTT subscription starts only when the group has a secret key.
                if (secretKey != null) {
                    LBMessageManager.subscribeMqtt(mApp);
                }

            } catch (Exception e) {
                LBLog.e(TAG, "setMessage", e);
            }

            try {

                LBLog.v(TAG, "timeLineData.getUserPhotoUrl() ="
                        + timeLineData.getUserPhotoUrl());
                LBLog.v(TAG, "timeLineData.getPartnerPhotoUrl() ="
                        + timeLineData.getPartnerPhotoUrl());

                // Photo URLs are overwritten only by non-null values, so a response without them
                // keeps the cached ones.
                if (timeLineData.getUserPhotoUrl() != null) {
                    mApp.setUserStatusPhotoThumnailUrl(timeLineData.getUserPhotoUrl());
                }

                if (timeLineData.getPartnerPhotoUrl() != null) {
                    mApp.setPartnerStatusPhotoThumnailUrl(timeLineData.getPartnerPhotoUrl());
                }

            } catch (Exception e) {
                LBLog.e(TAG, "setStatusPhoto", e);
            }

            try {

                if (!mApp.isPartnerConnected()) {

                    mApp.hasInvitationByMe();

                }

            } catch (Exception e) {
                LBLog.e(TAG, "getInvitationByMe", e);
            }

            try {

                // Invitations for the user are fetched only when no partner is connected and none
                // are cached.
                if (!mApp.isPartnerConnected() && !mApp.hasInvitationsForMe()) {
                    getInvitationsForMe();

                }

            } catch (Exception e) {
                LBLog.e(TAG, "getInvitationsForMe", e);
            }

            // These last steps run whenever parsing succeeded. The try blocks above catch their
            // own failures, so an error in them does not stop these steps.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_USER_LOADED);
            mApp.sendBroadcast(broadcastIntent);
            mApp.setUserDataLoaded(true);

            isLoaded = true;
            updateAllUi();

        }

        /**
         * On failure isLoaded stays false, so the next onStart tries the feed again.
         */
        @Override
        public void onFailure(Throwable error, String msg) {
            super.onFailure(error, msg, TAG);
            LBLog.v(TAG, "error message=" + msg);
        }

        /**
         * onFinish stops the spinner after both success and failure, so a failed refresh does not
         * leave it spinning.
         */
        @Override
        public void onFinish() {
            super.onFinish();

            if(swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

    }

    /**
     * Only logs the clicked view's id.
     */
    public void onClickHandler(View view) {

        LBLog.v(TAG, "view =" + view.getId());

    }


    /**
     * Reached from the swipe gesture and from the refresh broadcast. The spinner stops in
     * GetTimelineHandler's onFinish or in updateAllUi.
     */
    @Override
    public void onRefresh() {

        getTimelineData();

    }
}
