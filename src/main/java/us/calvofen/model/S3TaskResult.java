package us.calvofen.model;

/**
 * Outcome of an S3 upload task. A null error message means the upload succeeded.
 */
public class S3TaskResult {

	private String errorMessage = null;

	public S3TaskResult() {
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
