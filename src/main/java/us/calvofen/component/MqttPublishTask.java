/*
 * Publishes one MQTT message from the user to the partner's topic on a background thread, either a
 * chat message passed in or a presence status. The constructor reads the topic, which is the
 * secret key plus the partner id, from the application. doInBackground builds an LBMqttMessage,
 * serializes it to JSON with Jackson and publishes it at QoS 1 on the shared client from
 * LBMessageManager. For chat messages the delivery token is recorded against the message in a
 * shared map. onPostExecute reports a failed chat publish back to the handler.
 */
package us.calvofen.component;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

import us.calvofen.LBApplication;
import us.calvofen.model.LBMessage;
import us.calvofen.model.LBMqttMessage;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class MqttPublishTask extends AsyncTask<LBMessage, Integer, String> {
	private static final String TAG = "MqttPublishTask";
	private Handler mHandler;
	private Messenger mMessenger;
	private String mClientId;
	private String mTopic;
	private LBApplication mApp;
	private Context mContext;
	private String mType;
	private String mServerUri;
	private LBMessage mLBMessage;
	private String mState;
	private static final int QOS_LEVEL = 1;
	private boolean isSuccess;

	public MqttPublishTask(Context context, Handler handler, LBMessage msg) {
		mContext = context;
		// The context must be the LBApplication instance itself, because the cast fails for any
		// other context.
		mApp = (LBApplication) context;
		mHandler = handler;
		mLBMessage = msg;

		init();
	}

	/**
	 * Status-only task: with no LBMessage, the payload is a status that carries this state.
	 */
	public MqttPublishTask(Context context, Handler handler, String state) {
		mContext = context;
		mApp = (LBApplication) context;
		mHandler = handler;
		mState = state;

		init();
	}

	private void init() {
		mServerUri = LBUtil.getMqttBrokerUrl(mContext);

		mClientId = mApp.getAuthToken();
		LBLog.v(TAG, "mClientId =" + mClientId);
		mTopic = mApp.getSecretKey() + mApp.getPartnerId();
		LBLog.v(TAG, "mTopic =" + mTopic);
	}

	@Override
	protected String doInBackground(LBMessage... dummy) {
		String msg = null;
		if (mTopic == null) {
			return msg;
		}

		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JodaModule());
			String messageString = null;

			try {
				LBMqttMessage mqttMessage = new LBMqttMessage();
				if (mLBMessage != null) {
					mqttMessage.setBody(mLBMessage.getContent());
					mqttMessage.setOid(mLBMessage.getOid());
				}

				mqttMessage.setDateTime(LBUtil.getServerDateTime(mApp));
				mqttMessage.setFrom(mApp.getUserId());
				mqttMessage.setTo(mApp.getPartnerId());

				// Example: the chat constructor leaves mState null, so the state is active and the
				// type is the message's own or text; the status constructor gives type status with
				// the state passed in.
				if (mState != null) {
					mqttMessage.setState(mState);
				} else {
					mqttMessage.setState("active");
				}

				if (mLBMessage != null) {
					if (mLBMessage.getType() != null) {
						mType = mLBMessage.getType();
					} else {
						mType = "text";
					}
				} else {
					mType = "status";
				}
				mqttMessage.setType(mType);

				// Status payloads keep only state, to and from, while for other types
				// serializeAllExcept with no names keeps every property.
				if (mType.equals("status")) {
					FilterProvider filterProvider = new SimpleFilterProvider().addFilter("lbMqttMessageFilter", SimpleBeanPropertyFilter.filterOutAllExcept("state", "to", "from"));
					messageString = mapper.writer(filterProvider).writeValueAsString(mqttMessage);
				} else {
					FilterProvider filterProvider = new SimpleFilterProvider().addFilter("lbMqttMessageFilter", SimpleBeanPropertyFilter.serializeAllExcept());
					messageString = mapper.writer(filterProvider).writeValueAsString(mqttMessage);
				}
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}

			LBLog.v(TAG, "PUBLISH " + messageString);

			if (messageString == null) {
				return "publish failed";
			}

			// setCallback replaces any callback on the shared client, so deliveries and arrivals
			// after this go to a callback that reports to this task's handler.
			MqttClient mqttClient = LBMessageManager.getMqttClient();
			mMessenger = new Messenger(mHandler);
			LBMessageCallback messageCallback = new LBMessageCallback(mContext, mMessenger);
			mqttClient.setCallback(messageCallback);

			MqttTopic mqttTopic = mqttClient.getTopic(mTopic);
			MqttMessage mqttMessage = new MqttMessage(messageString.getBytes());
			mqttMessage.setQos(QOS_LEVEL);
			mqttMessage.setRetained(false);
			// The delivery token is stored while the map is locked, and deliveryComplete takes the
			// same lock, so an acknowledgement that arrives at once still finds its message.
			Map<IMqttDeliveryToken, LBMessage> mqttTokenHashMap = LBMessageManager.getMqttTokens();
			synchronized (mqttTokenHashMap) {
				IMqttDeliveryToken deliveryToken = mqttTopic.publish(mqttMessage);
				// Status publishes get no entry in the token map.
				if (!mType.equals("status")) {
					mqttTokenHashMap.put(deliveryToken, mLBMessage);
				}
			}
		} catch (MqttException e) {
			msg = "publish failed";
			LBLog.e(TAG, e.toString());

			try {
				LBLog.v(TAG, "wait 5 seconds to resend...");
				// The sleep only delays the result: onPostExecute and the failure report run 5
				// seconds later, and nothing is resent here.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				LBLog.e(TAG, "InterruptedException", e1);
			}
			return msg;
		}

		msg = "publish success";
		// isSuccess is set only here, after publish returned; every early return leaves it false.
		isSuccess = true;
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			LBLog.v(TAG, result);
		}

		// A failed message publish sends the message to the handler. This happens only
		// if the messenger was created, so a failure before publishing sends nothing.
		if (mState == null && !isSuccess) {
			Message msg = Message.obtain(null, LBMessageManager.MESSAGE_PUBLISH_FAILED);
			// The failed LBMessage travels to the handler in obj.
			msg.obj = mLBMessage;
			if (mMessenger != null) {
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					LBLog.e(TAG, "onPostExecute", e);
				}
			}
		}
	}
}
