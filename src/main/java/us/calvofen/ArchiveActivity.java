/*
 * Shows the user's archived groups in a list and lets a context menu on each row remove, recover
 * or reconnect that group through server PUT requests. onCreateContextMenu copies the tapped row's
 * position and group id from its ArchiveTag into fields, and onContextItemSelected reads those
 * fields later, inside confirmation-dialog and request callbacks, so the menu must be built before
 * any of its items run. After a request succeeds, its callback removes that position from
 * mGroupList, writes the list back to the application object, broadcasts a dashboard refresh and
 * redraws the adapter. A failed request changes nothing on screen.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import us.calvofen.adapter.ArchiveGroupsAdapter;
import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBExpandableHeightListView;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.fragment.DashboardFragment;
import us.calvofen.model.ArchiveTag;
import us.calvofen.model.LBGroup;
import us.calvofen.model.LBUserDashboard;
import us.calvofen.network.GroupDeletePUTRequest;
import us.calvofen.network.GroupReconnectPUTRequest;
import us.calvofen.network.UserDashboardGETRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ArchiveActivity extends LBActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "ArchiveActivity";
	
	/**
	 * Built over mGroupList, so edits to that list appear only once notifyDataSetChanged is
	 * called.
	 */
	private ArchiveGroupsAdapter mArchiveGroupsAdapter;
	/**
	 * Comes from mApp in onCreate and is written back with setArchiveGroups after each successful
	 * request.
	 */
	private List<LBGroup> mGroupList;
	private LBExpandableHeightListView mArchiveGroupsListView;
	
	/**
	 * Holds the most recently created confirmation dialog, and every dialog callback dismisses
	 * through this field. Building a new dialog replaces the one the older callbacks would
	 * dismiss.
	 */
	private LBCustomDoubleButtonDialog mLBCustomDoubleButtonDialog = null;
	
	/**
	 * Set in onCreateContextMenu and read when a request completes, not when it was sent. It is
	 * used as a list index, so it must still match the row at that moment.
	 */
	private int archiveGroupPosition;
	/**
	 * Id of the group whose menu was opened last, put into the delete or reconnect URL when the
	 * user confirms.
	 */
	private String archiveGroupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive);	
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// enable showing icon in the action bar
			actionBar.setDisplayShowHomeEnabled(true);
			
			// replace the icon with a transparent drawable
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));
			actionBar.setDisplayShowTitleEnabled(true);
		}
		
		// The adapter gets this same list, so later in-place changes to mGroupList are what it
		// shows.
		mGroupList = mApp.getArchiveGroups();
		mArchiveGroupsAdapter = new ArchiveGroupsAdapter(this, mGroupList);
		mArchiveGroupsListView = (LBExpandableHeightListView) findViewById(R.id.archive_groups_listView);
		mArchiveGroupsListView.setExpanded(true);		
		mArchiveGroupsListView.setAdapter(mArchiveGroupsAdapter);
	}
	
	//////////////////////////////////////////////////////////////////////
	// overrides method of LBActivity class 
	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean isBackable() {
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// arrange datas can be needed to connect the group
	// (e.g. group id, position in the archive group list)
	//////////////////////////////////////////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();
		// Only the row's action button builds a menu here. Other views get only what the
		// superclass added.
		switch (v.getId()) {
		case R.id.group_action_imageButton:
			// Each row button is expected to carry an ArchiveTag. A different tag type would throw
			// ClassCastException here.
			ArchiveTag archiveTag = (ArchiveTag) v.getTag();
			archiveGroupPosition = archiveTag.getPosition();
			archiveGroupId = archiveTag.getGroupId();
			
			// The tag flag picks which of the two menu resources is shown. The position and id are
			// stored in both cases.
			if (archiveTag.getFlag())
				inflater.inflate(R.menu.menu_archive_groups_connect_action, menu);
			else
				inflater.inflate(R.menu.menu_archive_groups_disconnect_action, menu);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Handled items return true, including the refusals that only show a toast. Unknown ids
		// fall through to the superclass.
		switch (item.getItemId()) {
		
		case R.id.action_remove:
			// The OK label is passed first, so onLeftClick is the confirm action and onRightClick
			// is cancel.
			mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(this,
					R.style.CustomDialogTheme,
					LBCustomDoubleButtonDialog.CUSTOM_DIALOG_DELETE_ARCHIVE_GROUP,
					getString(R.string.dashboard_delete_archive_dialog_title),
					getString(R.string.dashboard_delete_archive_dialog_message),
					getString(R.string.ok), getString(R.string.cancel));
			mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
				@Override
				public void onLeftClick() {
					// The confirmation is dismissed before the progress dialog opens, so only one
					// dialog is up while the request runs.
					mLBCustomDoubleButtonDialog.dismiss();
					
					//Flurry log setting
					FlurryLog.logEventWithOriginParam("Remove Archive", "settings");
					
					// The progress dialog goes to the request object instead of being closed here.
					LBProgressDialog dialogLoading = LBProgressDialog.show(ArchiveActivity.this, "",
							getResources().getString(R.string.item_loading));
					GroupDeletePUTRequest deletePut = new GroupDeletePUTRequest(
							ArchiveActivity.this, dialogLoading,
							new GroupDeletePUTRequest.GroupDeletePUTRequestCallback() {

								@Override
								public void onComplete() {
									// archiveGroupPosition is an int, so this calls
									// List.remove(int) and removes by index, not by object. For
									// example, position 2 in a list of three removes the last
									// group. An index that is no longer in range throws
									// IndexOutOfBoundsException.
									mGroupList.remove(archiveGroupPosition);
									// Stores the shortened list back so later reads from mApp no
									// longer see the removed group.
									mApp.setArchiveGroups(mGroupList);
									
									//send broadcast(to dashboard activity) to only refresh
									Intent broadcastIntent = new Intent();
									// The same action is sent by all three success paths. The
									// dashboard screen is told to refresh without entering a
									// group.
									broadcastIntent.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
									ArchiveActivity.this.sendBroadcast(broadcastIntent);																	
									mArchiveGroupsAdapter.notifyDataSetChanged();
								}

								@Override
								public void onFailed() {
								}
							});
					// The URL is built from the group id saved by onCreateContextMenu and the
					// current auth token.
					deletePut.execute(LBUtil.getURL(ArchiveActivity.this, 
							LBUrl.PUT_GROUP_DELETE.setIdAndAuthToken(
									archiveGroupId, mApp.getAuthToken())
							));
				}

				@Override
				public void onRightClick() {
					mLBCustomDoubleButtonDialog.dismiss();
				}
			});
			mLBCustomDoubleButtonDialog.show();
			break;
		case R.id.action_recover:
			// While connected, recover is refused with a toast and no dialog. The item still counts
			// as handled.
			if (mApp.getUserMode() == DashboardFragment.USER_STATUS_CONNECTED) {
				LBUtil.alertToastLong(
						this,
						getString(R.string.dashboard_cant_reconnect_before_disconnect_toast));
				break;
			}
			// Uses dialog type 0 instead of the delete constant. Only the title and message text
			// differ from the reconnect dialog.
			mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(
					this,
					R.style.CustomDialogTheme,
					0,
					getString(R.string.dashboard_recover_dialog_title),
					getString(R.string.dashboard_recover_dialog_message),
					getString(R.string.ok), getString(R.string.cancel));
			mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
						@Override
						public void onLeftClick() {
							mLBCustomDoubleButtonDialog.dismiss();

							//Flurry log setting
							FlurryLog.logEventWithOriginParam("Recover Archive", "settings");
							
							LBProgressDialog reconnectDialog = LBProgressDialog.show(
									ArchiveActivity.this, "", getResources().getString(
											R.string.item_loading));
							// Recover sends the same PUT_GROUP_RECONNECT request as reconnect. The
							// two paths differ only in dialog text and the Flurry event name.
							GroupReconnectPUTRequest putReconnect = new GroupReconnectPUTRequest(ArchiveActivity.this,
									reconnectDialog,
									new GroupReconnectPUTRequest.GroupReconnectPUTRequestCallback() {
										@Override
										public void onComplete() {
											// As in delete, a successful reconnect takes the group
											// out of the archive list by index.
											mGroupList.remove(archiveGroupPosition);
											mApp.setArchiveGroups(mGroupList);
											
											//send broadcast(to dashboard activity) to only refresh
											Intent broadcastIntent = new Intent();
											broadcastIntent.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
											ArchiveActivity.this.sendBroadcast(broadcastIntent);																	
											mArchiveGroupsAdapter.notifyDataSetChanged();
										}

										@Override
										public void onFailed() {
										}
									});
							putReconnect.execute(LBUtil.getURL(ArchiveActivity.this, 
									LBUrl.PUT_GROUP_RECONNECT.setIdAndAuthToken(
											archiveGroupId, mApp.getAuthToken())
									));
						}

						@Override
						public void onRightClick() {
							mLBCustomDoubleButtonDialog.dismiss();
						}
					});
			mLBCustomDoubleButtonDialog.show();
			break;
		// Refused while the user mode is connected, then the same dialog, request and list update
		// as recover.
		case R.id.action_reconnect:
			// Same refusal while connected as recover, with the same toast text.
			if (mApp.getUserMode() == DashboardFragment.USER_STATUS_CONNECTED) {
				LBUtil.alertToastLong(
						this,
						getString(R.string.dashboard_cant_reconnect_before_disconnect_toast));
				break;
			}
			mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(
					this,
					R.style.CustomDialogTheme,
					0,
					getString(R.string.disconnected_reconnect_title),
					getString(R.string.disconnected_reconnect_message),
					getString(R.string.ok), getString(R.string.cancel));
			mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
						@Override
						public void onLeftClick() {
							mLBCustomDoubleButtonDialog.dismiss();

							//Flurry log setting
							FlurryLog.logEventWithOriginParam("Reconnect User", "settings");
							
							LBProgressDialog reconnectDialog = LBProgressDialog.show(
									ArchiveActivity.this, "", getResources().getString(
											R.string.item_loading));
							GroupReconnectPUTRequest putReconnect = new GroupReconnectPUTRequest(ArchiveActivity.this,
									reconnectDialog,
									new GroupReconnectPUTRequest.GroupReconnectPUTRequestCallback() {
										@Override
										public void onComplete() {
											// Same index removal and write-back as the other two
											// success paths.
											mGroupList.remove(archiveGroupPosition);
											mApp.setArchiveGroups(mGroupList);
											
											//send broadcast(to dashboard activity) to only refresh
											Intent broadcastIntent = new Intent();
											broadcastIntent.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
											ArchiveActivity.this.sendBroadcast(broadcastIntent);																	
											mArchiveGroupsAdapter.notifyDataSetChanged();
										}

										@Override
										public void onFailed() {
										}
									});
							putReconnect.execute(LBUtil.getURL(ArchiveActivity.this, 
									LBUrl.PUT_GROUP_RECONNECT.setIdAndAuthToken(
											archiveGroupId, mApp.getAuthToken())
									));
						}

						@Override
						public void onRightClick() {
							mLBCustomDoubleButtonDialog.dismiss();
						}
					});
			mLBCustomDoubleButtonDialog.show();
			break;
		default:
			// Lets the superclass handle menu items this activity does not define.
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/*
	 * Get UserDashboard information from server
	 */
	private void userDashboardGETRequest() {
		// Fetches the user's dashboard and replaces the archive list with its groups, showing a
		// loading dialog that is passed to the request.
		LBProgressDialog dialog = LBProgressDialog.show(
				ArchiveActivity.this, "", getResources().getString(
						R.string.item_loading));
		UserDashboardGETRequest get = new UserDashboardGETRequest(ArchiveActivity.this, dialog,
				new UserDashboardGETRequest.UserDashboardGETRequestCallback() {
					@Override
					public void onComplete(LBUserDashboard lbUserDashboard) {
						// A null dashboard leaves the current list as it is.
						if (lbUserDashboard != null) {
							List<LBGroup> groupLists = lbUserDashboard.getGroups();
							// clear followed by addAll refills the same list instance, so the
							// adapter still holds the data it displays. The new contents are not
							// written back to mApp.
							mGroupList.clear();
							mGroupList.addAll(groupLists);
							mArchiveGroupsAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailed() {
					}
				});
		get.execute(LBUtil.getURL(ArchiveActivity.this, 
				LBUrl.GET_USER_DASHBOARD.setAuthToken(mApp.getAuthToken())
				));
	}
}
