/*
 * Receives push messages through the GCM base service and turns each one into a status-bar
 * notification, plus broadcasts that tell other screens to show badges. On registration the id is
 * stored on the application object and an action is broadcast so another component can pass it on.
 * Messages are dropped unless the application holds an auth token. The static isNotificationShown
 * flag is set when a notification is posted and cleared by clearNotification; both use the fixed
 * NOTIFICATION_ID, so a new message replaces the previous notification rather than adding one.
 */
package us.calvofen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;

import us.calvofen.network.GCMRegistrationPOST;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBRingtoneUtil;
import us.calvofen.util.PreferenceName;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String TAG = "GCMIntentService";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private LBApplication mApp;
	public static final int NOTIFICATION_ID = 100;
	private GCMRegistrationPOST mRegisterTask;
	/**
	 * Static, so it is shared and readable without an instance; only clearNotification resets it,
	 * not a tap or swipe on the notification.
	 */
	private static boolean isNotificationShown = false;

	public static boolean isNotificationShown() {
		return isNotificationShown;
	}

	public static void clearNotification(Context applicationContext) {
		NotificationManager mNM = (NotificationManager) applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(NOTIFICATION_ID);
		isNotificationShown = false;
	}

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	public void onCreate() {
		// The cast throws ClassCastException unless the application object is an LBApplication.
		mApp = (LBApplication) getApplicationContext();
		super.onCreate();
	};

	@Override
	protected void onError(Context context, String errorId) {
		LBLog.v(TAG, "onError=" + errorId);

	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// With no auth token the message is ignored: no notification, sound or badge broadcast.
		if (mApp.getAuthToken() != null) {
			// Received a message from GCM server.
			LBLog.v(TAG, "onMessage");
			generateNotification(context, intent);
		}
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {

		if (regId != null) {
			LBLog.v(TAG, "regId =" + regId);
			// Stored before the broadcast so a receiver of the registerGCM action can read the id
			// from the application.
			mApp.setGCMRegistrationId(regId);
			
			Intent registerGCMIntent = new Intent();
			registerGCMIntent.setAction("us.calvofen.action.registerGCM");
			mApp.sendBroadcast(registerGCMIntent);
		}

	}

	@Override
	protected void onUnregistered(Context context, String arg1) {

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {

		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Builds the notification from the message and item_type extras, applies the vibrate and LED
	 * preferences, posts it, plays the ringtone and then sends the badge broadcasts.
	 */
	private void generateNotification(Context context, Intent intent) {
		String mMessage = intent
				.getStringExtra("message");
		LBLog.v(TAG, "message = " + mMessage);

		String itemType = intent.getStringExtra("item_type");
		LBLog.v(TAG, "item_type = " + itemType);

		String title = getResources().getString(R.string.calvofen_notification);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.appicon)
				.setContentTitle(title).setContentText(mMessage)
				.setAutoCancel(true);

		boolean isVibrate = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						PreferenceName.NOTIFICATION_VIBRATE.getKey(), true);

		// Vibration defaults to on when the preference is unset; when off, an all-zero pattern is
		// set so nothing vibrates.
		if (!isVibrate) {
			mBuilder.setVibrate(new long[] { 0, 0, 0 });
		} else {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		String ledColor = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PreferenceName.NOTIFICATION_LED_COLOR.getKey(),
						"blue");

		try {
			// The default "blue" is a name Color.parseColor accepts; the LED is on 1500 ms and off
			// 3000 ms.
			mBuilder.setLights(Color.parseColor(ledColor), 1500, 3000);
		} catch (IllegalArgumentException e) {
			// Unparseable color string: the LED color is left unset
		}

		// Creates an Intent for the Activity
		Intent notifyIntent = new Intent(context, LBMainActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.putExtra("item_type", itemType);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds LBMainActivity's declared parent activities beneath it, so back from the opened
		// screen follows that chain.
		stackBuilder.addParentStack(LBMainActivity.class);
		stackBuilder.addNextIntent(notifyIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap delivers the item_type of the latest message.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		isNotificationShown = true;
		LBRingtoneUtil.playUserRingtone(context, true);
		
		// A null item_type or "Message" in any case skips the activity badge; the dashboard badge
		// below is sent for every message.
		if (null != itemType && !itemType.equalsIgnoreCase("Message")) {
			Intent showActivityBadge = new Intent();
			showActivityBadge.setAction("us.calvofen.action.new.activity");
			context.sendBroadcast(showActivityBadge);
		}
		
		Intent showDashboardBadge = new Intent();
		showDashboardBadge.setAction("us.calvofen.action.show.new.badge.dashboard");
		context.sendBroadcast(showDashboardBadge);
	}

	private String getMessageType(String displayText) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Cancels the registration task if one was set.
		if (null != mRegisterTask) {
			mRegisterTask.cancel(true);
		}
		super.onDestroy();
	}
}
