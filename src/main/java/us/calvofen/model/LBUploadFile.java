package us.calvofen.model;

import java.io.File;

/**
 * A temporary image file for an S3 upload. The uuid names the uploaded object, so uploads made in
 * the same minute get different keys.
 */
public class LBUploadFile extends File {

	private String uuid;

	public LBUploadFile(File parent, String child, String uuid) {
		super(parent, child);
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
