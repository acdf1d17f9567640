package us.calvofen.model;

import org.joda.time.DateTime;

/**
 * One line of the on-screen log, stamped with the time it was created.
 */
public class LBLogData {

	private DateTime createdAt;
	private String message;

	public LBLogData(String message) {
		this.createdAt = DateTime.now();
		this.message = message;
	}

	public DateTime getCreatedAt() {
		return createdAt;
	}

	public String getMessage() {
		return message;
	}
}
