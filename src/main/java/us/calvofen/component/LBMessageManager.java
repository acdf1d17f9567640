package us.calvofen.component;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import us.calvofen.LBApplication;
import us.calvofen.adapter.LBMessageAdapter;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.model.LBMessage;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

/**
 * Static entry point of the partner chat. It owns the shared Paho client, starts LBMessageService
 * (which connects and subscribes), publishes messages and states through MqttPublishTask, and
 * applies what LBMessageCallback and MqttPublishTask report to the shared message adapter.
 * init must run first (LBApplication.onCreate).
 */
public class LBMessageManager {

	private static final String TAG = "LBMessageManager";

	/**
	 * what codes of messageHandler; msg.obj is always the LBMessage concerned. MqttPublishTask
	 * sends MESSAGE_PUBLISH_FAILED when a publish failed.
	 */
	public static final int MESSAGE_ARRIVED = 1;
	public static final int MESSAGE_DELIVERED = 2;
	public static final int MESSAGE_PUBLISH_FAILED = 4;

	private static final String ACTION_MQTT_SUBSCRIBE = "us.calvofen.action.mqtt.subscribe";

	private static LBApplication mApp;
	private static MqttClient mMqttClient;

	/**
	 * Delivery tokens of chat messages still waiting for the broker's acknowledgement. Filled by
	 * MqttPublishTask, emptied by LBMessageCallback.deliveryComplete on another thread.
	 */
	private static Map<IMqttDeliveryToken, LBMessage> mMqttTokens = new ConcurrentHashMap<IMqttDeliveryToken, LBMessage>();

	/**
	 * Publishes run one after another, so states and messages reach the partner in the order they
	 * were sent, without holding up the app's other AsyncTasks.
	 */
	private static ExecutorService mPublishExecutor = Executors.newSingleThreadExecutor();

	private static boolean isServiceStarted;

	/**
	 * Runs on the main thread. Received messages are added to the chat list; delivered and failed
	 * messages get their loading and unsent flags updated in the list and in the database.
	 */
	public static Handler messageHandler;

	public static void init(Context context) {
		mApp = (LBApplication) context.getApplicationContext();

		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LBMessage message = (LBMessage) msg.obj;
				if (message == null) {
					return;
				}

				LBMessageAdapter messageAdapter = mApp.getMessageAdapter();
				switch (msg.what) {
				case MESSAGE_ARRIVED:
					LBLog.v(TAG, "message arrived oid=" + message.getOid());
					messageAdapter.add(message);
					break;
				case MESSAGE_DELIVERED:
					LBLog.v(TAG, "message delivered oid=" + message.getOid());
					message.setLoading(false);
					message.setUnsent(false);
					messageAdapter.updateMessageByOid(message);
					LBDatabaseManager.updateMessageUnsentByOid(message);
					break;
				case MESSAGE_PUBLISH_FAILED:
					LBLog.v(TAG, "message unsent oid=" + message.getOid());
					message.setLoading(false);
					message.setUnsent(true);
					messageAdapter.updateMessageByOid(message);
					LBDatabaseManager.updateMessageUnsentByOid(message);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * The client is created on first use with the same client id LBMessageService computes (the
	 * device token, or the auth token when there is none) and kept until stopMqttService.
	 */
	public static synchronized MqttClient getMqttClient() {
		if (mMqttClient == null) {
			String clientId = mApp.getDeviceToken() == null ? mApp.getAuthToken() : mApp.getDeviceToken();
			try {
				mMqttClient = new MqttClient(LBUtil.getMqttBrokerUrl(mApp), clientId, new MemoryPersistence());
			} catch (MqttException e) {
				LBLog.e(TAG, "getMqttClient", e);
			}
		}
		return mMqttClient;
	}

	public static Map<IMqttDeliveryToken, LBMessage> getMqttTokens() {
		return mMqttTokens;
	}

	public static void connectMqtt() {
		subscribeMqtt(mApp);
	}

	/**
	 * The first call starts LBMessageService, which connects and subscribes. Later calls ask the
	 * running service to do so again; it only acts when the client is down.
	 */
	public static void subscribeMqtt(Context context) {
		if (!isServiceStarted) {
			isServiceStarted = true;
			context.startService(new Intent(context, LBMessageService.class));
		} else {
			Intent intent = new Intent();
			intent.setAction(ACTION_MQTT_SUBSCRIBE);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Disconnects the client but keeps the service, so connectMqtt can bring it back. The
	 * disconnect waits for work in flight, so it runs off the calling thread.
	 */
	public static void disconnectMqtt() {
		final MqttClient mqttClient = mMqttClient;
		if (mqttClient != null && mqttClient.isConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mqttClient.disconnect();
						LBLog.v(TAG, "mqtt disconnected");
					} catch (MqttException e) {
						LBLog.e(TAG, "disconnectMqtt", e);
					}
				}
			}).start();
		}
	}

	/**
	 * On sign-out: the service disconnects when it is destroyed, and the client is dropped so the
	 * next account gets one with its own client id.
	 */
	public static void stopMqttService() {
		isServiceStarted = false;
		mApp.stopService(new Intent(mApp, LBMessageService.class));
		synchronized (LBMessageManager.class) {
			mMqttClient = null;
		}
		mMqttTokens.clear();
	}

	/**
	 * The message shows in the chat list at once, marked loading; the handler updates it when the
	 * publish is acknowledged or fails.
	 */
	public static void sendMessage(LBMessage message) {
		mApp.getMessageAdapter().add(message);
		new MqttPublishTask(mApp, messageHandler, message).executeOnExecutor(mPublishExecutor);
	}

	/**
	 * Publishes a status payload ("active", "inactive" or "composing") to the partner.
	 */
	public static void sendState(String state) {
		new MqttPublishTask(mApp, messageHandler, state).executeOnExecutor(mPublishExecutor);
	}
}
