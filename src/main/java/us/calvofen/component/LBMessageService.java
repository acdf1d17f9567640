/*
 * Keeps the app's shared MQTT client connected and subscribed to the user's own topic while the
 * app is in use. onCreate takes the client, the message handler and the broker address from
 * LBMessageManager and LBUtil. It registers a receiver for the re-subscribe action and starts a
 * subscriber thread if the client is down. That thread installs a callback that forwards traffic
 * to the handler through a Messenger, connects with a last-will status message, subscribes, and
 * retries on failure. The isConnected flag is shared between that thread and the receiver, and
 * onDestroy stops both and disconnects the client.
 */
package us.calvofen.component;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

import us.calvofen.LBApplication;
import us.calvofen.model.LBMqttMessage;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class LBMessageService extends Service {

	private static final String TAG = "LBMessageService";
	private MqttClient mMqttClient;
	private Handler mHandler;
	private LBApplication mApp;
	private String mClientId;
	private String mTopic;
	private String mWillTopic;
	private String mServerUri;

	private Thread subscriberThread;
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LBUtil.isNetworkAvailable(context)) {
			}
		}
	};
	/**
	 * Volatile because the subscriber thread sets it and reads it in its loop condition, while the
	 * receiver on the main thread clears it; true ends the retry loop.
	 */
	private volatile boolean isConnected;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LBLog.v(TAG, "start mqtt service");
		mApp = (LBApplication) getApplicationContext();

		mHandler = LBMessageManager.messageHandler;
		mServerUri = LBUtil.getMqttBrokerUrl(this);
		if (mMqttClient == null) {
			mMqttClient = LBMessageManager.getMqttClient();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("us.calvofen.action.mqtt.subscribe");
		// The re-subscribe broadcast starts a new subscriber thread only when the client is down,
		// the app is in use and no subscriber thread is still running.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LBLog.v(TAG, "re-subscribe mqtt");

				isConnected = false;
				if (!mMqttClient.isConnected() && LBUtil.isUsingApp(context)
						&& (subscriberThread == null || !subscriberThread.isAlive())) {
					subscribeMqttTopic();
				}
			}

		};
		registerReceiver(receiver, intentFilter);

		// A service that starts while the app is not in use does not connect here; it waits for
		// the re-subscribe broadcast.
		if (!mMqttClient.isConnected() && LBUtil.isUsingApp(this)) {
			subscribeMqttTopic();
		}
	}

	/**
	 * Each call starts a new thread that retries connect and subscribe every 5 seconds until
	 * subscribe succeeds or onDestroy interrupts it.
	 */
	private void subscribeMqttTopic() {
		subscriberThread = new Thread(new Runnable() {
			@Override
			public void run() {
				do {
					try {
						mClientId = mApp.getDeviceToken() == null ? mApp.getAuthToken() : mApp.getDeviceToken();
						// The subscribed topic is the secret key followed by the user id, and the
						// will topic is the secret key followed by the partner id, which is the
						// topic MqttPublishTask publishes to.
						mTopic = mApp.getSecretKey() + mApp.getUserId();
						mWillTopic = mApp.getSecretKey() + mApp.getPartnerId();

						if (mServerUri == null) {
							LBLog.e(TAG, "mServerUri is null");
						}
						if (mClientId == null) {
							LBLog.e(TAG, "mClientId is null");
						}
						if (mMqttClient == null) {
							mMqttClient = LBMessageManager.getMqttClient();
						}

						// A fresh callback wrapping the shared handler is installed on every
						// attempt, and it replaces any callback set earlier on the same client,
						// including one from MqttPublishTask.
						Messenger messenger = new Messenger(mHandler);
						LBMessageCallback messageCallback = new LBMessageCallback(mApp, messenger);

						mMqttClient.setCallback(messageCallback);
						MqttConnectOptions conOpts = new MqttConnectOptions();
						// With a persistent session the broker keeps this subscription and queued
						// QoS 1 or 2 messages for the client across reconnects.
						conOpts.setCleanSession(false);
						conOpts.setUserName(LBUtil.getMqttServerUsername(mApp));
						conOpts.setPassword(LBUtil.getMqttServerPassword(mApp).toCharArray());

						//set will message
						String willMessage = null;

						// The broker publishes this inactive status to the will topic at QoS 1,
						// not retained, if the connection drops without a clean disconnect.
						LBMqttMessage mqttMessage = new LBMqttMessage();
						mqttMessage.setFrom(mApp.getUserId());
						mqttMessage.setTo(mApp.getPartnerId());
						mqttMessage.setType("status");
						mqttMessage.setState("inactive");

						ObjectMapper mapper = new ObjectMapper();
						mapper.registerModule(new JodaModule());
						try {
							// Only state, to and from are written, the same filter MqttPublishTask
							// uses for status messages.
							FilterProvider filterProvider = new SimpleFilterProvider().addFilter("lbMqttMessageFilter", SimpleBeanPropertyFilter.filterOutAllExcept("state", "to", "from"));
							willMessage = mapper.writer(filterProvider).writeValueAsString(mqttMessage);
							LBLog.v(TAG, "will message=" + willMessage);
						} catch (JsonProcessingException e) {
							LBLog.e(TAG, "enableMqtt", e);
						}
						conOpts.setWill(mMqttClient.getTopic(mWillTopic), willMessage.getBytes(), 1, false);

						// A retry after a failed subscribe on a live connection skips connect,
						// because Paho throws when connect is called on a client that is already
						// connected.
						if (!mMqttClient.isConnected()) {
							mMqttClient.connect(conOpts);
						}

						LBLog.v(TAG, "Subscribing mTopic=" + mTopic);
						mMqttClient.subscribe(mTopic);
						LBLog.v(TAG, "subscribe success");
						isConnected = true;

					} catch (MqttException e) {
						Log.v(TAG, e.toString());
						isConnected = false;

						try {
							// A failed connect or subscribe waits 5 seconds before the next pass
							// of the loop.
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							Log.v(TAG, e1.toString());
							// Catching InterruptedException clears the thread's interrupt flag, so
							// it is set again here for the loop condition to see it and end the
							// thread.
							Thread.currentThread().interrupt();
						}
					}
				} while (!isConnected && !Thread.currentThread().isInterrupted());
			}
		});

		subscriberThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LBLog.v(TAG, "destroying mqtt service...");
		unregisterReceiver(receiver);
		receiver = null;
		if (subscriberThread != null) {
			// The interrupt wakes a thread that is in its 5 second sleep, and the loop then exits
			// at its condition instead of retrying.
			subscriberThread.interrupt();
		}
		if (mMqttClient != null && mMqttClient.isConnected()) {
			try {
				mMqttClient.disconnect();
			} catch (MqttException e) {
				LBLog.e(TAG, "onDestroy", e);
			}
		}
	}

}
