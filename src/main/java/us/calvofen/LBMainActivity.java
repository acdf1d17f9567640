/*
 * Runs the app's main tabbed screen, where five action-bar tabs and a ViewPager of five fragments
 * stay in step: selecting a tab moves the pager, and paging selects the matching tab. onCreate
 * builds the tabs, creates LBPagerAdapter and registers four broadcast receivers, and onDestroy
 * unregisters them. The receivers and onResume keep chat state, partner data, tab badge icons and
 * the deactivated-account label current by reading and writing the shared application object mApp.
 * Fragments are always reached through the adapter, which keeps the instances actually attached to
 * the pager. The static archive flag, taken from the account's deactivated state, stops badge
 * icons from changing.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.adapter.LBLogAdapter;
import us.calvofen.component.LBMessageManager;
import us.calvofen.database.LBDatabaseHelper;
import us.calvofen.fragment.ChatFragment;
import us.calvofen.fragment.DashboardFragment;
import us.calvofen.fragment.MorePagesFragment;
import us.calvofen.fragment.NotificationFragment;
import us.calvofen.fragment.PartnerStatusFragment;
import us.calvofen.fragment.TimelineFragment;
import us.calvofen.manager.UserStatusManager;
import us.calvofen.model.LBInvitation;
import us.calvofen.model.PartnerData;
import us.calvofen.model.PartnerStatus;
import us.calvofen.network.GCMRegistrationPOST;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.PartnerDataGETRequest;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * mApp, used throughout, is not declared in this class, so it comes from LBActivity or one of its
 * ancestors.
 */
public class LBMainActivity extends LBActivity {

	private LBLogAdapter logAdapter;
	private ListView logListView;
	private GCMRegistrationPOST mRegisterTask;
	private boolean isLogMonitorShown;
	/**
	 * True while the chat tab shows its "_n" badge image; updateChatIcon(boolean) flips it only on
	 * a real transition, and updateChatIcon() redraws the icon from it.
	 */
	private boolean isChatIconBubbleShown;
	private ActionBar.TabListener mTabListener;
	private BroadcastReceiver mMessageReceiver;
	private BroadcastReceiver mLocaleReceiver;
	private BroadcastReceiver mUserLoadedReceiver;
	private BroadcastReceiver mActivityReceiver;
	private ImageView mChatIconImageView;
	private ImageView mActivityIconImageView;
	/**
	 * Tab tags and pager positions share these numbers, so they must equal LBPagerAdapter's
	 * FRAGMENT_TIMELINE (0), FRAGMENT_CHAT (1) and FRAGMENT_NOTIFICATION (3).
	 */
	private static final int VIEW_PAGER_TIMELINE = 0;
	private static final int VIEW_PAGER_CHAT = 1;
	private static final int VIEW_PAGER_ACTIVITIES = 3;
	/**
	 * Static, so every instance shares it; each onCreate recomputes it, and while it is true
	 * updateChatIcon(boolean) and updateActivityIcon leave the tab icons unchanged.
	 */
	public static boolean mViewArchiveGroup = false;
	private static final String TAG = "LBMainActivity";
	/**
	 * Last page reported by onPageSelected; onCreateOptionsMenu reads it to show the add button,
	 * and the activity receiver reads it to skip badging while that page is open.
	 */
	private int mTabPosition = VIEW_PAGER_TIMELINE;
	/**
	 * Lets only one partner-data request run at a time; both request callbacks reset it, so a
	 * request that never calls back would block later loads.
	 */
	private boolean isLoadingPartnerData;
	private ArrayList<LBInvitation> invitations;
	private RelativeLayout mInvitationBadgeWrapper;
	private TextView mInvitationBadgeTextView;
	private TextView mDeactivatedLabel;
	/**
	 * Obtained lazily by getDatabaseHelper and released in onDestroy only when it was obtained.
	 */
	private LBDatabaseHelper lbDatabaseHelper;
	private Handler handler;

	private ViewPager mViewPager;
	private LBPagerAdapter mLBPagerAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The archive flag is set first because the action-bar colours below and the icon update
		// methods read it.
		if (LBUtil.isAccountDeactivated(this)) {
			mViewArchiveGroup = true;
		} else {
			mViewArchiveGroup = false;
		}

		updateInvitationsBadge();
		handler = new Handler();

