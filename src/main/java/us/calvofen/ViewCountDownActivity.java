/*
 * Shows the group's countdowns in a list, fetched from the server on start, on a swipe, on the
 * refresh broadcast and after a new countdown is added. getLatestItems shows the spinner and runs
 * CountDownsGETRequest on the thread pool; its callback either builds a fresh adapter from the
 * result or falls back to the adapter cached in mApp, then hides the spinner. Each fresh adapter
 * is stored back into mApp, so the last loaded list outlives this activity. Tapping a row opens
 * AddCountDownActivity with that countdown as the "countdown" extra.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import us.calvofen.adapter.LBCountDownAdapter;
import us.calvofen.model.LBCountDown;
import us.calvofen.network.CountDownsGETRequest;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * Lists countdowns with pull-to-refresh. A "us.calvofen.action.refresh.view.countdown" broadcast
 * triggers the same refresh.
 */
public class ViewCountDownActivity extends LBActivity implements SwipeRefreshLayout.OnRefreshListener {
	
	private static final String TAG = "ViewCountDownActivity";
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private LBCountDownAdapter mAdapter;
	private BroadcastReceiver mRefreshCountDownReceiver;
	/**
	 * When true, onRefresh skips the fetch and only stops the spinner.
	 */
	private boolean isEditing = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_countdown);
        
        ActionBar actionbar = getActionBar();
        // The archive colour is applied only when the action bar exists and the static archive
        // flag on LBMainActivity is set.
        if (actionbar != null && LBMainActivity.mViewArchiveGroup) {
            actionbar.setBackgroundDrawable(this.getResources().getDrawable(R.color.ArchiveModeActionBar));
        }

		IntentFilter filter = new IntentFilter();
		filter.addAction("us.calvofen.action.refresh.view.countdown");
		mRefreshCountDownReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onRefresh();
			}
		};
		// Registered here and unregistered in onDestroy, so the broadcast triggers refreshes for
		// the whole lifetime of the activity, also while it is in the background.
		registerReceiver(mRefreshCountDownReceiver, filter);
		
		// Starting from the adapter cached in mApp lets a failed first fetch still show the
		// earlier list through resetAdapter.
		mAdapter = mApp.getCountdownAdapter();
		if (mAdapter != null) {}
		
		// setupView must run first, because setupList and getLatestItems use listView and
		// swipeRefreshLayout, which it looks up.
		setupView();
		setupList();
		getLatestItems();
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_button_action, menu);
		
		// Deactivated accounts cannot add countdowns, so the add button is hidden.
		if (LBUtil.isAccountDeactivated(this)) {
			MenuItem item = menu.findItem(R.id.action_new);
			item.setVisible(false);
		}
  
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isHandled = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.action_new:
			Intent intent = new Intent(this, AddCountDownActivity.class);
			// The new countdown comes back to onActivityResult under ADD_COUNTDOWN.
			startActivityForResult(intent, ActivityHandler.ADD_COUNTDOWN);
			break;

		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return isHandled;
	}	

	
	private void setupView() {
		// setup the title
		String title = this.getResources().getString(R.string.countdown_activity_title);
		setTitle(title);
			
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink, R.color.CalvofenUIBlue, R.color.CalvofenUIGreen,
				R.color.CalvofenUIDarkGreen);
		
		listView = (ListView) findViewById(R.id.listView);
	}

	private void setupList() {
		AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int location,
					long id) {
				// Reads from mAdapter, the adapter most recently set on the list, so the position
				// matches the tapped row.
				LBCountDown countdown = (LBCountDown) mAdapter.getItem(location);				
				Intent intent = new Intent(ViewCountDownActivity.this, AddCountDownActivity.class);
				intent.putExtra("countdown", countdown);
				startActivity(intent);
			}
		};
		listView.setOnItemClickListener(onClick);
	}

	protected void getLatestItems() {
		// Posted to the view's queue rather than set at once; the request below starts without
		// waiting for it.
		swipeRefreshLayout.post(new Runnable() {
			@Override public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});
		
		CountDownsGETRequest countDownsGet = new CountDownsGETRequest(this, null, new CountDownsGETRequest.CountDownsGETRequestCallback() {
			@Override
			public void onComplete(ArrayList<LBCountDown> result) {
				setupAdapter(result);
				stopRefreshing();
			}

			@Override
			public void onFailed() {
				resetAdapter();
				stopRefreshing();
			}			
		});
		// The URL carries the auth token and group id from mApp; THREAD_POOL_EXECUTOR lets this
		// request run alongside other AsyncTasks instead of queuing behind them.
		countDownsGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LBUtil.getURL(this, LBUrl.GET_COUNTDOWNS.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
	}	
	
	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public void onRefresh() {
		if (isEditing) {
			stopRefreshing();
		} else {
			getLatestItems();
		}
	}

	private void stopRefreshing() {
		// Guarded so that calling it when no refresh is showing does nothing.
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private void setupAdapter(ArrayList<LBCountDown> countDowns) {
		// The server order is changed before display so positive-default items lead the list.
		mAdapter = new LBCountDownAdapter(this, R.layout.list_list_layout, R.id.listTextView, moveAnniversaryToFirst(countDowns));
		mApp.setCountdownAdapter(mAdapter);
		listView.setAdapter(mAdapter);	
	}
	
	private void resetAdapter() {
		// On failure the old adapter, if any, is set again; with none the list keeps whatever it
		// had.
		if (mAdapter != null) listView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mRefreshCountDownReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			Bundle extras;
			switch (requestCode) {
			case ActivityHandler.ADD_COUNTDOWN:
				if (intent != null) {
					 extras = intent.getExtras();
					if (extras != null) {
			            LBCountDown countDown = (LBCountDown) extras.getParcelable("countdown");
			            if (countDown != null) {
			            	if (mAdapter != null) {
				            	// The new countdown is shown at once, and a full refresh is then
				            	// started unless isEditing is set.
				            	mAdapter.insertItem(countDown);
				            	onRefresh();
			            	}
			            }
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Moves the items whose default value is positive to the front, keeping their order, and
	 * changes the given list in place. A null or empty list is returned untouched.
	 */
	private ArrayList<LBCountDown> moveAnniversaryToFirst(ArrayList<LBCountDown> array) {
    	LBCountDown anniversaryCountDown;
    	// Example: defaults 0, 2, 0, 1 on A B C D. At i=1 B moves to index 0, giving B A C D with
    	// insertAt 1; at i=3 D moves to index 1, giving B D A C. Because insertAt never passes i,
    	// the item at i+1 is always one not yet visited.
    	if (array != null && array.size() != 0) {
    		int insertAt = 0;
	       	for (int i = 0; i < array.size(); i++) {
	    		if (returnBoolean(array.get(i).getDefault())) {
	    			anniversaryCountDown = array.get(i);
	    			array.remove(i);
	    			array.add(insertAt++, anniversaryCountDown);
	    		}
	    	}
    	}
    	return array;
    }
    
    private boolean returnBoolean (int type) {
    	// Any positive value counts as set; zero and negatives do not.
    	return type > 0;
    }	
	
}
