/*
 * Shows a paged list of activity notifications, with the partner's photo and name above it and a
 * control to mark every notification read. Opening the view and each swipe refresh fetch the
 * newest page, and this replaces the whole list with a new adapter. A LOAD_MORE_ACTIVITIES message
 * reaching mHandler through mMessenger, which every new adapter receives, fetches an older page
 * and appends it. NotificationRequest is the single network task: its mode picks a GET or a PUT
 * and decides how a parsed response is merged. It shares the fragment's mAdapter, mLastIndex,
 * isLoadingItems and isLoadingMoreItems, which gate and reset the loads.
 */
package us.calvofen.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.adapter.LBNotificationAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBNotification;
import us.calvofen.network.ActivitiesAsReadPUTRequest;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBHelper;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * Implements OnRefreshListener, so the swipe gesture on swipeRefreshLayout calls onRefresh, which
 * reloads the newest page.
 */
public class NotificationFragment extends LBFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "NotificationFragment";
    /**
     * Bound to the hosting activity and used only to load the partner's thumbnail into
     * partnerProfileImageView.
     */
    AQuery aq;
    /**
     * Replaced by every full load, and the same instance is also stored through
     * mApp.setNotificationAdapter.
     */
    public LBNotificationAdapter mAdapter;
    /**
     * Value of Message.what that mHandler acts on; arg1 carries the index of the older page to
     * request.
     */
    public static final int LOAD_MORE_ACTIVITIES = 100;
    /**
     * Last index passed to the older-page request; it is reset to 0 by every full load and by any
     * HTTP error.
     */
    private int mLastIndex;
    private ListView listView;
    private View listFooterView;
    /**
     * True from getLatestItems until the response is handled, so a delayed refresh spinner is only
     * shown while a load is still running.
     */
    private boolean isLoadingItems;
    /**
     * True while an older page is loading; mHandler drops load-more messages until it is cleared.
     */
    private boolean isLoadingMoreItems;
    /**
     * Static, so the list is built once and shared by every instance of this fragment.
     */
    private static List<String> supportedItemTypes;
    private RelativeLayout rootLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Wraps mHandler so messages can be passed into each adapter the fragment creates.
     */
    private Messenger mMessenger;
    private Handler mHandler;


    private CircleImageView partnerProfileImageView;
    private TextView partnerNameTextView;
    private TextView markAllAsReadTextView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_fragment, container,
                false);

        aq = new AQuery(getActivity());

        partnerProfileImageView = (CircleImageView) view.findViewById(R.id.partner_profile_imageView);
        partnerNameTextView = (TextView) view.findViewById(R.id.partner_name_textView);
        markAllAsReadTextView = (TextView) view.findViewById(R.id.mark_all_as_read_textView);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink,
                R.color.CalvofenUIBlue,
                R.color.CalvofenTextDarkGreen,
                R.color.CalvofenUIGreen);

        rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        listView = (ListView) view.findViewById(R.id.listView);


        markAllAsReadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is handed to the request below; no dialog is used for the single-item
                // request in setupList.
                LBProgressDialog pd = LBProgressDialog.show(NotificationFragment.this.getActivity(), "", NotificationFragment.this.getResources().getString(R.string.item_loading));

                ActivitiesAsReadPUTRequest req = new ActivitiesAsReadPUTRequest(NotificationFragment.this.getActivity(), pd, true, new ActivitiesAsReadPUTRequest.ActivitiesAsReadPUTRequestCallback() {
                    @Override
                    public void onComplete() {
                        // Runs only after the server confirms: every row is marked read and the
                        // control is greyed and disabled, matching what checkMarkAsRead shows when
                        // nothing is unpushed.
                        NotificationFragment.this.mAdapter.setAllAsRead();
                        NotificationFragment.this.markAllAsReadTextView.setTextColor(NotificationFragment.this.getResources().getColor(R.color.DashBoardSettingsTextColor));
                        NotificationFragment.this.markAllAsReadTextView.setEnabled(false);
                    }

                    // Nothing changes on failure, so the control stays enabled and the user can
                    // tap it again.
                    @Override
                    public void onFailed() {

                    }
                });

                req.execute(new String[]{LBUtil.getURL(NotificationFragment.this.getActivity(), LBUrl.MARK_ALL_ACTIVITIES_AS_READ.setAuthToken(NotificationFragment.this.mApp.getAuthToken()))});
            }
        });

        // Created in onCreateView on the main thread, so it uses that thread's Looper and can
        // safely touch the views and loading flags.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case LOAD_MORE_ACTIVITIES:
                        // A repeated index is ignored. For example, if mLastIndex is 20, a second
                        // message with arg1 20 does nothing, while arg1 40 sets mLastIndex to 40
                        // and loads that page.
                        if (mLastIndex != msg.arg1 && !isLoadingMoreItems) {
                            mLastIndex = msg.arg1;
                            getPreviousItems();
                        }
                        break;
                }
            }
        };

        mMessenger = new Messenger(mHandler);
        // setupList adds the footer before getLatestItems later sets the adapter; on older Android
        // versions addFooterView must come before setAdapter.
        setupList();
        getLatestItems();
        // Archive mode adds a blocking overlay on top of the list once it has been built.
        if (LBMainActivity.mViewArchiveGroup)
            showArchiveMode();
        return view;
    }

    private void setupList() {

        // Without a thumbnail URL, a placeholder picked by the partner's gender is shown instead.
        String url = mApp.getPartnerStatusPhotoThumnailUrl();

        if (url != null) {
            aq.id(partnerProfileImageView).image(url);
        }
        else{
            if(mApp.isPartnerMale())
                partnerProfileImageView.setImageResource(R.drawable.dashboard_boy);
            else
                partnerProfileImageView.setImageResource(R.drawable.dashboard_girl);
        }

        partnerNameTextView.setText(mApp.getPartnerName());


        listFooterView = LayoutInflater.from(getActivity()).inflate(
                R.layout.loading_footer, null, false);
        // Adding a footer makes the ListView wrap the adapter in a HeaderViewListAdapter, which is
        // why onItemClick casts to that type.
        listView.addFooterView(listFooterView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView,
                                    final int position, long id) {

                // myAdapter is a HeaderViewListAdapter in this case
                HeaderViewListAdapter adapter = (HeaderViewListAdapter) myAdapter.getAdapter();
                // A tap on the loading footer returns null, because addFooterView(View) stores no
                // data for it, so the click is ignored.
                LBNotification item = (LBNotification) adapter.getItem(position);
                if (item == null)
                    return;

                // The single-item variant shows no progress dialog.
                ActivitiesAsReadPUTRequest req = new ActivitiesAsReadPUTRequest(NotificationFragment.this.getActivity(), null, false, new ActivitiesAsReadPUTRequest.ActivitiesAsReadPUTRequestCallback() {
                    @Override
                    public void onComplete() {
                        // The row at the tapped position is marked read only when the server
                        // confirms.
                        NotificationFragment.this.mAdapter.setAsRead(position);
                    }

                    @Override
                    public void onFailed() {

                    }
                });

                req.execute(new String[]{LBUtil.getURL(NotificationFragment.this.getActivity(), LBUrl.MARK_ACTIVITIES_AS_READ.setIdAndAuthToken(Integer.toString(item.getId()), NotificationFragment.this.mApp.getAuthToken()))});

                // Navigation starts at once and does not wait for the mark-as-read request.
                LBHelper.navigateToPageActivity(NotificationFragment.this.getActivity(), item);
            }
        });
    }

    /**
     * Sets the flag and shows the footer before the request starts, so further load-more messages
     * are rejected until clearLoadingState, updateAdapter or additionalExceptionHandling clears
     * it.
     */
    protected void getPreviousItems() {

        isLoadingMoreItems = true;
        listFooterView.setVisibility(View.VISIBLE);

        NotificationRequest req = new NotificationRequest(getActivity(), NotificationRequest.GET_PREV_NOTIFICATIONS);
        // The thread-pool executor lets this page load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        req.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[]{LBUtil.getURL(getActivity(), LBUrl.GET_ACTIVITIES.setIndexAndGroupId(mApp.getAuthToken(), mLastIndex, mApp.getGroupId()))});

    }

    protected void getLatestItems() {

        isLoadingItems = true;

        if (swipeRefreshLayout != null) {
            // The spinner is started in a post so it is set after layout; the isLoadingItems check
            // skips it if the load has already finished.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(isLoadingItems)
                        swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        NotificationRequest req = new NotificationRequest(getActivity(), NotificationRequest.GET_LATEST_UPDATE);

        req.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[]{LBUtil.getURL(getActivity(), LBUrl.GET_ACTIVITIES.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId()))});

    }

    @Override
    public void onRefresh() {
        getLatestItems();
    }

    /**
     * Counts the items whose pushed flag is false; an empty list gives 0.
     */
    private int parseNewActivity(List<LBNotification> items) {
        //Get number of new activities
        int countUnpushedActivities = 0;

        for (LBNotification activity : items) {
            if (!activity.isPushed())
                countUnpushedActivities++;
        }

        return countUnpushedActivities;
    }

    /**
     * Lowers the stored unread number by the given count, then reports the count with a
     * SEND_UPDATE request. For example, 5 stored and 2 unpushed leaves 3 and sends 2.
     */
    private void updateServerOnUnpushedActivity(int countUnpushedActivities) {

        int unreadActivitiesNumber = mApp.getUnreadActivitiesNumber();
        int finalUnreadActivitiesNumber = unreadActivitiesNumber - countUnpushedActivities;

        mApp.setUnreadActivitiesNumber(finalUnreadActivitiesNumber);

        NotificationRequest req = new NotificationRequest(getActivity(), NotificationRequest.SEND_UPDATE);

        req.execute(new String[]{
                LBUtil.getURL(getActivity(), LBUrl.UPDATE_ACTIVITIES_COUNT.setId(String.valueOf(countUnpushedActivities)))
        });
    }


    /**
     * Modes: GET_LATEST_UPDATE loads the latest items, GET_PREV_NOTIFICATIONS loads an older page,
     * and SEND_UPDATE sends the unpushed count.
     */
    private class NotificationRequest extends NetworkRequestFactory {

        /**
         * Handled like GET_LATEST_UPDATE when the response is parsed.
         */
        public static final int STARTING_LOAD = 0;
        public static final int GET_LATEST_UPDATE = 1;
        public static final int GET_PREV_NOTIFICATIONS = 2;
        public static final int SEND_UPDATE = 3;

        private int mode;
        /**
         * Captures the adapter that was current when the request was built, so updateAdapter can
         * drop an older page if a refresh replaced the adapter in the meantime.
         */
        private final LBNotificationAdapter targetAdapter = mAdapter;

        public NotificationRequest(Context mContex, int requestType) {
            super(mContex, null, true);
            mode = requestType;
        }

        @Override
        public HttpUriRequest sendDataToServer(String url)
                throws JSONException, UnsupportedEncodingException {

            HttpUriRequest request;

            switch (mode) {
                case SEND_UPDATE:
                    // Only SEND_UPDATE is a PUT, carrying the auth token as a multipart field;
                    // every other mode is a plain GET on the URL.
                    request = getHttpPut(url);

                    MultipartEntity entity = new MultipartEntity(
                            HttpMultipartMode.STRICT);

                    StringBody authToken = new StringBody(mApp.getAuthToken());

                    entity.addPart("auth_token", authToken);

                    ((HttpPut) request).setEntity(entity);

                    break;
                default:
                    request = getHttpGet(url);
            }

            return request;
        }

        @Override
        public void parseResponseFromServer(String responseString) {

            try {
                switch (mode) {
                    case GET_LATEST_UPDATE:
                    case STARTING_LOAD:
                    case GET_PREV_NOTIFICATIONS:
                        // A null response parses nothing, but the loading state is still cleared
                        // below.
                        if (responseString != null) {

                            JSONArray responseArray = new JSONArray(
                                    responseString);
                            List<LBNotification> items = new ArrayList<LBNotification>();

                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject obj = responseArray.getJSONObject(i);
                                // Entries with no item_type, or with a type outside
                                // getSupportedItemTypes, are skipped. For example, an array of
                                // Photo, Video and Memo yields 2 items.
                                if (!obj.isNull("item_type")) {

                                    String itemType = obj.getString("item_type");
                                    if (NotificationFragment.this.isSupportedItemType(itemType)) {
                                        LBNotification item = new LBNotification(
                                                obj);
                                        items.add(item);
                                    }
                                }
                            }

                            updateAdapter(items);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LBLog.e(TAG, "NotificationRequest parseResponseFromServer", e);
            }
            clearLoadingState();

        }

        /**
         * Clears only the flag that belongs to this mode: the older-page mode hides the footer,
         * full loads stop the spinner, and SEND_UPDATE touches nothing.
         */
        private void clearLoadingState() {
            if (mode == GET_PREV_NOTIFICATIONS) {
                isLoadingMoreItems = false;
                listFooterView.setVisibility(View.INVISIBLE);
            } else if (mode != SEND_UPDATE) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
                isLoadingItems = false;
            }
        }

        @Override
        public void additionalExceptionHandling(int httpCode) {

            // After an HTTP error, every loading indicator and flag is reset, whatever the mode.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            if (mAdapter != null) {
                // Reattaches the current adapter, if there is one, so the list still shows the
                // last good data.
                listView.setAdapter(mAdapter);
            }

            isLoadingMoreItems = false;
            listFooterView.setVisibility(View.INVISIBLE);
            // A reset index means the next load-more message is accepted whatever its arg1.
            mLastIndex = 0;
            isLoadingItems = false;

        }

        private void updateAdapter(List<LBNotification> items) {

            // The request mode decides the merge: an older page is appended to the adapter it was
            // requested for; otherwise the response replaces the whole list with a new adapter.
            if (mode != GET_PREV_NOTIFICATIONS) {
                // Each new adapter gets mMessenger so it can send load-more messages back to
                // mHandler.
                mAdapter = new LBNotificationAdapter(getActivity(), 0, 0, items, mMessenger);
                mApp.setNotificationAdapter(mAdapter);
                listView.setAdapter(mAdapter);
                mLastIndex = 0;
            } else if (mAdapter != null && mAdapter == targetAdapter) {
                for (LBNotification item : items) {
                    mAdapter.insertItem(item);
                }
                // Cleared once the page is appended, which lets the handler accept the next
                // load-more message.
                isLoadingMoreItems = false;
                listFooterView.setVisibility(View.INVISIBLE);
            }

            // The state of the mark-all control is recomputed from the whole list after every
            // merge.
            if(mAdapter != null)
                checkMarkAsRead(mAdapter.getItems());

            if (swipeRefreshLayout != null
                    && swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
            isLoadingItems = false;
        }
    }

    private List<String> getSupportedItemTypes() {
        // Built lazily on first use and then kept in the static field.
        if (supportedItemTypes == null) {
            supportedItemTypes = new ArrayList<>();
            supportedItemTypes.add("Coupon");
            supportedItemTypes.add("Moment");
            supportedItemTypes.add("Event");
            supportedItemTypes.add("Memo");
            supportedItemTypes.add("Photo");
            supportedItemTypes.add("List");
            supportedItemTypes.add("ListItem");
            supportedItemTypes.add("StatusPhoto");
            supportedItemTypes.add("User");
            supportedItemTypes.add("Photo_Comment");
            supportedItemTypes.add("Memo_Comment");
            supportedItemTypes.add("Event_Comment");
            supportedItemTypes.add("Coupon_Comment");
        }
        return supportedItemTypes;
    }

    private boolean isSupportedItemType(String itemTypeString) {
        // The match is exact and case-sensitive, so "photo" is rejected while "Photo" is accepted.
        return getSupportedItemTypes().contains(itemTypeString);
    }


    private void showArchiveMode() {

        View archiveLayout = LayoutInflater.from(mContext).inflate(R.layout.fragment_activities_view_archive, null);
        // Setting even a null click listener makes the view clickable, so the overlay takes the
        // touches meant for the list beneath it.
        archiveLayout.setOnClickListener(null);
        rootLayout.addView(archiveLayout);
    }




    private void checkMarkAsRead(List<LBNotification> notifications) {

        // Starts greyed and disabled, and turns green and enabled as soon as one notification is
        // not pushed; an empty list leaves it disabled.
        markAllAsReadTextView.setTextColor(getResources().getColor(R.color.DashBoardSettingsTextColor));
        markAllAsReadTextView.setEnabled(false);
        for (LBNotification activity : notifications) {
            if (!activity.isPushed()){
                markAllAsReadTextView.setTextColor(getResources().getColor(R.color.CalvofenTextDarkGreen));
                markAllAsReadTextView.setEnabled(true);
                break;
            }
        }
    }

}
