/*
 * Lets the user view, create, edit or delete one list item. Intent extras supply either a
 * parcelled item, a list id for a new item, or an item id; with an item id the item is fetched
 * from the server first, and updateView fills the screen only when that request returns. Save
 * sends a PUT for an existing item or a POST for a new one, and delete asks for confirmation
 * before sending a DELETE. Each success updates the shared adapters on mApp, so other screens show
 * the change, and then finishes the activity.
 */
package us.calvofen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.network.ListItemDELETERequest;
import us.calvofen.network.ListItemGETRequest;
import us.calvofen.network.ListItemPOSTRequest;
import us.calvofen.network.ListItemPUTRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * add or edit list item
 * 
 */
public class AddListItemActivity extends LBActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "AddListItemActivity";

	private TextView dateTextView;
	private EditText listItemEditext;
	private TextView listItemCountTextView;
	
	private RelativeLayout bottomLayout;
	
	private MenuItem saveMenuItem;
	
	private LBListItem listItem;
	/**
	 * Both ids stay 0 when the extra is absent, and 0 is read throughout as "not given".
	 */
	private int listId;
	private int listItemId;
	
	/**
	 * Used only to show how many characters remain; typing is not limited by it, so 160 characters
	 * would show -10.
	 */
	private final int MAX_EDIT_LENGTH = 150;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_list_item);
		
		setIntentData(getIntent());
		setupView();
		
		// load the list item from the server when only its id was passed
		if (listItemId != 0) {
			// The fetch runs asynchronously, so the fields stay empty until its callback calls
			// updateView, on success or failure.
			getListItemById();
		}
		else {
			updateView();
		}

		listItemEditext.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Remaining count is recomputed from the whole text on every change, e.g. 42
				// characters shows 108.
				int len = s.toString().length();
				listItemCountTextView.setText(Integer.toString(MAX_EDIT_LENGTH - len));
			}
		});
	}
	
	@Override
    public boolean isBackable() {
    	return true;
    }
	
	@Override
	public void onBackPressed() {
		// With no item, any typed text counts as a change; otherwise the stored text is compared
		// with the field.
		if (isListItemUnchange()) {				
			super.onBackPressed();
		}
		else {
			// display alert, ask if user want to save or dont save changes made
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getResources().getString(R.string.item_cancel_saving_message));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  saveListItem();
		      }
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dont_save), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        AddListItemActivity.super.onBackPressed();
		      }
			});
			alertDialog.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_button_action, menu);
		
		// Kept so updateView can hide the save action. It is assigned only here, after the menu is
		// inflated.
		saveMenuItem = menu.findItem(R.id.action_save);
		if (LBUtil.isAccountDeactivated(this)) {
			saveMenuItem.setVisible(false);
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		int id = item.getItemId();
        if (id == R.id.action_save) {
        	saveListItem();
        	result = true;
            
        }
        else {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	@Override
	public void onClickHandler(View v) {
		super.onClickHandler(v);
		
		switch (v.getId()) {
			case R.id.addListToDateButton:
				Intent intent = new Intent(this, AddDateActivity.class);
				// Passes the current field text, even if not saved yet.
				intent.putExtra("list_content", listItemEditext.getText().toString());
				startActivity(intent);
				break;
			
			case R.id.deleteListItem:
				showDeleteListItemAlert();
				break;
		}
	}

	/**
	 * get list item data from previous activity (if any)
	 * 
	 * @param intent
	 */
    private void setIntentData(Intent intent) {
    	Bundle extras = intent.getExtras();
        if (extras != null) {
        	// Absent keys give null for the item and 0 for the ids.
        	listItem = extras.getParcelable("listItem");
        	listId = extras.getInt("listId");
        	listItemId = extras.getInt("listItemId");
        }
    }
    
    /**
     * setup fields in the view
     */
    private void setupView() {
    	dateTextView = (TextView) findViewById(R.id.dateTextView);
    	listItemEditext = (EditText) findViewById(R.id.listItemEditext);
    	listItemCountTextView = (TextView) findViewById(R.id.listItemCountTextView);

    	bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
    	
    	setTitle(getResources().getString(R.string.list_item_activity_title));
    }
    
    /**
     * fill the view from the current list item, or set it up for a new one
     */
    private void updateView() {
    	// HH is a 24-hour field followed by an AM/PM marker, so 14:05 prints as "14:05 PM".
    	DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy, HH:mm a");
    	
    	// existing list item
    	if (listItem != null) {
    		dateTextView.setText(formatter.print(listItem.getUpdatedAt()));
    		listItemEditext.setText(listItem.getText());
    		// Counter starts at the space left after the stored text, e.g. 30 characters shows
    		// 120.
    		listItemCountTextView.setText(Integer.toString(MAX_EDIT_LENGTH - listItem.getText().toString().length()));
    	}
    	// new list item in a known list
    	else if (listId != 0) {
    		// A new item has no stored timestamp, so the current time is shown and the bottom
    		// layout is hidden.
    		dateTextView.setText(formatter.print(DateTime.now()));
    		
    		bottomLayout.setVisibility(View.GONE);
    	}
    	// default
		else {
			// Neither an item nor a list id is known, so there is nothing to save to and the save
			// action is hidden too; this branch needs saveMenuItem to be set already.
			dateTextView.setText(formatter.print(DateTime.now()));
			
			bottomLayout.setVisibility(View.GONE);
			saveMenuItem.setVisible(false);
		}
    }
    
    /**
     * validate the input, then update the existing list item or create a new one
     */
    private void saveListItem() {
    	// Only an empty string is rejected; a field of spaces passes.
    	if (listItemEditext.getText().toString().isEmpty()) {
    		LBUtil.alertToast(this, getString(R.string.form_empty));
    	}
    	else {
    		if (listItem != null) {
    			// update list item
    			updateListItem();
    		}
    		else {
    			// create list item
    			createListItem();
    		}
    	}
    }
    
    /**
     * get list item from server with list item id
     */
    private void getListItemById() {
    	final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
    	
    	ListItemGETRequest getRequest = new ListItemGETRequest(this, dialog, new ListItemGETRequest.ListItemGETRequestCallback() {
			
			@Override
			public void onComplete(LBListItem listItem) {
				// May be null, in which case updateView falls through to the listId or default
				// branch.
				AddListItemActivity.this.listItem = listItem;
				
				updateView();
			}

			@Override
			public void onFailed() {
				updateView();
			}
		});
    	getRequest.execute(LBUtil.getURL(this, LBUrl.GET_LIST_ITEM.setIdAndAuthToken(String.valueOf(listItemId), mApp.getAuthToken())));
    }

    /**
     * update the list item
     */
    private void updateListItem() {
    	// Http PUT
    	final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
    	
		// The edited text goes into the held item before the request, so the PUT body carries it;
		// onFailed does not restore the old text.
		listItem.setText(listItemEditext.getText().toString());
	
		ListItemPUTRequest putRequest = new ListItemPUTRequest(this, dialog,  listItem, new ListItemPUTRequest.ListItemPUTRequestCallback() {
			
			@Override
			public void onComplete(LBListItem listItem) {
				// A null result leaves the progress dialog open and the activity running.
				if (listItem != null) {
					// update list inline update view
					if (mApp.getLbListItemAdapter() != null) {
						mApp.getLbListItemAdapter().updateItem(listItem);
					}
					
	    			dialog.dismiss();
	    			
	    			LBUtil.alertToast(AddListItemActivity.this, getString(R.string.item_calvofen_success));
	    			
					finish();
				}
			}
			
			@Override
			public void onFailed() {
				
			}
		});
		// The URL uses the item's own list id, not the listId extra.
		putRequest.execute(LBUtil.getURL(this, LBUrl.UPDATE_LIST_ITEM.setIdAndItemIdAndAuthToken(String.valueOf(listItem.getListId()), String.valueOf(listItem.getId()), mApp.getAuthToken())));
    }

    /**
     * create new list item with the save list id
     */
    private void createListItem() {
		// analytics event
		FlurryAgent.logEvent("Share List Item");
		
    	// Http POST
    	final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
    	
		LBListItem listItem = new LBListItem();
		listItem.setText(listItemEditext.getText().toString());
		// New items are placed above the current first item, which the adapter is assumed to hold
		// at index 0 with the highest score.
		int maxScoreFactor = 0;
		// This line assumes the item adapter exists, unlike the callbacks below that check it for
		// null.
		if (mApp.getLbListItemAdapter().getCount() > 0) {
			LBListItem firstItem = mApp.getLbListItemAdapter().getItem(0);
			maxScoreFactor = firstItem.getScore();
		}
		// Score is 65536 above the first item's, e.g. a first score of 100 gives 65636; an empty
		// list gives 65536.
		listItem.setScore(65536 + maxScoreFactor);
		listItem.setCompleted(false);
		// The listId extra is used both for the item body and for the POST URL.
		listItem.setListId(listId);
		
		ListItemPOSTRequest postRequest = new ListItemPOSTRequest(this, dialog,  listItem, new ListItemPOSTRequest.ListItemPOSTRequestCallback() {
			
			@Override
			public void onComplete(LBListItem listItem) {
				if (listItem != null) {
					// insert item at the top, update the notifyDataSetChanged() in ui thread
					if (mApp.getLbListItemAdapter() != null) {
						// Inserting at the top matches the score just given, which is higher than
						// the first item's.
						mApp.getLbListItemAdapter().insertItemAtTop(listItem);
					}
					
					// increase the item count of the list in memory
					if (mApp.getLbListAdapter() != null) {
						// The parent list's item count is raised to keep it in step with the added
						// item.
						mApp.getLbListAdapter().increaseListItemCountBy1(listItem.getListId());
					}
					
					// finish activity
	    			dialog.dismiss();
	    			
	    			LBUtil.alertToast(AddListItemActivity.this, getString(R.string.item_calvofen_success));
	    			
					finish();
				}
				
			}
			
			@Override
			public void onFailed() {
				
			}
		});
		postRequest.execute(LBUtil.getURL(this, LBUrl.ADD_LIST_ITEM.setIdAndAuthToken(String.valueOf(listId), mApp.getAuthToken())));
    }
    
    /**
     * display an alert if user click on delete
     */
    private void showDeleteListItemAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getResources().getString(R.string.item_delete_message));
		// Only the positive button sends the request; the negative button just closes the dialog.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        deleteListItem();
	      }
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	      }
		});
		alertDialog.show();
    }
    
    /**
     * delete the current list item
     */
    private void deleteListItem() {
    	final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_deleting));
    	
    	// The request gets no item; the item comes from the URL, and the deleted item is handed
    	// back to the callback.
    	ListItemDELETERequest deleteRequest = new ListItemDELETERequest(this, dialog, new ListItemDELETERequest.ListItemDELETERequestCallback() {
			
			@Override
			public void onComplete(LBListItem listItem) {
				if (listItem != null) {
					// delete list item in memory, update the notifyDataSetChanged() in ui thread
					if (mApp.getLbListItemAdapter() != null) {
						// The returned item is removed from every shared adapter that exists:
						// items, list counts and notifications.
						mApp.getLbListItemAdapter().removeItem(listItem);
					}
					
					// decrease the item count of the list in memory
					if (mApp.getLbListAdapter() != null) {
						// The parent list's item count is lowered to keep it in step with the
						// removed item.
						mApp.getLbListAdapter().decreaseListItemCountBy1(listItem.getListId());
					}
					
					// remove notification
					if (mApp.getNotificationAdapter() != null) {
						// Notifications that point at the deleted item are removed too.
						mApp.getNotificationAdapter().removeItem(listItem);
					}
					
	    			dialog.dismiss();
	    			
	    			LBUtil.alertToast(AddListItemActivity.this, getString(R.string.item_delete_success));
	    			
	    			finish();
				}
				
			}
			
			@Override
			public void onFailed() {
				
			}
		});
    	// Needs listItem to be non-null, as its list id and id form the URL.
    	deleteRequest.execute(LBUtil.getURL(this, LBUrl.DELETE_LIST_ITEM.setIdAndItemIdAndAuthToken(String.valueOf(listItem.getListId()), String.valueOf(listItem.getId()), mApp.getAuthToken())));
    }
    
    /**
     * check for changes in comparison between local list item and edit text field
     * 
     * @return true if no changes made
     */
    private boolean isListItemUnchange() {
    	// Same comparison as isBackable's back handling uses: null item means unchanged only while
    	// the field is empty.
    	return listItem == null ? listItemEditext.getText().toString().isEmpty() : listItem.getText().equals(listItemEditext.getText().toString());
    }
}
