package us.calvofen.model;

/**
 * Content of a scratchcard chat message, turned into JSON with Gson (field names are the keys).
 * A text card sets only the text, a photo card only the S3 key of the uploaded image.
 */
public class LBSecretMessage {

	private String text;
	private String s3Key;

	public LBSecretMessage(String text, String s3Key) {
		this.text = text;
		this.s3Key = s3Key;
	}

	public String getText() {
		return text;
	}

	public String getS3Key() {
		return s3Key;
	}
}
