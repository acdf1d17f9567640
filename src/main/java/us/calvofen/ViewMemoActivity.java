/*
 * Lists the memos of the current group, fetched from the server as a JSON array, with
 * pull-to-refresh, a reload broadcast and paging. A reload (getLatestItems) and a page request
 * (getPreviousItems) both run a GETRequest, which copies the paging flag and the reload counter
 * when it is built. Its response then either replaces the list with a fresh MemoAdapter or appends
 * to the current one. Page requests start from LOAD_MORE_MEMOS messages that reach mHandler
 * through mMessenger, which every new MemoAdapter is given. The order popup sets isDateModified
 * and reloads, and the adapter is cached on mApp so a later onCreate can show the last list at
 * once.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.adapter.MemoAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBMemo;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ViewMemoActivity extends LBActivity implements SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "ViewMemoActivity";

	/**
	 * The msg.what value mHandler acts on; arg1 of such a message carries the page index to
	 * request.
	 */
	public static final int LOAD_MORE_MEMOS = 1;
    /**
     * Placeholder shown while the adapter is empty; it is also handed to every GETRequest as the
     * view whose visibility it toggles.
     */
    private View emptyView;
	private Handler mHandler;
    private Messenger mMessenger;
    /**
     * Index of the last page request. It is reset to 0 on a reload and on a failed request, so
     * the same index can be asked for again.
     */
    private int mLastIndex;
    private MemoAdapter mAdapter;
    private ListView mListView;
    private BroadcastReceiver mRefreshMemoReceiver;
    /**
     * True while a page request is in flight. Each GETRequest keeps the value it had when made,
     * and its response extends the list (true) or replaces it (false), so a page answered after a
     * reload cannot replace the list.
     */
    private boolean isLoadingMoreItems;
    /** Counts reloads, so a page requested before the latest reload is not added to its list. */
    private int mLoadGeneration;
    /**
     * Loading footer at the end of the list, made visible while a page request runs and INVISIBLE
     * otherwise.
     */
    private View listFooterView;
    private LinearLayout mOrderDateLinearLayout;
    private PopupWindow orderPopupWindow;
    private View orderPopupWindowView;
    private TextView mOrderTextView;

    /**
     * While false ("Date created"), every request URL gets "&order_by=created_at" appended. While
     * true ("Date modified"), no order parameter is sent.
     */
    private boolean isDateModified = true;
    private SwipeRefreshLayout swipeRefreshLayout;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.view_memo_page);
        emptyView = findViewById(R.id.memos_empty_pic);
        // These three views belong to the empty placeholder; in archive mode all three are hidden
        // so no memo can be added from it.
        Button mAddNoteButton = (Button) emptyView.findViewById(R.id.add_note_button);
        TextView startTextView = (TextView)emptyView.findViewById(R.id.start_textView);
        ImageView blankArrowImageView = (ImageView)emptyView.findViewById(R.id.blank_arrow_imageView);
        mListView = (ListView)findViewById(R.id.listView);
        mOrderDateLinearLayout = (LinearLayout)findViewById(R.id.order_date_linearLayout);
        mOrderTextView = (TextView)findViewById(R.id.order_textView);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink, R.color.CalvofenUIBlue, R.color.CalvofenTextDarkGreen, R.color.CalvofenTextGreen);
        orderPopupWindowView = LayoutInflater.from(this).inflate(R.layout.order_memo_date_layout, null);
        orderPopupWindow = new PopupWindow(orderPopupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background drawable for setOutsideTouchable to dismiss it on a touch
        // outside; an empty ColorDrawable gives one with no visible fill.
        orderPopupWindow.setBackgroundDrawable(new ColorDrawable());
        orderPopupWindow.setOutsideTouchable(true);
        TextView createdTextView = (TextView)orderPopupWindowView.findViewById(R.id.created_textView);
        TextView modifiedTextView = (TextView)orderPopupWindowView.findViewById(R.id.modified_textView);
        ActionBar actionBar = getActionBar();
        // Archive mode only changes the action bar colour here; the list itself is loaded the same
        // way.
        if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
        }
        if(LBMainActivity.mViewArchiveGroup){
            mAddNoteButton.setVisibility(View.GONE);
            startTextView.setVisibility(View.GONE);
            blankArrowImageView.setVisibility(View.GONE);
        }else{
            // Add Note Button
            mAddNoteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(ViewMemoActivity.this, AddMemoActivity.class);
                    startActivityForResult(intent, ActivityHandler.ADD_MEMO);
                }
            });
        }
        // Any broadcast with this action reloads the list; the receiver registered here is
        // unregistered in onDestroy, so the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("us.calvofen.action.refresh.view.memo");
        mRefreshMemoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        registerReceiver(mRefreshMemoReceiver, intentFilter);
        // The adapter cached on mApp from an earlier load is shown at once, with the placeholder
        // set by its count; if none is cached the placeholder's layout visibility is kept until
        // the first response.
        mAdapter = mApp.getMemoAdapter();
        if (mAdapter != null) {
            if (mAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
		// Created with no Looper argument, so it runs messages on the thread calling onCreate, the
		// main thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_MORE_MEMOS:
					// Repeated messages for the same index, or any message while a page is in
					// flight, are ignored: with mLastIndex 20, a second message with arg1 20 does
					// nothing, while arg1 40 requests index 40.
					if ((mLastIndex != msg.arg1) && (!isLoadingMoreItems)) {
						mLastIndex = msg.arg1;
						getPreviousItems();
					}
					break;

				default:
					break;
				}
			}
		};
        mMessenger = new Messenger(mHandler);
        // listSetup must run before setAdapter, because the footer has to be added first; adding
        // it also makes the ListView wrap the adapter in the HeaderViewListAdapter that
        // ViewMemoPage casts to.
        listSetup();
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
        updateUI();
        // A full reload runs even when a cached list is already shown, so the cached one is
        // replaced once the response arrives.
        getLatestItems();
        mOrderDateLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderPopupWindow.isShowing()){
                    orderPopupWindow.dismiss();
                }else{
                    orderPopupWindow.showAsDropDown(mOrderTextView);
                }
            }
        });
        createdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderPopupWindow.dismiss();
                // Each choice sets the flag before onRefresh, so the new request builds its URL
                // with the chosen order.
                mOrderTextView.setText(getString(R.string.notes_order_date_created));
                isDateModified = false;
                onRefresh();
            }
        });
        modifiedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderPopupWindow.dismiss();
                mOrderTextView.setText(getString(R.string.notes_order_date_modified));
                isDateModified = true;
                onRefresh();
            }
        });
	}

    @Override
    public boolean isBackable() {
        return true;
    }

    private void updateUI(){
		setTitle(getResources().getString(R.string.Notes));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_button_action, menu);

        // For a deactivated account the add item is hidden from the action bar.
        if(LBUtil.isAccountDeactivated(this)){
            MenuItem item = menu.findItem(R.id.action_new);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
            case R.id.action_new:
                Intent intent = new Intent(this, AddMemoActivity.class);
                startActivityForResult(intent, ActivityHandler.ADD_MEMO);
                return true;
            default:
                return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Get Previous Memos by using index
	 */
	protected void getPreviousItems() {
		// Must be set before the GETRequest is constructed, because the request copies it into
		// isNextPage; set afterwards, the page would replace the list instead of extending it.
		isLoadingMoreItems = true;
		listFooterView.setVisibility(View.VISIBLE);
        GETRequest get = new GETRequest(this, emptyView, null);
        // Asks for the page at mLastIndex, the index most recently taken from a LOAD_MORE_MEMOS
        // message.
        get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LBUtil.getURL(this,LBUrl.GET_MEMO.setIndexAndGroupId(mApp.getAuthToken(),mLastIndex,mApp.getGroupId())));
	}

    protected void getLatestItems(){
        // Posted so the spinner is started once the layout can take it, also when this is called
        // from onCreate.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // A reload replaces the list even while a page is still loading.
        isLoadingMoreItems = false;
        mLastIndex = 0;
        // The counter is bumped before the request is built, so this request and any later page
        // carry the new value while older pages keep the old one.
        mLoadGeneration++;
        GETRequest get = new GETRequest(this, emptyView, null);
        get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LBUtil.getURL(this,LBUrl.GET_MEMO.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // The list itself is not changed here; only the empty view is hidden and the list
            // scrolled to the top.
            case ActivityHandler.ADD_MEMO:
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        LBMemo memo = (LBMemo) bundle.getParcelable("memo");
                        if (mAdapter != null) {
                            emptyView.setVisibility(View.GONE);
                            // Posted so the selection is applied after any pending layout of the
                            // list.
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setSelection(0);
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    }

	/*
	 * Initially setup the View for the ListView
	 */
	private void listSetup() {
		// Inflated with no parent, then attached as the list footer.
		listFooterView = LayoutInflater.from(this).inflate(R.layout.loading_footer, null, false);
        mListView.addFooterView(listFooterView);
        mListView.setOnItemClickListener(new ViewMemoPage());
	}

    @Override
    public void onRefresh() {
        getLatestItems();
    }

    /**
     * Opens AddMemoActivity for the tapped memo together with its user id, as a plain start with
     * no result.
     */
    private class ViewMemoPage implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long id) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter)myAdapter.getAdapter();
            // Tapping the footer gives a null item, because addFooterView stores null data for the
            // footer, so the click is ignored.
            LBMemo item = (LBMemo) adapter.getItem(position);
            if (item == null) {
                return;
            }
            Intent intent = new Intent(ViewMemoActivity.this, AddMemoActivity.class);
            intent.putExtra("memo", item);
            intent.putExtra("user_id", item.getUserId());
            ViewMemoActivity.this.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mRefreshMemoReceiver);
        super.onDestroy();
    }

    private class GETRequest extends NetworkRequestFactory {
        private View view;
        /**
         * Both fields are copied from the activity when the request object is built, not when its
         * response comes back.
         */
        private final boolean isNextPage = isLoadingMoreItems;
        private final int generation = mLoadGeneration;
        public GETRequest(Context context, View view, LBProgressDialog progressDialog) {
            super(context, progressDialog, true);
            this.view = view;
        }

        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException{
            // The flag is read when the request is sent, so an order change affects every request
            // made after it.
            if(!isDateModified){
                url += "&order_by=created_at";
            }
            return getHttpGet(url);
        }

        @Override
        public void parseResponseFromServer(String json) {
            if(json != null){
                Vector<LBMemo> memoArray = new Vector<>();
                try {
                    // Each array element becomes one LBMemo; updateAdapter runs only after the
                    // whole array parsed, so one bad element drops the whole response.
                    JSONArray jArray = new JSONArray(json);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jobj = jArray.getJSONObject(i);
                        LBMemo memo = LBMemo.JSONInstantiate(jobj);
                        memoArray.add(memo);
                    }
                    updateAdapter(memoArray);
                } catch (JSONException exc) {
                    // On a parse error the list is left as it was, while the spinner, footer and
                    // paging state are reset so the same index can be requested again.
                    Log.e(TAG, "JSONArray Parsing Error");
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingMoreItems = false;
                    listFooterView.setVisibility(View.INVISIBLE);
                    mLastIndex = 0;
                }
            }
        }

        @Override
        public void additionalExceptionHandling(int statusCode) {
            // Server failures reset the same state as a parse error and reattach the cached
            // adapter so the previous list stays visible.
            if(swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (mAdapter != null) {
                mListView.setAdapter(mAdapter);
            }
            isLoadingMoreItems = false;
            listFooterView.setVisibility(View.INVISIBLE);
            mLastIndex = 0;
        }

        private void updateAdapter(Vector<LBMemo> memoArray){
            // Not paging: a fresh adapter replaces the list and is stored in the app for the next
            // onCreate. Paging: each item is inserted into the existing adapter, unless a reload
            // started after this page was requested.
            if (!isNextPage) {
                mAdapter = new MemoAdapter(context, R.layout.memo_list, R.id.memo, memoArray, mMessenger,mApp);
                mApp.setMemoAdapter(mAdapter);
                mListView.setAdapter(mAdapter);
            } else if (mAdapter != null) {
                // Worked case: a page asked for at counter 2 comes back after a pull-to-refresh
                // has raised the counter to 3, so 2 differs from 3 and its items are dropped.
                if (generation == mLoadGeneration) {
                    for (LBMemo newItem : memoArray) {
                        mAdapter.insertItem(newItem);
                    }
                }
                // Cleared whether the page was used or dropped, so the next LOAD_MORE_MEMOS
                // message can start a request.
                isLoadingMoreItems = false;
                listFooterView.setVisibility(View.INVISIBLE);
            }
            // With no memos the order bar is hidden and the placeholder shown; with any memos the
            // reverse.
            if (mAdapter.isEmpty()) {
                mOrderDateLinearLayout.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            } else {
                mOrderDateLinearLayout.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }
            if(swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
