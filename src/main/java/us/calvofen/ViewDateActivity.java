/*
 * Shows the current group's dates in a pull-to-refresh list. The first page loads on create, on a
 * swipe, on a refresh broadcast and after a date is added; further pages load when the adapter
 * posts LOAD_MORE_DATES through mMessenger. Each load is a GETRequest on the thread pool whose
 * parsed answer reaches updateAdapter, which either replaces the adapter and caches it in the
 * application or appends to the adapter. mLastIndex, isLoadingMoreItems and mReloadCount are
 * shared by the handler, both loaders and the requests. Each request copies the flags when it is
 * built, so its answer is applied under the state it was made in.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.adapter.DateAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBDate;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ViewDateActivity extends LBActivity implements SwipeRefreshLayout.OnRefreshListener{
	private static final String TAG = "ViewDateActivity";

	/* used to load more items when scrolled to the bottom */
	public static final int LOAD_MORE_DATES = 1;
	/**
	 * Index of the last page requested. A repeated LOAD_MORE_DATES with the same index is ignored,
	 * and it is reset to 0 on a reload and after a failed request.
	 */
	private int mLastIndex;
	/**
	 * Set while a next page is loading. Each GETRequest keeps the value it had when made, and
	 * updateAdapter appends its answer (true) or replaces the adapter with it (false), so a page
	 * answered after a reload cannot replace the list.
	 */
	private boolean isLoadingMoreItems;
	/* counts reloads; a page requested before the latest reload is dropped */
	private int mReloadCount;
	/**
	 * Loading footer, created in listSetup. It is shown while a next page loads and made INVISIBLE
	 * when that page arrives or a request fails.
	 */
	private View listFooterView;

	/**
	 * Empty-state picture. Each GETRequest gets it as the view it shows when the adapter is empty
	 * and hides otherwise.
	 */
	private View emptyView;

	private Handler mHandler;
	/**
	 * Wraps mHandler and is handed to each DateAdapter, so the adapter can post LOAD_MORE_DATES
	 * with the page index in arg1.
	 */
	private Messenger mMessenger;
	private ListView listView;
	private DateAdapter mAdapter;

	private SwipeRefreshLayout swipeRefreshLayout;
	private BroadcastReceiver mRefreshDateReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_date_page);

		emptyView = findViewById(R.id.dates_empty_pic);
		Button mAddDateButton = (Button) emptyView.findViewById(R.id.add_date_button);
		TextView startTextView = (TextView) emptyView.findViewById(R.id.start_textView);
		ImageView blankArrowImageView = (ImageView) emptyView.findViewById(R.id.blank_arrow_imageView);

		ActionBar actionBar = getActionBar();
		// In archive mode the action bar gets the archive colour, and the empty view's add button,
		// text and arrow are hidden.
		if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
		}

		if (LBMainActivity.mViewArchiveGroup) {
			mAddDateButton.setVisibility(View.GONE);
			startTextView.setVisibility(View.GONE);
			blankArrowImageView.setVisibility(View.GONE);
		} else {
			// The add button opens AddDateActivity with the ADD_DATE request code, and
			// onActivityResult handles its answer.
			mAddDateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ViewDateActivity.this, AddDateActivity.class);
					startActivityForResult(intent, ActivityHandler.ADD_DATE);
				}
			});
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("us.calvofen.action.refresh.view.date");
		// Any broadcast with this action reloads the first page. The receiver is unregistered in
		// onDestroy.
		mRefreshDateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onRefresh();
			}
		};
		registerReceiver(mRefreshDateReceiver, intentFilter);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink, R.color.CalvofenUIBlue,
				R.color.CalvofenTextDarkGreen, R.color.CalvofenUIGreen);

		listView = (ListView)findViewById(R.id.listView);

		mHandler = new Handler() {
			public void handleMessage(final Message msg) {
				switch (msg.what) {
					case LOAD_MORE_DATES:
						// A page is requested only if its index differs from the last one asked
						// for and no page is loading. For example, with mLastIndex 0 a message
						// with arg1 20 loads that page, and a second message with arg1 20 is
						// ignored.
						if(mLastIndex != msg.arg1 && !isLoadingMoreItems) {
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

		//reuse the adapter cached in the application, if any
		mAdapter = mApp.getDateAdapter();
		// The cached adapter only sets the empty view here. It is not put on the list until a
		// response arrives or a failed request re-attaches it.
		if (mAdapter != null) {
			if (mAdapter.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		// listSetup must run before any request, because it creates listFooterView, which
		// getPreviousItems and the requests show and hide.
		listSetup();
		updateUI();
		getLatestItems();
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_button_action, menu);
		// A deactivated account loses the add action in the menu.
		if (LBUtil.isAccountDeactivated(this)) {
			MenuItem item = menu.findItem(R.id.action_new);
			item.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.action_new:
				Intent intent = new Intent(ViewDateActivity.this, AddDateActivity.class);
				startActivityForResult(intent, ActivityHandler.ADD_DATE);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private void updateUI() {
		this.setTitle(getResources().getString(R.string.Dates));
	}

	/* loads more items when scrolled to the bottom */
	protected void getPreviousItems() {
		// Setting this before the GETRequest is built makes the request copy true as isNextPage.
		// It also stops the handler from starting another page until it is cleared.
		isLoadingMoreItems = true;

		listFooterView.setVisibility(View.VISIBLE);
		GETRequest get = new GETRequest(this, emptyView, null);
		get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				LBUtil.getURL(this, LBUrl.GET_DATE.setIndexAndGroupId(mApp.getAuthToken(), mLastIndex, mApp.getGroupId())));
	}

	protected void getLatestItems() {
		// setRefreshing is posted to the view's queue instead of being called directly, so it runs
		// on the UI thread after the current work.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});
		// A reload replaces the list even while a page is still loading.
		isLoadingMoreItems = false;
		mLastIndex = 0;
		// Any next-page request still in flight holds the old count, so updateAdapter drops its
		// answer.
		mReloadCount++;
		GETRequest get = new GETRequest(this, emptyView, null);
		get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				LBUtil.getURL(this, LBUrl.GET_DATE.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isTimeline = false;
		if (data != null) {
			Bundle extras = data.getExtras();
			isTimeline = extras.getBoolean("isTimeline");
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

				case ActivityHandler.ADD_DATE:
					// A successful add hides the empty view and inserts the returned date into the
					// adapter so it appears at once. onRefresh then replaces the list with the
					// server's copy.
					emptyView.setVisibility(View.GONE);

					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							LBDate date = extras.getParcelable("date");
							if (date != null) {
								if (mAdapter != null) {
									mAdapter.insertItem(date);

									onRefresh();
								}
							}
						}
					}
					break;

				default:

			}
		}
	}

	public void listSetup() {
		// The footer is inflated with no parent. addFooterView makes the list wrap its adapter in
		// a HeaderViewListAdapter, which is why ViewAddDate casts to that type.
		listFooterView = LayoutInflater.from(this).inflate(R.layout.loading_footer, null, false);
		listView.addFooterView(listFooterView);

		listView.setOnItemClickListener(new ViewAddDate());
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onRefresh() {
		getLatestItems();
	}
	
	@Override
    protected void onDestroy() {
		unregisterReceiver(mRefreshDateReceiver);
        super.onDestroy();
    }

	private class ViewAddDate implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) parent.getAdapter();
			// On the footer's position the wrapper returns the footer's data, null here, so the
			// instanceof check ignores clicks on the footer.
			Object obj = adapter.getItem(position);
			
			if (obj instanceof LBDate) {
				LBDate item = (LBDate) adapter.getItem(position);
				Intent intent = new Intent(ViewDateActivity.this, DatePageActivity.class);
				intent.putExtra("date", item);
				ViewDateActivity.this.startActivity(intent);
			}
		}
	}

	private class GETRequest extends NetworkRequestFactory {
		private View view;
		/**
		 * Field initialisers run while the request is being built, so they take the activity's
		 * values at that moment, not when the answer arrives.
		 */
		private final boolean isNextPage = isLoadingMoreItems;
		private final int reloadCount = mReloadCount;

		public GETRequest(Context context, View view, LBProgressDialog dialog) {
			super(context, dialog, true);
			this.view = view;
		}

		@Override
		public HttpUriRequest sendDataToServer(String string) throws JSONException, UnsupportedEncodingException {
			return getHttpGet(string);
		}

		@Override
		public void parseResponseFromServer(String credential) {
			// A null body changes nothing. If a row fails to parse, the rows read before it are
			// still applied; an error at the third row gives a list of two dates.
			if(credential != null) {
				List<LBDate> dateList = new ArrayList<LBDate>();
				try {
					JSONArray events = new JSONArray(credential);
					for (int i = 0; i < events.length(); i++) {
						JSONObject row = events.getJSONObject(i);

						dateList.add(LBDate.JSONInstantiate(row));
					}
				} catch (JSONException e) {
					LBLog.e(TAG, e.toString());
				}
				updateAdapter(dateList);
			}
		}

		/**
		 * A first-page answer replaces the adapter. A page answer from before the latest reload is
		 * dropped before any view changes. Any other page answer is appended and clears the
		 * loading state.
		 */
		private void updateAdapter(List<LBDate> itemList) {
			if (!isNextPage) {
				mAdapter = new DateAdapter(context, R.layout.date_list, R.id.memo, itemList, mMessenger);
				mApp.setDateAdapter(mAdapter);
				listView.setAdapter(mAdapter);
			} else if (reloadCount != mReloadCount) {
				return;
			} else if (mAdapter != null) {
				for (LBDate item : itemList) {
					mAdapter.insertItem(item);
				}
				isLoadingMoreItems = false;
				listFooterView.setVisibility(View.INVISIBLE);
			}
			// The empty view follows whatever adapter is now current.
			if (mAdapter.isEmpty()) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void additionalExceptionHandling(int code) {
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			if (mAdapter != null) {
				listView.setAdapter(mAdapter);
			}

			isLoadingMoreItems = false;
			listFooterView.setVisibility(View.INVISIBLE);
			mLastIndex = 0;
		}
	}
}
