/*
 * Shows the items of one list loaded from the server, with pull-to-refresh, an edit mode, ticking
 * items done and deleting the whole list. onCreate reads either a full list or only a list id from
 * the intent. With a list it fetches the items at once; with only an id it first fetches the list,
 * and that request's callback then fetches the items. Each request reports back through a callback
 * that sets lbList or rebuilds the adapter, then stops the refresh spinner. The isEditing flag is
 * shared by the menu, the back button and the adapter, and a static archive flag on LBMainActivity
 * recolours the action bar, hides the add button and turns off row taps.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import us.calvofen.adapter.LBListItemAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBList;
import us.calvofen.model.LBListItem;
import us.calvofen.network.ListDELETERequest;
import us.calvofen.network.ListGETRequest;
import us.calvofen.network.ListItemPUTRequest;
import us.calvofen.network.ListItemsGETRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ViewListItemActivity extends LBActivity implements
		SwipeRefreshLayout.OnRefreshListener, LBListItemAdapter.LBListItemAdapterListener {

	private static final String TAG = "ViewListItemActivity";
	
	/**
	 * Id of the list to load when the intent carries no full list; 0 means none was given, and
	 * then nothing is fetched.
	 */
	private int listId;
	/**
	 * Kept so the back button can leave edit mode before it leaves the activity.
	 */
	private boolean isEditing = false;
	private LBList lbList;
	private LBListItemAdapter mAdapter;
	
	private MenuItem editActionMenuItem;
	private MenuItem doneActionMenuItem;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private View listHeaderView;
	private View listFooterView;
	private Button addNewListItemButton;
	
	/**
	 * Matched in onActivityResult, where a RESULT_OK reply with this code re-reads the list and id
	 * from the returned intent.
	 */
	public static final int REQUEST_CODE_EDIT_LIST = 1100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_list_item);	    
	    
	    ActionBar actionBar = getActionBar();
		if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
		}
	    
		// Order matters: the intent data must be read before the views are bound, and setupView
		// must assign listView before setupList sets its click listener.
		setIntentData(getIntent());
	    setupView();
	    setupList();
		
		// A full list loads its items straight away, a bare id fetches the list first, and with
		// neither nothing is requested.
		if (lbList != null) {
			updateView();
			getLatestItems();
		} else if (listId != 0) {
			getListByListId();			
		}
		
		// This runs after updateView, so the add button may already be bound; if not,
		// modifyInArchiveMode looks it up itself.
		if (LBMainActivity.mViewArchiveGroup) {
			modifyInArchiveMode();
		}
		
	}
	
	@Override
	public boolean isBackable() {
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent("View List");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_button_action, menu);
		// These fields stay null until the menu is created, which is why changeToEditMode checks
		// them for null.
		editActionMenuItem = menu.findItem(R.id.action_edit);
		doneActionMenuItem = menu.findItem(R.id.action_done);
		doneActionMenuItem.setVisible(false);
		// A deactivated account gets neither menu item, so edit mode can't be entered from the
		// menu.
		if (LBUtil.isAccountDeactivated(this)) {
			editActionMenuItem.setVisible(false);
			doneActionMenuItem.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not matched below go to the superclass, and its answer is returned.
		boolean isHandled = true;
		switch (item.getItemId()){
		case R.id.action_edit:
			isEditing = true;
			changeToEditMode(isEditing);
			break;
		case R.id.action_done:
			isEditing = false;
			changeToEditMode(isEditing);
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}
	
	private void setIntentData(Intent intent){
		// Bundle returns null for a missing parcelable and 0 for a missing int, so a caller may
		// supply either key alone.
		Bundle extras = intent.getExtras();
	    if (extras != null) {
	    	this.lbList = extras.getParcelable("list");
	    	this.listId = extras.getInt("listId");
	    }
	}
	
	private void setupView() {
		setTitle(getResources().getString(R.string.list_item_activity_title));
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink,
				R.color.CalvofenUIBlue,
				R.color.CalvofenUIGreen,
				R.color.CalvofenUIDarkGreen);
		
		listView = (ListView) findViewById(R.id.listView);
		// The header holds the add-item button and the footer the delete-list button; updateView
		// binds both buttons later.
		listHeaderView = getLayoutInflater().inflate(R.layout.view_list_item_list_header, null);
		listFooterView = getLayoutInflater().inflate(R.layout.view_list_item_list_footer, null);
		listView.addHeaderView(listHeaderView);
		listView.addFooterView(listFooterView);
		
		// hide the listFooterView in default
		changeToEditMode(false);
	}
	
	/**
	 * Binds the title and both buttons to the current lbList; it runs again after a fetch by id,
	 * and setting a listener again replaces the old one.
	 */
	private void updateView() {
		
		if (lbList != null) {
			setTitle(lbList.getTitle());
			
			addNewListItemButton = (Button) listHeaderView.findViewById(R.id.addNewListItemButton);
			addNewListItemButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ViewListItemActivity.this, AddListItemActivity.class);
					// The add screen gets only the list id here, while a tapped row passes its
					// whole item.
					intent.putExtra("listId", lbList.getId());
					startActivity(intent);
				}
			});
			
			Button deleteListButton = (Button) listFooterView.findViewById(R.id.deleteListButton);
			deleteListButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDeleteListAlert();
				}
			});
		} else {
			// hide the edit button if lbList is null
			editActionMenuItem.setVisible(false);
			doneActionMenuItem.setVisible(false);
		}
		
	}
	
	private void setupList() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position counts the header row, so the item is taken from the parent rather than
				// by indexing the adapter.
				Object clicked = parent.getItemAtPosition(position);
				if (!LBMainActivity.mViewArchiveGroup && clicked instanceof LBListItem) {
					// The header and footer rows carry no list item, so tapping them opens nothing.
					LBListItem item = (LBListItem) clicked;
					
					Intent intent = new Intent(ViewListItemActivity.this, AddListItemActivity.class);
					intent.putExtra("listItem", item);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and other request codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_EDIT_LIST:
					setIntentData(data);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * A new adapter is built for each fetched batch and stored on mApp as well as set on the list
	 * view.
	 */
	private void setupAdapter(ArrayList<LBListItem> newList) {
		mAdapter = new LBListItemAdapter(this, R.layout.list_item_list_layout, R.id.listItemTextView, newList, this);
		mApp.setLbListItemAdapter(mAdapter);
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * This method will be called when the lbList is null and listId is not 0
	 */
	private void getListByListId() {
		// The spinner is switched on in code because this load is not started by a swipe.
		swipeRefreshLayout.setRefreshing(true);
		
		ListGETRequest listGETRequest = new ListGETRequest(
				this, null, new ListGETRequest.ListGETRequestCallback() {
					
					@Override
					public void onComplete(LBList resultList) {
						lbList = resultList;
						updateView();
						// Items are fetched only now, because getLatestItems builds its URL from
						// lbList's id.
						getLatestItems();
					}
					
					@Override
					public void onFailed() {
						// On failure any earlier adapter is reattached, and updateView with a null
						// list hides the edit menu items.
						resetAdapter();
						updateView();
						stopRefreshing();
					}
				});
		listGETRequest.execute(LBUtil.getURL(this,LBUrl.GET_LIST.setIdAndAuthTokenAndGroupId(String.valueOf(listId), mApp.getAuthToken(), mApp.getGroupId())));
	}
	
	/**
	 * Needs lbList to be non-null. It runs on the thread pool executor, so it is not queued behind
	 * AsyncTasks started with execute, which share one serial queue.
	 */
	protected void getLatestItems() {
		swipeRefreshLayout.setRefreshing(true);
		
		ListItemsGETRequest listItemsGETRequest = new ListItemsGETRequest (
				this, null, new ListItemsGETRequest.ListItemsGETRequestCallback() {

					@Override
					public void onComplete(ArrayList<LBListItem> resultLists) {
						setupAdapter(resultLists);
						stopRefreshing();
					}

					@Override
					public void onFailed() {
						resetAdapter();
						stopRefreshing();
					}
				});
		listItemsGETRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LBUtil.getURL(this,LBUrl.GET_LIST_ITEMS.setIdAndAuthTokenAndGroupId(String.valueOf(lbList.getId()), mApp.getAuthToken(), mApp.getGroupId())));
	}
	
	private void stopRefreshing() {
		// The check means a spinner that is already stopped is left alone.
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Reattaches the current adapter so the list redraws; before the first successful load there
	 * is none and nothing happens.
	 */
	private void resetAdapter() {
		if (mAdapter != null) {
			listView.setAdapter(mAdapter);
		}
	}
	
	@Override
	public void onRefresh() {
		
		if (lbList != null) {
			getLatestItems();
		} else if (listId != 0) {
			getListByListId();
		}
		
	}
	
	/**
	 * true shows the footer and Done and hides Edit; false does the reverse. setupView calls this
	 * before the menu exists, hence the null checks.
	 */
	private void changeToEditMode(boolean isEdit) {
		
		if (isEdit) {
			listFooterView.setVisibility(View.VISIBLE);
			if (doneActionMenuItem != null) {
				doneActionMenuItem.setVisible(true);
			}
			if (editActionMenuItem != null) {
				editActionMenuItem.setVisible(false);
			}
		} else {
			listFooterView.setVisibility(View.GONE);
			if (doneActionMenuItem != null) {
				doneActionMenuItem.setVisible(false);
			}
			if (editActionMenuItem != null) {
				editActionMenuItem.setVisible(true);
			}
		}
		
		// There is no adapter until items first load, so only rows already shown get their delete
		// buttons toggled here.
		if (mAdapter != null) {
			mAdapter.showDeleteButton(isEdit);
		}
		
	}
	
	private void showDeleteListAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getResources().getString(R.string.item_delete_message));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), 
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteList();
			}
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		alertDialog.show();
	}
	
	private void deleteList() {
		// The progress dialog is also handed to the request; on success the callback dismisses it.
		final LBProgressDialog progressDialog = LBProgressDialog.show(this, "" , getResources().getString(R.string.item_deleting));

		ListDELETERequest listDELETERequest = new ListDELETERequest(
				this, progressDialog, new ListDELETERequest.ListDELETERequestCallback() {
					
					@Override
					public void onComplete(LBList resultList) {
						// A null result takes no action below.
						if (resultList != null) {
							// The deleted list is removed from whichever app-wide adapters exist.
							// Then the refresh broadcast goes out, a toast is shown and this
							// screen closes.
							if (mApp.getLbListAdapter() != null) {
								mApp.getLbListAdapter().removeItem(resultList);
							}
							if (mApp.getNotificationAdapter() != null) {
								mApp.getNotificationAdapter().removeItem(resultList);
							}
							
							// send a broadcast to refresh the lists when a list has been deleted
							Intent intent = new Intent();
							intent.setAction("us.calvofen.action.refresh.view.list");
							sendBroadcast(intent);
							
							progressDialog.dismiss();
							LBUtil.alertToast(ViewListItemActivity.this, getString(R.string.item_delete_success));
							finish();
						} 
					}
					
					@Override
					public void onFailed() {
					}
				});
		// lbList is non-null here, since the delete button only gets a listener in updateView when
		// a list is present.
		listDELETERequest.execute(LBUtil.getURL(this,LBUrl.DELETE_LIST.setIdAndAuthToken(String.valueOf(lbList.getId()), mApp.getAuthToken())));
	}

	@Override
	public void onCheckBoxClick(LBListItem listItem, boolean isChecked) {
		if (listItem != null) {
			listItem.setCompleted(isChecked);
			updateListItem(listItem);
			
			// Log done list item
			FlurryAgent.logEvent("Done List Item");
		}
	}
	
	private void updateListItem(LBListItem listItem) {
		
		ListItemPUTRequest putRequest = new ListItemPUTRequest(
				ViewListItemActivity.this, null ,listItem, 
				new ListItemPUTRequest.ListItemPUTRequestCallback() {
			
			@Override
			public void onComplete(LBListItem listItem) {
				// On success the item the server returns replaces the row's item in the adapter.
				if (listItem != null) {
					mAdapter.updateItem(listItem);
				}
			}
			
			@Override
			public void onFailed() {
				// The server did not take the change, so the row shows the old state again.
				listItem.setCompleted(!listItem.getCompleted());
				mAdapter.notifyDataSetChanged();
			}
		});
		
		// The URL takes the item's own list id and item id, not lbList's, plus the auth token.
		putRequest.execute(LBUtil.getURL(ViewListItemActivity.this, LBUrl.UPDATE_LIST_ITEM.setIdAndItemIdAndAuthToken(
				String.valueOf(listItem.getListId()),
				String.valueOf(listItem.getId()),
				mApp.getAuthToken())));
	}

	private void modifyInArchiveMode() {
		// the button is only bound in updateView, which may not have run yet
		if (addNewListItemButton == null) {
			addNewListItemButton = (Button) listHeaderView.findViewById(R.id.addNewListItemButton);
		}
		// With the add button gone, no items can be added while the archive is shown.
		addNewListItemButton.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// In edit mode the first back press only leaves edit mode, and a second one leaves the
		// activity.
		if (isEditing) {
			isEditing = false;
			changeToEditMode(isEditing);
		} else {
			super.onBackPressed();
		}
	}

}