		// Without an action bar, all tab and custom-view setup below is skipped, so the tab icon
		// views and badge views stay unassigned.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (mViewArchiveGroup) {
				actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
				actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBarTab));
			}

			actionBar.setDisplayShowTitleEnabled(false);
			// A transparent drawable takes the home icon's place, so only the custom view inflated
			// below is visible.
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			
			View mCustomView = LayoutInflater.from(this).inflate(R.layout.main_action_bar, null);

            mInvitationBadgeWrapper = (RelativeLayout) mCustomView.findViewById(R.id.invitation_badge_wrapper);
            mInvitationBadgeTextView = (TextView) mCustomView.findViewById(R.id.invitation_badge_textView);
            ImageView dashboardImageView = (ImageView) mCustomView.findViewById(R.id.dashboard_imageView);
                        
            dashboardImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dashboard Click Event
					FlurryLog.logEvent("View Dashboard");
					// Routes through onBackPressed, so the dashboard button also sends the
					// inactive chat state and the dashboard refresh broadcast.
					onBackPressed();
				}
			});
            
            actionBar.setCustomView(mCustomView);
			actionBar.setDisplayShowCustomEnabled(true);
		
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Each tab's tag is its page index (an int boxed by setTag below); the null check
			// matters because adding the first tab selects it straight away, before mViewPager is
			// assigned further down.
			mTabListener = new ActionBar.TabListener() {
			
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
					
				}
	
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					Integer tag = (Integer) tab.getTag();
					if (mViewPager != null) {
						mViewPager.setCurrentItem(tag.intValue());
					}
				}
	
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				
				}
			};
			
			// One icon per pager page, in page order; only index 1, the chat tab, changes with the
			// partner's gender.
			int[] tabSelectedIcons = { R.drawable.tab_home, R.drawable.tab_boy, R.drawable.tab_status, R.drawable.tab_activity, R.drawable.tab_more };
			if (!mApp.isPartnerMale()) {
				tabSelectedIcons = new int[] { R.drawable.tab_home, R.drawable.tab_girl, R.drawable.tab_status, R.drawable.tab_activity, R.drawable.tab_more };
			}
			
			// The tab count comes from the icon array (five), which must match
			// LBPagerAdapter.getCount so every tab maps to a page.
			for (int i = 0; i < tabSelectedIcons.length; i++) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setTag(i);
				tab.setTabListener(mTabListener);
			
				tab.setCustomView(R.layout.tab_item);
				actionBar.addTab(tab);
			
				// The icon view can be looked up only after setCustomView; the chat and activity
				// ones are kept so the badge methods can swap their images later.
				ImageView imageView = (ImageView)tab.getCustomView().findViewById(R.id.tab_icon);
				imageView.setImageResource(tabSelectedIcons[i]);
			
				// These views are later swapped to their "_n" badge images.
				if (i == VIEW_PAGER_CHAT) {
					mChatIconImageView = imageView;
			
				} else if (i == VIEW_PAGER_ACTIVITIES) {
					mActivityIconImageView = imageView;
				}
			}
		}
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mDeactivatedLabel = (TextView) findViewById(R.id.deactivated_label);


		// Receivers are registered before the adapter exists, so a broadcast arriving now sees
		// mLBPagerAdapter as null; updateTimeAgoLabel and the message receiver check for that.
		registerBroadcastReceiver();

		mLBPagerAdapter = new LBPagerAdapter(getSupportFragmentManager());
		// Hands the adapter to the application object so code outside this activity can reach the
		// same fragments.
		mApp.setPagerAdapter(mLBPagerAdapter);
		

		mViewPager.setAdapter(mLBPagerAdapter);
		// With five pages, a limit of four on each side keeps every page alive, so the fragment
		// getters never return a fragment whose page was torn down for being off screen.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				ActionBar actionBar = getActionBar();
				// This calls onTabSelected, which sets the pager to the position it already has,
				// so the two listeners do not keep triggering each other.
				actionBar.setSelectedNavigationItem(position);
				LBUtil.hideSoftKeyboard(LBMainActivity.this);
			
				// The chat popup belongs to the chat page only, so leaving chat for any other page
				// closes it.
				if (position != VIEW_PAGER_CHAT) {
					// The chat popup belongs to the chat page only, so any other page dismisses
					// it.
					mLBPagerAdapter.dismissPopUpWindow();
				}

				mTabPosition = position;
				// Makes onCreateOptionsMenu run again, so the add button follows the new page.
				invalidateOptionsMenu();
				LBLog.v(TAG, "onPageSelected =" + position);
				// Cases mix this class's constants with the adapter's, all in 0 to 4; position 0
				// (timeline) falls through to the default branch.
				switch (position) {
				case VIEW_PAGER_CHAT:
          updateTimeAgoLabel();  
					FlurryAgent.logEvent("View Chat");
					if (mLBPagerAdapter != null) {
						mLBPagerAdapter.scrollChatToBottom();
						updateActivitiesNumberUI();
						// Viewing chat resets the stored unread count to zero.
						mApp.setUnreadMessagesNumber(0);
					}
					break;
				case LBPagerAdapter.FRAGMENT_PARTNER_STATUS:
					break;
				case VIEW_PAGER_ACTIVITIES:
					FlurryAgent.logEvent("View Activities");
					// Opening the activities page clears its badge image.
					updateActivityIcon(false);
					break;
				case LBPagerAdapter.FRAGMENT_MORE:
					FlurryAgent.logEvent("View More");
					break;
				default:
					FlurryAgent.logEvent("View Home");
				}
			}
		});
		setupMenu();
		updateTimeAgoLabel();

		// The launch intent's extras can ask for a starting page through processIntentData.
		Intent intent = getIntent();

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				processIntentData(extras);	
			}
		}
		
		// Status updates start here and also from onStart (when flagged) and
		// applicationDidBecomeActive.
		UserStatusManager.sharedInstance(mApp).startUserStatusUpdate();
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.add_button_action, menu);
        // The add button is hidden on a deactivated account and on any page other than the
        // timeline; for example, with mTabPosition 1 (chat) it is hidden.
        if (LBUtil.isAccountDeactivated(this))
        	menu.findItem(R.id.action_new).setVisible(false);
        else if (mTabPosition != VIEW_PAGER_TIMELINE)
        	menu.findItem(R.id.action_new).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_new:
	        	// The deactivated label serves only as an anchor: registering, opening and
	        	// unregistering in one step builds the menu through onCreateContextMenu, which
	        	// matches the label's id.
	        	registerForContextMenu(mDeactivatedLabel);
	        	openContextMenu(mDeactivatedLabel);
	        	unregisterForContextMenu(mDeactivatedLabel);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		   super.onCreateContextMenu(menu, v, menuInfo);
		   MenuInflater inflater = getMenuInflater();

		   // Only the deactivated label gets the timeline add menu; any other view adds nothing
		   // beyond the superclass menu.
		   switch (v.getId()) {
		   	case R.id.deactivated_label:
		   		inflater.inflate(R.menu.timeline_edit_context_menu, menu);
		       break;
		   	default:
		   		break;
		   }
		   
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
	    // The three timeline context items each start an add screen; anything else goes to the
	    // superclass.
	    switch (item.getItemId()) {
	        case R.id.timeline_add_photo:
	        	addPhotoToTimeLine();
	            return true;
	        case R.id.timeline_add_memo:
	        	addMemoToTimeLine();
	            return true;
	        case R.id.timeline_add_date:
	        	addDateToTimeLine();
	        	return true;
	        default:
	            return super.onContextItemSelected(item);
	    }		
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen: analytics hit, version check, deactivated label
		// refresh, then an asynchronous partner-data fetch.
		sendAnalytic();
		checkUpdate();
		updateUI();
		loadPartnerData();
	}

	private void sendAnalytic() {
		Tracker t = mApp.getTracker();
        t.setScreenName("startScreen");
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private void checkUpdate() {
		// Checks the app version against content at the URL given by LBUtil.getUpdateContentUrl.
		WVersionManager versionManager = new WVersionManager(this);
        versionManager.setVersionContentUrl(LBUtil.getUpdateContentUrl(this));
        versionManager.checkVersion();        
	}

	/**
	 * An item_type of "Message", in any letter case, opens chat and any other non-null type opens
	 * activities, both without animation; a null type or null extras leaves the page alone, and
	 * any exception is only logged.
	 */
	private void processIntentData(Bundle extras) {
		try {
			LBLog.v(TAG, "processIntentData");
			if (extras != null) {
				String type = extras.getString("item_type");
				LBLog.v(TAG, "item_type = " + type);
				
				if (type != null) {
					if (type.equalsIgnoreCase("Message")) {
						mViewPager.setCurrentItem(VIEW_PAGER_CHAT, false);
						
					} else {
						mViewPager.setCurrentItem(VIEW_PAGER_ACTIVITIES, false);
					}
				}
			}
		} catch (Exception ex) {
			LBLog.e(TAG, "processIntentData", ex);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles a new intent delivered to this running activity; null extras are handled inside
		// processIntentData.
		if (intent != null)
			processIntentData(intent.getExtras());
	}

	/**
	 * A deactivated account shows the label with the partner name, or the disconnected text when
	 * there is none; the wording depends on whether this user can reactivate, and an active
	 * account keeps the label invisible.
	 */
	public void updateUI() {
		String partnerName = mApp.getPartnerName();
		if (partnerName == null) {
			partnerName = getString(R.string.disconnected_your_partner);
		}
		
		if (LBUtil.isAccountDeactivated(this)) {
			if (LBUtil.canReactivateAccount(this)) {
				mDeactivatedLabel.setText(getResources().getString(R.string.delete_account_timeline_deactivated_by_you, partnerName));
				
			} else {
				mDeactivatedLabel.setText(getResources().getString(R.string.delete_account_timeline_deactivated_by_partner, partnerName));
			}
      mDeactivatedLabel.setVisibility(View.VISIBLE);
		} else {
			mDeactivatedLabel.setVisibility(View.INVISIBLE);
		}
	}

	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("us.calvofen.action.state.active");
		intentFilter.addAction("us.calvofen.action.state.inactive");
		intentFilter.addAction("us.calvofen.action.state.composing");
		intentFilter.addAction("us.calvofen.action.messages.seen");
		// Turns chat-state broadcasts into mApp.setState values and updates the chat tab badge;
		// messages.seen sets no state.
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LBLog.v(TAG, "mMessageReceiver=" + action);

				String state = null;
				if (action != null) {
					if (action.equals("us.calvofen.action.state.active")) {
						state = "active";
					} else if (action.equals("us.calvofen.action.state.composing")) {
						state = "composing";
					} else if (action.equals("us.calvofen.action.state.inactive")) {
						state = "inactive";
					}

					if (state != null) {
						mApp.setState(state);
					}

					// A seen broadcast clears the badge; a state broadcast sets it only when mApp
					// has unread messages and the chat fragment is not visible.
					if (action.equals("us.calvofen.action.messages.seen")) {
						updateChatIcon(true);
					} else {
						if (mLBPagerAdapter != null && mApp.getUnreadMessagesNumber() > 0 && !mLBPagerAdapter.getChatFragment().isChatFragmentVisible)
							updateChatIcon(false);
					}
				}
				// Runs for every broadcast, even one with no action, so the chat label reflects
				// the newest state.
				updateTimeAgoLabel();
			}
		};

		registerReceiver(mMessageReceiver, intentFilter);

		IntentFilter userLoadedIntentFilter = new IntentFilter();
		userLoadedIntentFilter.addAction("us.calvofen.action.user.loaded");
		mUserLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LBLog.v(TAG, "mUserLoadedReceiver=" + action);

				if (action != null) {
					// Redraws the chat icon from the current badge flag, picking up a changed
					// partner gender, then reloads the partner detail view.
					updateChatIcon();
					mLBPagerAdapter.getPartnerStatusFragment().reloadPartnerDetailView();
				}
			}
		};
		registerReceiver(mUserLoadedReceiver, userLoadedIntentFilter);

		IntentFilter localeIntentFilter = new IntentFilter();
		localeIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		localeIntentFilter.addAction("us.calvofen.action.change.locale");
		// Both the system locale change and the app's own locale action send the current locale's
		// language to the server.
		mLocaleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LBLog.v(TAG, "mLocaleReceiver=" + action);
				updateUserLanguage();
			}
		};
		registerReceiver(mLocaleReceiver, localeIntentFilter);

		IntentFilter activityIntentFilter = new IntentFilter();
		activityIntentFilter.addAction("us.calvofen.action.new.activity");
		mActivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LBLog.v(TAG, "mActivityReceiver=" + action);

				// A new activity badges the activities tab unless that page is already showing;
				// the notification fragment is refreshed in either case.
				if (mTabPosition != VIEW_PAGER_ACTIVITIES)
					updateActivityIcon(true);

				if (mLBPagerAdapter.getNotificationFragment() != null)
					mLBPagerAdapter.getNotificationFragment().onRefresh();
			}
		};
		registerReceiver(mActivityReceiver, activityIntentFilter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is sent through onBackPressed so it also sends the inactive state and the dashboard
		// broadcast.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		}
		// Only back is handled here; other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	private void setupMenu() {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource only fills in the image size in the options
		// and builds no bitmap.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.side_rib1, option);

		int side = option.outWidth;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// finish does not end this method, so the status update check below still runs after a
		// signed-out finish.
		if (!mApp.isSignedIn()) {
			finish();
		}
		
		// A one-shot flag: status updates start once, then the flag is cleared.
		if (mApp.getShouldUpdateUserStatus()) {
			UserStatusManager.sharedInstance(mApp).startUserStatusUpdate();
			mApp.setShouldUpdateUserStatus(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws for a receiver that is not registered; all four calls share
		// one try, so an exception skips the calls after it.
		try {
			unregisterReceiver(mMessageReceiver);
			unregisterReceiver(mUserLoadedReceiver);
			unregisterReceiver(mLocaleReceiver);
			unregisterReceiver(mActivityReceiver);
		} catch (Exception ex) {
			LBLog.e(TAG, ex.toString());
		}
		if (lbDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			lbDatabaseHelper = null;
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass handles the back press first; the inactive state and dashboard refresh
		// broadcast follow it.
		super.onBackPressed();
		LBMessageManager.sendState("inactive");
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * mApp.getState must not be null. Composing and active map to fixed strings, and active also
	 * stamps now as the partner's last online time; otherwise the label comes from the stored last
	 * online time. No stored time, or no adapter yet, leaves the chat label unchanged.
	 */
	public void updateTimeAgoLabel() {
		String timeAgoLabel = null;
		String state = mApp.getState();
		if (state.equals("composing")) {
			timeAgoLabel = getResources().getString(R.string.chat_state_composing);
		} else if (state.equals("active")) {
			timeAgoLabel = getResources().getString(R.string.chat_state_active);
			mApp.setPartnerLastOnlineAt(DateTime.now());
		} else {
			DateTime partnerLastOnlineDateTime = mApp.getPartnerLastOnlineAt();
			if (partnerLastOnlineDateTime != null) {
				timeAgoLabel = LBUtil.getTimeAgoLabelByDateTime(this, mApp.getPartnerLastOnlineAt());
			}
		}

		if (timeAgoLabel != null && mLBPagerAdapter != null) {
			mLBPagerAdapter.getChatFragment().updateTimeAgoLabel(timeAgoLabel);
		}
	}

	/**
	 * Redraws the chat tab icon from isChatIconBubbleShown without changing it, and ignores the
	 * archive flag.
	 */
	public void updateChatIcon() {
		if (isChatIconBubbleShown) {
			if (!mApp.isPartnerMale()) {
				mChatIconImageView.setImageResource(R.drawable.tab_girl_n);
					
			} else {
				mChatIconImageView.setImageResource(R.drawable.tab_boy_n);
			}
			
		} else {
			if (!mApp.isPartnerMale()) {
				mChatIconImageView.setImageResource(R.drawable.tab_girl);
				
			} else {
				mChatIconImageView.setImageResource(R.drawable.tab_boy);
			}
		}

	}
	
	/**
	 * Changes the icon only on a transition: unread while no badge shows sets the "_n" image, read
	 * while a badge shows restores the plain one, and any other pair does nothing; archive mode
	 * blocks both.
	 */
	public void updateChatIcon(boolean isRead) {
		
		if (!mViewArchiveGroup) {
			if (isRead == false && (isChatIconBubbleShown == false)) {
				isChatIconBubbleShown = true;
				if (!mApp.isPartnerMale()) {
					mChatIconImageView.setImageResource(R.drawable.tab_girl_n);
						
				} else {
					mChatIconImageView.setImageResource(R.drawable.tab_boy_n);
				}
				
			} else if (isChatIconBubbleShown && isRead) {
				isChatIconBubbleShown = false;
				if (!mApp.isPartnerMale()) {
					mChatIconImageView.setImageResource(R.drawable.tab_girl);
				} else {
					mChatIconImageView.setImageResource(R.drawable.tab_boy);
				}
			}
		}
	}

	/**
	 * Shows the "_n" activity image for true and the plain one for false, unless archive mode is
	 * on.
	 */
	public void updateActivityIcon(boolean isLatest) {
		if (!mViewArchiveGroup) {
			if (isLatest) {
				mActivityIconImageView.setImageResource(R.drawable.tab_activity_n);
			} else {
				mActivityIconImageView.setImageResource(R.drawable.tab_activity);
			}
		}
	}

	public void updateActivitiesNumberUI() {
		int unReadActivitiesNumber = mApp.getUnreadActivitiesNumber();
	}

	/**
	 * Shows its ARG_SECTION_NUMBER argument as centred text, so it needs arguments set before its
	 * view is created.
	 */
	public static class DummySectionFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return textView;
		}
	}

	/**
	 * Gets the ORMLite helper on first use and keeps it for onDestroy to release.
	 */
	private LBDatabaseHelper getDatabaseHelper() {
		if (lbDatabaseHelper == null) {
			lbDatabaseHelper = OpenHelperManager.getHelper(this, LBDatabaseHelper.class);
		}
		    
		return lbDatabaseHelper;
	}

	/**
	 * Does nothing while a request is already running; the callbacks copy partner fields into
	 * mApp, then refresh the chat label and the partner status fragment.
	 */
	public void loadPartnerData() {
		if (!isLoadingPartnerData) {
			isLoadingPartnerData = true;
			PartnerDataGETRequest get = new PartnerDataGETRequest(this, null, new PartnerDataGETRequest.PartnerDataGETRequestCallback() {

				@Override
				public void onComplete(PartnerData partnerData) {
					// The server's partner id is taken only when no partner is connected; a
					// non-zero id turns on chat and marks user data for reload.
					if (!mApp.isPartnerConnected()) {
						mApp.setPartnerId(partnerData.getPartnerId());
						if (partnerData.getPartnerId() != 0) {
							mLBPagerAdapter.getChatFragment().enableChat();
							mApp.setUserDataLoaded(false);
						}
					}
					
					// Any non-null online value sets the state to active, whatever its content.
					if (partnerData.getPartnerIsOnline() != null) {
						mApp.setState("active");
					}
					
					// Last-online text must match this pattern, a date, a 24-hour time and a zone
					// offset; text that does not parse throws out of this callback.
					DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
					if (partnerData.getPartnerLastOnlineAt() != null) {
						DateTime dt = formatter.parseDateTime(partnerData.getPartnerLastOnlineAt());
						mApp.setPartnerLastOnlineAt(dt);
						LBLog.v(TAG, "PartnerData: partnerLastOnlineAt = " + dt.toString());
					}
					
					PartnerStatus partnerStatus = partnerData.getPartnerStatus();
					// Null or empty status strings are stored as null, so readers of mApp need to
					// check only for null.
					if (partnerStatus.getBattery() != null && !partnerStatus.getBattery().isEmpty()) {
						mApp.setPartnerBattery(partnerStatus.getBattery());
				
					} else {
						mApp.setPartnerBattery(null);
					}
			
					if (partnerStatus.getLatitude() != null && !partnerStatus.getLatitude().isEmpty()) {
						mApp.setPartnerLatitude(partnerStatus.getLatitude());
				
					} else {
						mApp.setPartnerLatitude(null);
					}
			
					if (partnerStatus.getLongitude() != null && !partnerStatus.getLongitude().isEmpty()) {
						mApp.setPartnerLongitude(partnerStatus.getLongitude());
				
					} else {
						mApp.setPartnerLongitude(null);
					}
			
					if (partnerStatus.getTimezone() != null && !partnerStatus.getTimezone().isEmpty()) {
						mApp.setPartnerTimezone(partnerStatus.getTimezone());
				
					} else {
						mApp.setPartnerTimezone(null);
					}
			
					// A missing update time leaves the previously stored value in place.
					if (partnerStatus.getUpdatedAt() != null) {
						mApp.setPartnerUpdatedAt(partnerStatus.getUpdatedAt());
					}

					updateTimeAgoLabel();
					mLBPagerAdapter.getPartnerStatusFragment().onRefreshCompleted();
					// The loading flag is cleared last, after the status fragment has been told
					// the refresh finished.
					isLoadingPartnerData = false;
				}

				@Override
				public void onFailed() {
					mLBPagerAdapter.getPartnerStatusFragment().onRefreshFailed();
					isLoadingPartnerData = false;
				}
			});
			// The auth token travels in the request URL.
			get.execute(LBUtil.getURL(this, LBUrl.GET_PARTNERDATA.setAuthToken(mApp.getAuthToken())));
		}
	}

	@Override
	public void applicationDidBecomeActive() {
		super.applicationDidBecomeActive();
		UserStatusManager.sharedInstance(mApp).startUserStatusUpdate();
	}
	
	private void updateUserLanguage() {
		UserLanguagePUTRequest req = new UserLanguagePUTRequest(this);
		req.execute(LBUtil.getURL(this, LBUrl.UPDATE_USER_ACCOUNT));
	}
	
	/**
	 * Sends the current locale's language as a multipart PUT; the language read at send time is
	 * saved to mApp only in parseResponseFromServer, so local state changes only after a server
	 * response.
	 */
	private class UserLanguagePUTRequest extends NetworkRequestFactory {
		
		private String userLanguage;
		
		public UserLanguagePUTRequest(Context ctx) {
			super(ctx);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {

			HttpPut put = getHttpPut(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			userLanguage = mApp.getUserLanguageFromCurrentLocale();
			// Field names follow the server's nested form-parameter style, sent along with the
			// auth token.
			entity.addPart("user[language]", new StringBody(userLanguage));
			entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

			put.setEntity(entity);
			return put;
		}

		@Override
		public void parseResponseFromServer(String result) {

			mApp.setUserLanguage(userLanguage);
		}
		
		@Override
		public void additionalExceptionHandling(int statusCode) {
			
		}
	}
	
	/**
	 * Asks the server for pending invitations only while the user is not connected.
	 */
	private void updateInvitationsBadge() {
		if (mApp.getUserMode() != DashboardFragment.USER_STATUS_CONNECTED) {
			invitationGETRequest req = new invitationGETRequest(this);
			
			req.execute(LBUtil.getURL(this, LBUrl.GET_INVITATION_FOR_ME.setAuthToken(mApp.getAuthToken())));
		}
	}
	
	/**
	 * Parses the invitation list and shows its size on the action-bar badge.
	 */
	private class invitationGETRequest extends NetworkRequestFactory {

		public invitationGETRequest(Context ctx) {
			super(ctx);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
			
			return getHttpGet(url);
		}

		@Override
		public void parseResponseFromServer(String result) {
			if (result != null) {
				try {		
					ObjectMapper mapper = new ObjectMapper();
			        mapper.registerModule(new JodaModule());
			        
			        // Unknown JSON fields are ignored, so extra server fields do not make the
			        // parse fail.
			        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			        
					// The cast relies on Jackson building an ArrayList for a declared List type.
					invitations = (ArrayList<LBInvitation>) mapper.readValue(result, new TypeReference<List<LBInvitation>>() { });

					if (invitations != null) {
						int invitationsCount = invitations.size();
						
						mApp.setInvitations(invitations);
					 
						// For example, three invitations show a visible badge reading "3", and
						// zero hides the badge.
						if (invitationsCount > 0) {
							mInvitationBadgeWrapper.setVisibility(View.VISIBLE);
							mInvitationBadgeTextView.setText(Integer.toString(invitationsCount));
						} else {
							mInvitationBadgeWrapper.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					// Parse failures are only logged, and the success log lines below still run.
					LBLog.e(TAG, e.toString());
				}
				LBLog.v(TAG, "SIGNUP - Get Invitation Success");
				LBLog.v(TAG, "SIGNUP - Get Invitation = " + result);
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBLog.v(TAG, "SIGNUP - Get Invitation Failed");
		}
	}

	/**
	 * Start AddDateActivity with fromTimeline flag set to true
	 */
	private void addDateToTimeLine() {
		Intent dateIntent = new Intent(this, AddDateActivity.class);
		dateIntent.putExtra("fromTimeline", true);
		startActivityForResult(dateIntent, ActivityHandler.ADD_DATE);
	}
	
	/**
	 * Start AddMemoActivity with fromTimeline flag set to true
	 */

	private void addMemoToTimeLine() {
		Intent memoIntent = new Intent(this, AddMemoActivity.class);
		memoIntent.putExtra("fromTimeline", true);
		startActivityForResult(memoIntent, ActivityHandler.ADD_MEMO);	
	}
	
	/**
	 * Start AddPhotoActivity with fromTimeline flag set to true
	 */
	private void addPhotoToTimeLine() {
		Intent photoIntent = new Intent(this, AddPhotoActivity.class);
		photoIntent.putExtra("fromTimeline", true);
		// Unlike the date and memo screens, the photo screen is started without a request code, so
		// no result comes back to this activity.
		startActivity(photoIntent);	
	}

	/**
	 * Keeps one fragment per page and exposes them so the activity and its receivers can call into
	 * the page that is actually shown.
	 */
	public class LBPagerAdapter extends FragmentPagerAdapter {
		public static final int FRAGMENT_TIMELINE = 0;
		public static final int FRAGMENT_CHAT = 1;
		public static final int FRAGMENT_PARTNER_STATUS = 2;
		public static final int FRAGMENT_NOTIFICATION = 3;
		public static final int FRAGMENT_MORE = 4;
		/**
		 * Each fragment is created once per adapter and handed out by getItem. instantiateItem
		 * records the instance actually paged, which after a recreation is the one the fragment
		 * manager restored.
		 */
		private ChatFragment mChatFragment = new ChatFragment();
		private TimelineFragment mTimelineFragment = new TimelineFragment();
		private PartnerStatusFragment mPartnerStatusFragment = new PartnerStatusFragment();
		private NotificationFragment mNotificationFragment = new NotificationFragment();
		private MorePagesFragment mMorePagesFragment = new MorePagesFragment();

		public LBPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void dismissPopUpWindow() {
			mChatFragment.dismissPopUpWindow();
		}

		public void scrollChatToBottom() {
			mChatFragment.scrollToBottom();
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 4 return the pre-made instances; any other position returns null.
			switch (position) {
			case FRAGMENT_TIMELINE:
				return mTimelineFragment;
			case FRAGMENT_CHAT:
				return mChatFragment;
			case FRAGMENT_PARTNER_STATUS:
				return mPartnerStatusFragment;
			case FRAGMENT_NOTIFICATION:
				return mNotificationFragment;
			case FRAGMENT_MORE:
				return mMorePagesFragment;
			default:
				break;
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass reuses a fragment the fragment manager already holds for this
			// position and calls getItem only when there is none, so the fields are replaced with
			// what is really paged.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
			case FRAGMENT_TIMELINE:
				mTimelineFragment = (TimelineFragment) fragment;
				break;
			case FRAGMENT_CHAT:
				mChatFragment = (ChatFragment) fragment;
				break;
			case FRAGMENT_PARTNER_STATUS:
				mPartnerStatusFragment = (PartnerStatusFragment) fragment;
				break;
			case FRAGMENT_NOTIFICATION:
				mNotificationFragment = (NotificationFragment) fragment;
				break;
			case FRAGMENT_MORE:
				mMorePagesFragment = (MorePagesFragment) fragment;
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 5 total pages.
			return 5;
		}

		public TimelineFragment getTimelineFragment() {
			return mTimelineFragment;
		}

		public void setTimelineFragment(TimelineFragment timelineFragment) {
			this.mTimelineFragment = timelineFragment;
		}

		public ChatFragment getChatFragment() {
			return mChatFragment;
		}

		public void setChatFragment(ChatFragment chatFragment) {
			this.mChatFragment = chatFragment;
		}

		public PartnerStatusFragment getPartnerStatusFragment() {
			return mPartnerStatusFragment;
		}

		public void setPartnerStatusFragment(PartnerStatusFragment partnerStatusFragment) {
			this.mPartnerStatusFragment = partnerStatusFragment;
		}

		public NotificationFragment getNotificationFragment() {
			return mNotificationFragment;
		}

		public void setNotificationFragment(NotificationFragment notificationFragment) {
			this.mNotificationFragment = notificationFragment;
		}

		public MorePagesFragment getMorePagesFragment() {
			return mMorePagesFragment;
		}

		public void setMorePagesFragment(MorePagesFragment morePagesFragment) {
			this.mMorePagesFragment = morePagesFragment;
		}
		
		public void updateTimelineFragment() {
			// Delegates to the tracked timeline fragment, which after a recreation is the restored
			// instance.
			mTimelineFragment.updateAllUi();
		}
	}
}
