package us.calvofen.component;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.joda.time.DateTime;

import us.calvofen.LBApplication;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.model.LBMessage;
import us.calvofen.model.LBMqttMessage;
import us.calvofen.util.LBLog;

/**
 * Receives the partner's payloads on this user's topic. Every payload's state is broadcast as
 * "us.calvofen.action.state.<state>"; a chat payload (any type but "status") is also stored,
 * counted as unread and handed to the messenger as LBMessageManager.MESSAGE_ARRIVED. Broker
 * acknowledgements of our own chat messages go to the messenger as MESSAGE_DELIVERED.
 * Callbacks run on Paho's thread.
 */
public class LBMessageCallback implements MqttCallback {

	private static final String TAG = "LBMessageCallback";

	private Context mContext;
	private Messenger mMessenger;

	public LBMessageCallback(Context context, Messenger messenger) {
		mContext = context.getApplicationContext();
		mMessenger = messenger;
	}

	/**
	 * Asks LBMessageService to connect and subscribe again.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		LBLog.v(TAG, "connectionLost " + cause);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("us.calvofen.action.mqtt.subscribe");
		mContext.sendBroadcast(broadcastIntent);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		LBMessage lbMessage;
		// MqttPublishTask holds this lock from publish until the token is stored.
		synchronized (LBMessageManager.getMqttTokens()) {
			lbMessage = LBMessageManager.getMqttTokens().remove(token);
		}
		LBLog.v(TAG, "deliveryComplete token=" + token.hashCode() + " found=" + (lbMessage != null));

		if (lbMessage != null) {
			sendToHandler(LBMessageManager.MESSAGE_DELIVERED, lbMessage);
		}
	}

	/**
	 * A payload that cannot be parsed is logged and dropped; throwing here would make Paho close
	 * the connection.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		String payload = new String(message.getPayload(), "UTF-8");
		LBLog.v(TAG, "messageArrived topic=" + topic + " payload=" + payload);

		LBMqttMessage mqttMessage;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JodaModule());
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mqttMessage = mapper.readValue(payload, LBMqttMessage.class);
		} catch (Exception e) {
			LBLog.e(TAG, "messageArrived", e);
			return;
		}

		if (mqttMessage.getType() != null && !mqttMessage.getType().equals("status")) {
			LBMessage lbMessage = new LBMessage();
			lbMessage.setUserId(mqttMessage.getFrom());
			lbMessage.setType(mqttMessage.getType());
			lbMessage.setContent(mqttMessage.getBody());
			lbMessage.setOid(mqttMessage.getOid());
			// The chat list sorts by creation time, so a payload without one gets the arrival time.
			lbMessage.setCreatedAt(mqttMessage.getDateTime() != null ? mqttMessage.getDateTime() : new DateTime());
			lbMessage.setLoading(false);
			lbMessage.setUnsent(false);

			LBDatabaseManager.create(lbMessage);

			LBApplication app = (LBApplication) mContext;
			app.setUnreadMessagesNumber(app.getUnreadMessagesNumber() + 1);

			sendToHandler(LBMessageManager.MESSAGE_ARRIVED, lbMessage);
		}

		if (mqttMessage.getState() != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("us.calvofen.action.state." + mqttMessage.getState());
			mContext.sendBroadcast(broadcastIntent);
		}
	}

	private void sendToHandler(int what, LBMessage lbMessage) {
		Message msg = Message.obtain(null, what);
		msg.obj = lbMessage;
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			LBLog.e(TAG, "sendToHandler", e);
		}
	}
}
