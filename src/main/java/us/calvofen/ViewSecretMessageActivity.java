package us.calvofen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.google.gson.Gson;

import java.util.Date;

import us.calvofen.component.LBScratchSurfaceView;
import us.calvofen.model.LBMessage;
import us.calvofen.model.LBSecretMessage;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

/**
 * Opens a scratchcard chat message (the "message" extra). Its content is the LBSecretMessage JSON
 * that AddScratchcardFromChatActivity made: either a text, or the S3 key of a photo, which is
 * shown through a presigned URL. The card lies under a scratch layer; scratching it here reports
 * nothing to the server (the layer runs in test mode, it belongs to no coupon).
 */
public class ViewSecretMessageActivity extends LBActivity {

	private static final String TAG = "ViewSecretMessageActivity";

	private TextView textView;
	private ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_secret_message);
		setTitle(R.string.secret_message_title);

		textView = (TextView) findViewById(R.id.secret_message_textView);
		imageView = (ImageView) findViewById(R.id.secret_message_imageView);

		LBScratchSurfaceView scratchView = (LBScratchSurfaceView) findViewById(R.id.secret_message_scratch_view);
		scratchView.setTest(true);
		scratchView.setScratchable(true);

		LBMessage message = getIntent().getParcelableExtra("message");
		if (message != null && message.getContent() != null) {
			LBSecretMessage secretMessage = null;
			try {
				secretMessage = new Gson().fromJson(message.getContent(), LBSecretMessage.class);
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}

			if (secretMessage != null) {
				if (secretMessage.getS3Key() != null) {
					textView.setVisibility(View.GONE);
					showImage(secretMessage.getS3Key());
				} else {
					imageView.setVisibility(View.GONE);
					textView.setText(secretMessage.getText());
				}
			}
		}
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	private void showImage(final String s3Key) {
		AmazonUtil.getS3Client(this, new AmazonUtil.GetS3ClientCallback() {
			@Override
			public void onGetS3ClientSuccess(AmazonS3Client s3Client) {
				new PresignedUrlTask(s3Client).execute(s3Key);
			}

			@Override
			public void onGetS3ClientFailed() {
				LBUtil.alertToast(ViewSecretMessageActivity.this, getString(R.string.error_something_wrong_description));
			}
		});
	}

	/**
	 * Makes a one-hour presigned URL for the photo's S3 key and shows the photo from it.
	 */
	private class PresignedUrlTask extends AsyncTask<String, Void, String> {

		private AmazonS3Client s3Client;

		public PresignedUrlTask(AmazonS3Client s3Client) {
			this.s3Client = s3Client;
		}

		@Override
		protected String doInBackground(String... keys) {
			try {
				GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(
						LBUtil.getS3Bucket(ViewSecretMessageActivity.this), keys[0]);
				request.setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 60));
				return s3Client.generatePresignedUrl(request).toString();
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			if (url != null && !isFinishing()) {
				imageLoader.displayImage(url, imageView);
			}
		}
	}
}
