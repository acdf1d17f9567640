package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 * The MQTT payload exchanged between partners. A "status" payload carries only state, to and
 * from (the writer applies "lbMqttMessageFilter" to keep just those); a chat payload carries every
 * property, with type text, sticker, photo or scratchcard and the message content as body.
 * Serializing needs a FilterProvider that defines "lbMqttMessageFilter".
 */
@JsonFilter("lbMqttMessageFilter")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBMqttMessage {

	@JsonProperty("type")
	private String type;

	/**
	 * "active", "inactive" or "composing".
	 */
	@JsonProperty("state")
	private String state;

	@JsonProperty("from")
	private int from;

	@JsonProperty("to")
	private int to;

	@JsonProperty("body")
	private String body;

	@JsonProperty("oid")
	private String oid;

	@JsonSerialize(using = LBDateTimeSerializer.class)
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonProperty("date_time")
	private DateTime dateTime;

	public LBMqttMessage() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(DateTime dateTime) {
		this.dateTime = dateTime;
	}
}
