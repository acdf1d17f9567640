/*
 * Uploads the JPEG bytes held in an ActivityHandlerData to S3 as an AsyncTask. doInBackground
 * copies the bytes to a temp file, puts it under a time-stamped key and deletes the file. It
 * records any error in an S3TaskResult. onPostExecute runs on the UI thread and turns that result
 * into a callback, a toast on failure and a final progress value. The key can be read with
 * getImageTempKey once doInBackground has built it.
 */
package us.calvofen.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import us.calvofen.R;
import us.calvofen.model.LBUploadFile;
import us.calvofen.model.S3TaskResult;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class S3PutObjectTask extends AsyncTask<ActivityHandlerData , Integer, S3TaskResult> {
	private static final String TAG = "S3PutObjectTask";

	/**
	 * progress holds STATUS_FAIL or STATUS_COMPLETED when finished, and otherwise a running
	 * percentage starting at STATUS_START.
	 */
	public static final int STATUS_FAIL = -1;
	public static final int STATUS_START = 0;
	public static final int STATUS_COMPLETED = 100;

	private ProgressDialog dialog;
	private int progress = STATUS_START;
	private Context mContext;
	private AmazonS3Client s3Client;
	private String mS3ObjectKey;
	private S3PutObjectCallBack mS3PutObjectCallBack;
	private TaskCallBack mTaskCallBack;

	/**
	 * Receives the final outcome from onPostExecute, on the UI thread.
	 */
	public interface S3PutObjectCallBack {
		void onCompleted();
		void onFailed();
	}
	
	public interface TaskCallBack {
		void onStart();
		void onProcessProgress(int progressValue);
		void onCompleted();
		void onFail();
	}

	public S3PutObjectTask(Context context, AmazonS3Client s3Client, S3PutObjectCallBack s3PutObjectCallBack) {
		mContext = context;
		this.s3Client = s3Client;
		mS3PutObjectCallBack = s3PutObjectCallBack;
	}
	
	public void setTaskCallBack(TaskCallBack taskCallBack) {
		mTaskCallBack = taskCallBack;
	}

	protected void onPreExecute() {
		progress = STATUS_START;
	}

	protected void onProgressUpdate(Integer... progressValue) {		
		 super.onProgressUpdate(progressValue);
	}

	@Override
	protected S3TaskResult doInBackground(final ActivityHandlerData... params) {
		LBLog.v(TAG, "Upload image to S3");

		if (params == null) {
			return null;
		}

		// Only the first element of params is used.
		final ActivityHandlerData mDataObj = params[0];

		final S3TaskResult result = new S3TaskResult();
				
		FileOutputStream fOut = null;
		// The file is created from a new name each run and removed in the finally block, so each
		// task uploads from its own copy.
		final LBUploadFile tempFile = LBUtil.generateNewImageFileName("temp_photo_image");

		try {
			fOut = new FileOutputStream(tempFile);
			
			mDataObj.getBaos().writeTo(fOut);
			
			final String fileName = tempFile.getName();
			LBLog.v(TAG, "Uploading file " + fileName);
			final long fileLength = tempFile.length();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// The key groups uploads by UTC minute ("yyyyMMddHHmm") and makes each one unique
			// through the temp file's UUID.
			String currentUTCDateandTime = sdf.format(new Date());			
			mS3ObjectKey = "photos/temp/" + currentUTCDateandTime + "/" + tempFile.getUuid() + ".jpeg";

			PutObjectRequest por = new PutObjectRequest(LBUtil.getS3Bucket(mContext), mS3ObjectKey, tempFile);

			por.setGeneralProgressListener(new ProgressListener() {
								
					public void progressChanged(ProgressEvent progressEvent) {
							// Each progress event adds bytesTransferred*100/fileLength points, for
							// example 500 bytes of a 2000-byte file adds 25. This runs on the
							// upload thread, not the UI thread.
							progress = progress + (int) Math.ceil((progressEvent.getBytesTransferred() * 100) / fileLength);
				}
			});

			s3Client.putObject(por);


		} catch (Exception e) {
			// Any exception becomes the error message, with toString used when getMessage is null,
			// so onPostExecute can treat a non-null message as failure.
			result.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			// The stream is closed and the temp file deleted whether or not the upload succeeded. A
			// close error is only logged.
			if (fOut != null) {
	            try {
	            	fOut.close();
	            } catch (IOException e) {
	            	LBLog.e(TAG, e.toString());
	            }
	        }
			tempFile.delete();
		}

		return result;
	}

	@Override
	protected void onPostExecute(S3TaskResult result) {
		LBLog.v(TAG, "Upload file task finish. mS3ObjectKey =" + mS3ObjectKey);
		// A non-null error message alone decides failure, and the toast follows the callback.
		if (result.getErrorMessage() != null) {
			progress = STATUS_FAIL;
			LBLog.e(TAG, result.getErrorMessage());
			if (mS3PutObjectCallBack != null) {
				mS3PutObjectCallBack.onFailed();
			}
			LBUtil.alertToast(mContext, mContext.getResources().getString(R.string.error_upload_photo_fail));
		} else {
			if (mS3PutObjectCallBack != null) {
				mS3PutObjectCallBack.onCompleted();
			}
			// progress becomes 100 only after onCompleted returns, so the callback still sees the
			// running value through getProgress.
			progress = STATUS_COMPLETED;			
			LBLog.v(TAG, "Upload file success");
		}
	}
	
	private void updateProgressBar(int value) {
		if (mTaskCallBack!= null) {
			mTaskCallBack.onProcessProgress(value);
		}
	}
	
	/**
	 * Null until doInBackground has built the key.
	 */
	public String getImageTempKey() {
		return mS3ObjectKey;
	}
	
	public int getProgress() {
		return progress;
	}
}
