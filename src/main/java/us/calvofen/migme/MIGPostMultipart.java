/*
 * Runs avatar uploads off the main thread. Each URL given to execute gets a form POST with a
 * "jsondata" text part and the file as a "filedata" part, sent with a bearer token. doInBackground
 * calls uploadAvatarToMigme for each URL and turns any thrown exception into onFailure, stopping
 * at the first one. Callbacks are invoked on the background thread, so UI work inside them must be
 * moved to the main thread.
 */
package us.calvofen.migme;

import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.util.LBLog;

/**
 * Uploads an avatar image to migme as a multipart POST request.
 *
 * The response's "error.errno" is 0 when the picture was uploaded successfully;
 * any other value is reported with the response's error message.
 */
public final class MIGPostMultipart extends AsyncTask<String, Void, String>
{
	// ********************************************************************************
	// Constants
	// ********************************************************************************

	private static final String TAG = "MIGPostMultipart";
	/**
	 * Every file part is labelled image/png, whatever the file actually holds.
	 */
	private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

	// ********************************************************************************
	// Fields
	// ********************************************************************************

	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Set once in the constructor and read by every upload, so several URLs all receive the same
	 * payload.
	 */
	private String jsondata;
	private File filedata;
	private String accessToken;
	private MIGPostCallback callback;

	// ********************************************************************************
	// Callback
	// ********************************************************************************

	public interface MIGPostCallback
	{
		/**
		 * Each URL leads to onComplete, to onFailure, or, when the body is null, to neither.
		 */
		void onComplete();
		void onFailure(String errorMessage);
	}

	// ********************************************************************************
	// Constructor
	// ********************************************************************************

	public MIGPostMultipart(String jsonData, File fileData, String accessToken, MIGPostCallback migBackgroundPostCallback)
	{
		this.jsondata = jsonData;
		this.filedata = fileData;
		this.accessToken = accessToken;
		callback = migBackgroundPostCallback;
	}

	// ********************************************************************************
	// AsyncTask methods
	// ********************************************************************************
	@Override
	protected String doInBackground(String... urls)
	{
		// Uploads run in order. A failure reported inside uploadAvatarToMigme does not stop the
		// loop; only a thrown exception does.
		for (String url : urls)
		{
			try
			{
				uploadAvatarToMigme(url);
			}
			catch (Exception e)
			{
				// Network or I/O errors end here and are reported through onFailure.
				callback.onFailure(e.toString());
				return null;
			}
		}
		// The task's result is always null; outcomes reach the caller only through the callback.
		return null;
	}

	// ********************************************************************************
	// Methods
	// ********************************************************************************

	public void uploadAvatarToMigme(String url) throws Exception
	{
		RequestBody requestBody = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("jsondata", jsondata)
				.addFormDataPart("filedata",
						filedata.getName(),
						RequestBody.create(MEDIA_TYPE_PNG, filedata))
				.build();

		Request request = new Request.Builder()
				.header("Authorization", "Bearer " + accessToken)
				.url(url)
				.post(requestBody)
				.build();

		Response response = client.newCall(request).execute();
		// OkHttp's body().string() reads and closes the body, so it can be read only this once.
		String responseString = response.body().string();
		LBLog.v(TAG, "response.body().string() = " + responseString);
		// A non-2xx status passes the raw body to onFailure without parsing it.
		if (!response.isSuccessful())
		{
			callback.onFailure(responseString);
		}
		else if(responseString != null)
		{
			try
			{
				JSONObject topLevelJSONOBject = new JSONObject(responseString);
				JSONObject err = topLevelJSONOBject.getJSONObject("error");
				// Example: {"error":{"errno":0}} calls onComplete, and
				// {"error":{"errno":5,"message":"Too large"}} passes "Too large" to onFailure. A
				// missing "error" object, or a nonzero errno without "message", throws and reaches
				// the catch below.
				int errno = err.getInt("errno");
				if (errno == 0)
				{
					callback.onComplete();
				}
				else
				{
					String errmsg = err.getString("message");
					callback.onFailure(errmsg);
				}
			}
			catch (JSONException e)
			{
				// A reply that is not the expected JSON is reported through onFailure.
				e.printStackTrace();
				callback.onFailure(responseString);
			}
		}
		else
		{
			// No callback fires in this branch.
			LBLog.v(TAG, "Couldn't get any data from the url");
		}
	}
}
