/*
 * Shows a page of shortcut rows that open other screens, plus a horizontal strip of recommended
 * apps loaded over the network. onCreateView looks up the rows and gives them all one shared click
 * listener, which switches on the view id to pick a start method. Each onStart runs a
 * RecommendedAPPGETRequest on the thread-pool executor. Its callback builds the adapter on the
 * first success and shows the heading and strip; on failure it hides them only if nothing loaded
 * before. The adapter field carries that state from one request to the next.
 */
package us.calvofen.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import us.calvofen.R;
import us.calvofen.SendFeedbackActivity;
import us.calvofen.ViewAlbumActivity;
import us.calvofen.ViewCountDownActivity;
import us.calvofen.ViewDateActivity;
import us.calvofen.ViewListActivity;
import us.calvofen.ViewMemoActivity;
import us.calvofen.WebViewActivity;
import us.calvofen.adapter.LBRecommendAPPAdapter;
import us.calvofen.model.LBRecommendAPP;
import us.calvofen.network.RecommendedAPPGETRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class MorePagesFragment extends LBFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "MorePagesFragment";
    /**
     * Sent as the "url" extra to the web view screen, together with the localized FAQ title.
     */
    public static final String FAQS_URL = "http://help.example/faq";

    private LinearLayout faqsLinearLayout, feedbackLinearLayout, reconnectLinearLayout, photosLinearLayout,
            datesLinearLayout, notesLinearLayout, countdownsLinearLayout;

    private RecyclerView mRecommendAPPRecyclerView;

    private TextView recommendedTextView;
    private LinearLayout mBottomView, listLinearLayout;

    /**
     * Null until the first successful load. While it is set, later successes do not rebuild the
     * strip, and failures leave the strip showing.
     */
    private RecyclerView.Adapter mLBRecommendAPPAdapter;

    private RecyclerView.LayoutManager mLayoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(us.calvofen.R.layout.more_pages_fragment, container, false);

        faqsLinearLayout = (LinearLayout) view.findViewById(R.id.faqs_linearLayout);
        feedbackLinearLayout = (LinearLayout) view.findViewById(R.id.feedback_linearLayout);
        reconnectLinearLayout = (LinearLayout) view.findViewById(R.id.reconnect_linearLayout);
        photosLinearLayout = (LinearLayout) view.findViewById(R.id.photos_linearLayout);
        datesLinearLayout = (LinearLayout) view.findViewById(R.id.dates_linearLayout);
        notesLinearLayout = (LinearLayout) view.findViewById(R.id.notes_linearLayout);
        countdownsLinearLayout = (LinearLayout) view.findViewById(R.id.countdowns_linearLayout);
        listLinearLayout = (LinearLayout) view.findViewById(R.id.list_linearLayout);

        mBottomView = (LinearLayout) view.findViewById(R.id.bottomView);

        recommendedTextView = (TextView) view.findViewById(R.id.recommended_textView);
        mRecommendAPPRecyclerView = (RecyclerView) view.findViewById(R.id.recommend_app_recycler_view);
        // Tells RecyclerView that the strip's own size does not depend on the adapter's contents,
        // so changes to the items do not force a relayout of the strip.
        mRecommendAPPRecyclerView.setHasFixedSize(true);
        // Horizontal and not reversed: the recommended apps sit side by side in one scrolling row.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecommendAPPRecyclerView.setLayoutManager(mLayoutManager);

        // Every row shares mOnClickListener, which tells the rows apart by view id.
        faqsLinearLayout.setOnClickListener(mOnClickListener);
        feedbackLinearLayout.setOnClickListener(mOnClickListener);
        reconnectLinearLayout.setOnClickListener(mOnClickListener);
        photosLinearLayout.setOnClickListener(mOnClickListener);
        datesLinearLayout.setOnClickListener(mOnClickListener);
        notesLinearLayout.setOnClickListener(mOnClickListener);
        countdownsLinearLayout.setOnClickListener(mOnClickListener);
        listLinearLayout.setOnClickListener(mOnClickListener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so each return to the page sends the request
        // again; onComplete decides whether a later result is used.
        executeRecommendAPPGETRequest();
    }


    /**
     * Because this is a field initializer, the listener already exists when onCreateView assigns
     * it to the rows.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // R.id values can be case labels only because they are compile-time constants in an
            // app module; in a library module they are not constants.
            switch (view.getId()) {

                case R.id.faqs_linearLayout:
                    startFAQsActivity();
                    break;
                case R.id.feedback_linearLayout:
                    startSendFeedbackActivity();
                    break;
                case R.id.photos_linearLayout:
                    startPhotosActivity();
                    break;
                case R.id.dates_linearLayout:
                    startDatesActivity();
                    break;
                case R.id.notes_linearLayout:
                    startMemosActivity();
                    break;
                case R.id.countdowns_linearLayout:
                    startCountdonwsActivity();
                    break;
                case R.id.list_linearLayout:
                    startListsActivity();
                    break;
                default:
                    break;
            }
        }
    };

    private void startPhotosActivity() {
        FlurryLog.logEventWithOriginParam("View Photos", "more");
        Intent i = new Intent(getActivity(), ViewAlbumActivity.class);
        startActivity(i);
    }

    private void startMemosActivity() {
        FlurryLog.logEventWithOriginParam("View Memos", "more");
        Intent i = new Intent(getActivity(), ViewMemoActivity.class);
        startActivity(i);
    }

    private void startDatesActivity() {
        FlurryLog.logEventWithOriginParam("View Dates", "more");
        Intent i = new Intent(getActivity(), ViewDateActivity.class);
        startActivity(i);
    }

    private void startListsActivity() {
        Intent i = new Intent(getActivity(), ViewListActivity.class);
        startActivity(i);
    }

    private void startCountdonwsActivity() {
        FlurryLog.logEventWithOriginParam("View Countdowns", "more");
        Intent i = new Intent(getActivity(), ViewCountDownActivity.class);
        startActivity(i);
    }

    /**
     * Opens the generic web view screen and passes the FAQ address and the localized title as the
     * "url" and "title" extras.
     */
    private void startFAQsActivity() {
        Intent i = new Intent();
        i.setClass(getActivity(), WebViewActivity.class);
        i.putExtra("url", FAQS_URL);
        i.putExtra("title", getString(us.calvofen.R.string.pref_faq));
        startActivity(i);
    }

    private void startSendFeedbackActivity() {
        Intent i = new Intent();
        i.setClass(getActivity(), SendFeedbackActivity.class);
        startActivity(i);
    }

    private void executeRecommendAPPGETRequest() {
        RecommendedAPPGETRequest recommendedAPPGETRequest = new RecommendedAPPGETRequest(getActivity(), null, new RecommendedAPPGETRequest.RecommendedAPPGETRequestCallback() {
            @Override
            public void onComplete(ArrayList<LBRecommendAPP> resultRecommendAPPs) {
                // Only the first success creates and attaches the adapter. While the field is set,
                // later result lists are ignored and the strip keeps the first list it received.
                if (mLBRecommendAPPAdapter == null) {
                    mLBRecommendAPPAdapter = new LBRecommendAPPAdapter(getActivity(), resultRecommendAPPs);
                    mRecommendAPPRecyclerView.setAdapter(mLBRecommendAPPAdapter);
                }
                // The heading and strip are shown on every success, even when the returned list is
                // empty.
                recommendedTextView.setVisibility(View.VISIBLE);
                mRecommendAPPRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed() {
                // Apps already shown stay visible. Otherwise the heading keeps its space
                // (INVISIBLE) while the strip collapses (GONE).
                if (mLBRecommendAPPAdapter != null) {
                    return;
                }
                recommendedTextView.setVisibility(View.INVISIBLE);
                mRecommendAPPRecyclerView.setVisibility(View.GONE);
                // getResources needs the fragment to be attached to an activity, so only the
                // background change is guarded; the visibility changes above run either way.
                if(isAdded()){
                    mBottomView.setBackgroundColor(getResources().getColor(R.color.CalvofenBackgroundGray));
                }
            }
        });
        // THREAD_POOL_EXECUTOR runs this request in parallel with other AsyncTasks instead of
        // queuing it on the default serial executor. The endpoint address is built by LBUtil from
        // GET_RECOMMENDED_APP.
        recommendedAPPGETRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LBUtil.getURL(getActivity(), LBUrl.GET_RECOMMENDED_APP));
    }
}
