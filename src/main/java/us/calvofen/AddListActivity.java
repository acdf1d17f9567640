package us.calvofen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBList;
import us.calvofen.network.ListPOSTRequest;
import us.calvofen.network.ListPUTRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * add or edit list
 *
 */
public class AddListActivity extends LBActivity {

	private EditText listEditext;
	
	private LBList list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_list);
		
		setIntentData(getIntent());
		setupView();
	}
	
	@Override
    public boolean isBackable() {
    	return true;
    }
	
	@Override
	public void onBackPressed() {
		if (isListUnchange()) {				
			super.onBackPressed();
		}
		else {
			// display alert, ask if user want to save or dont save changes made
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getResources().getString(R.string.item_cancel_saving_message));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  // Saving does not close the screen here; it closes only once the request
		    	  // completes with a non-null list.
		    	  saveList();
		      }
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dont_save), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        // This calls the base implementation directly, skipping this override's
		        // unsaved-change check, which would otherwise show the dialog again.
		        AddListActivity.super.onBackPressed();
		      }
			});
			alertDialog.show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_button_action, menu);
		
		if (LBUtil.isAccountDeactivated(this)) {
			menu.findItem(R.id.action_save).setVisible(false);
		}
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		int id = item.getItemId();
        if (id == R.id.action_save) {
        	saveList();
        	result = true;
            
        }
        else {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	/**
	 * get list data from previous activity (if any)
	 * 
	 * @param intent
	 */
    private void setIntentData(Intent intent) {
    	Bundle extras = intent.getExtras();
        if (extras != null) {
        	// Without this extra, the field stays null and the screen works in create mode.
        	list = extras.getParcelable("list");
        }
    }
    
    /**
     * setup fields in the view
     */
    private void setupView() {
    	listEditext = (EditText) findViewById(R.id.listEditext);
    	
    	if (list != null) {
    		listEditext.setText(list.getTitle());
    		
    		setTitle(getResources().getString(R.string.edit_list_activity_title));
    	}
    	else {
    		setTitle(getResources().getString(R.string.add_list_activity_title));
    	}
    }
    
    /**
     * validate the input, then update the existing list or create a new one
     */
    private void saveList() {
    	// Only an empty field is rejected; whitespace-only titles go through.
    	if (listEditext.getText().toString().isEmpty()) {
    		LBUtil.alertToast(this, getString(R.string.form_empty));
    	}
    	else {
    		if (list != null) {
    			// update
    			updateList();
    		}
    		else {
    			// create
    			createList();
    		}
    	}
    }

    /**
     * update the list
     */
    private void updateList() {
    	// Http PUT
    	final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
    	
		// The title is written into the shared list object before the request runs, and the
		// previous title is put back if the request fails.
		final String previousTitle = list.getTitle();
		list.setTitle(listEditext.getText().toString());
		
		ListPUTRequest putRequest = new ListPUTRequest(this, dialog, list, new ListPUTRequest.ListPUTRequestCallback() {
			
			@Override
			public void onComplete(LBList list) {
				if (list != null) {
					// update list in memory, update the notifyDataSetChanged() in ui thread
					mApp.getLbListAdapter().updateItem(list);
					
	    			dialog.dismiss();
	    			
	    			LBUtil.alertToast(AddListActivity.this, getString(R.string.item_calvofen_success));
					
					Intent intent = new Intent();
					intent.putExtra("list", list);
					// The caller receives the updated list under the same "list" key it passed in.
					setResult(RESULT_OK, intent);
					finish();
				}
				
			}
			
			@Override
			public void onFailed() {
				AddListActivity.this.list.setTitle(previousTitle);
			}
		});
		putRequest.execute(LBUtil.getURL(this, LBUrl.UPDATE_LIST.setIdAndAuthToken(String.valueOf(list.getId()), mApp.getAuthToken())));
    }
    
    /**
     * create new list
     */
    private void createList() {
		// analytics event
		FlurryAgent.logEvent("Share List");
		
    	// Http POST
    	final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
    	
		// This local list shadows the field, which stays null, so the activity remains in create
		// mode until it finishes.
		LBList list = new LBList();
		list.setTitle(listEditext.getText().toString());
		
		ListPOSTRequest postRequest = new ListPOSTRequest(this, dialog, list, new ListPOSTRequest.ListPOSTRequestCallback() {
			
			@Override
			public void onComplete(LBList list) {
				if (list != null) {
					// insert list in memory, update the notifyDataSetChanged() in ui thread
					mApp.getLbListAdapter().insertItem(list);
					
					// notify home activity
					Intent intent = new Intent();
					// The action string must match the filter of whichever receiver refreshes the
					// lists.
					intent.setAction("us.calvofen.action.refresh.view.list");
					sendBroadcast(intent);
					
	    			LBUtil.alertToast(AddListActivity.this, getString(R.string.item_calvofen_success));
	    			
	    			finish();
				}
				
			}

			@Override
			public void onFailed() {
				
			}
		});
		postRequest.execute(LBUtil.getURL(this, LBUrl.ADD_LIST.setAuthToken(mApp.getAuthToken())));
    }
    
    /**
     * check for changes in comparison between local list and edit text field
     * 
     * @return true if no changes made
     */
    private boolean isListUnchange() {
    	// A new list counts as unchanged only while the field is empty. An existing list counts as
    	// unchanged only while the field equals its stored title, so added spaces count as a
    	// change.
    	return list == null ? listEditext.getText().toString().isEmpty() : list.getTitle().equals(listEditext.getText().toString());
    }

}
