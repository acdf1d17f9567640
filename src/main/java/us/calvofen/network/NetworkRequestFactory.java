package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

/**
 * A parent for all other network class which uses AsyncTask
 */
public abstract class NetworkRequestFactory extends AsyncTask<String, Void, String> {
	private static final String TAG = "NetworkRequestFactory";
	
	protected Context context;
	protected LBApplication mApp;
	protected LBProgressDialog dialog;
	private ProgressBar progressBar;
	protected Exception exception = null;
	
	protected boolean showError;
	protected boolean toast;
	
	protected int retryCount = 0;  // number of times to retry, default is 0
	private int executionCount = 0;  // number of time executed
	/**
	 * Starts at 0 and is only set when a response arrives. After a failed attempt it keeps the
	 * previous attempt's value.
	 */
	private int statusCode;
	
	
	public NetworkRequestFactory(Context context) {
		this(context, (LBProgressDialog)null);
	}
	
	public NetworkRequestFactory(Context context, LBProgressDialog dialog) {
		this(context, dialog, false);
	}
	
	public NetworkRequestFactory(Context context, LBProgressDialog dialog, boolean showError) {
		this(context, dialog, showError, true);		
	}
	
	public NetworkRequestFactory(Context context, LBProgressDialog dialog, boolean showError, boolean toast) {
		this(context, dialog, showError, true, 0);		
	}
	
	/**
	 * The context's application context must be an LBApplication, or the cast throws.
	 */
	public NetworkRequestFactory(Context context, LBProgressDialog dialog, boolean showError, boolean toast, int retryCount) {
		this.mApp = (LBApplication) context.getApplicationContext();
		this.context = context;
		this.dialog = dialog;
		this.showError = showError;
		this.toast = toast;
		this.retryCount = retryCount;
	}

	public NetworkRequestFactory(Context context, ProgressBar progressBar, boolean showError, boolean toast) {
		this(context, (LBProgressDialog)null, showError, true, 0);
		this.progressBar = progressBar;		
	}
	

	/**
	 * Runs on the worker thread. Returns the body of the first URL that answers 200, or the last
	 * answer once no retry is left. Returns null when the task is cancelled or every attempt threw.
	 */
	@Override
	protected final String doInBackground(String... urls) {		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
		boolean retry = true;
		
		// keep going until a request returns or no retry is left
		while(retry) {
			// Cleared on each pass so an exception from an earlier attempt does not reach
			// onPostExecute after a later success.
			exception = null;
			
			// if the task has been canceled, do not do anything anymore!
			if(isCancelled()) {
				return null;
			}
			
			for(String stringUrl : urls) {
				try {
					HttpUriRequest httpRequest = sendDataToServer(stringUrl);
					HttpResponse response = client.execute(httpRequest);
					
					// set status code
					statusCode = response.getStatusLine().getStatusCode();
					
					// The whole body is held in memory. toString() decodes it with the platform
					// default charset.
					ByteArrayOutputStream out = new ByteArrayOutputStream();				
					response.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();
					if (statusCode == HttpStatus.SC_OK || executionCount >= retryCount) {
						return responseString;
					}
				} catch (Exception e) {
					e.printStackTrace();
					LBLog.e(TAG, e.toString());
					exception = e;
				} finally {
					// This also runs after the return above, so every attempt is counted. With one
					// URL, retryCount 2 allows up to 3 attempts, 10 seconds apart, while the
					// status is not 200.
					executionCount ++;
					// if the call was not successful and retry count still left, sleep
					if (statusCode != HttpStatus.SC_OK && executionCount <= retryCount) {
						try {
							// Blocks only the worker thread. An interrupt just ends the wait
							// early.
							Thread.sleep(10000); // sleep 10 secs
						} catch (InterruptedException e) {
							// do nothing
						}
					} else {
						retry = false;
					}
				}
			}
		}
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return null;
		
	}

	protected HttpPost getHttpPost(String url) {
		HttpPost httpPost = new HttpPost(url);
		HTTPBuilder.setParameter(httpPost);
		return httpPost;
	}
	
	protected HttpGet getHttpGet(String url) {
		HttpGet httpGet = new HttpGet(url);
		HTTPBuilder.setParameter(httpGet);
		return httpGet;
	}
	
	protected HttpPut getHttpPut(String url) {
		HttpPut httpPut = new HttpPut(url);
		HTTPBuilder.setParameter(httpPut);
		return httpPut;
		
	}
	
	protected HttpDelete getHttpDelete(String url) {
		HttpDelete httpDelete = new HttpDelete(url);
		HTTPBuilder.setParameter(httpDelete);
		return httpDelete;
		
	}

	public abstract HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException;	

	/**
	 * Each request gets its own params with a 30 s connect timeout and a 30 s read timeout. They
	 * surface as ConnectTimeoutException and SocketTimeoutException in handleConnectionException.
	 */
	public static class HTTPBuilder {

		private static final int SOCKET_TIMEOUT = 30 * 1000;

		private static final int CONNECTION_TIMEOUT = 30 * 1000;

		public static void setParameter(HttpGet httpObj) {
			httpObj.setParams(getHttpParams());
		}

		public static void setParameter(HttpPut httpObj) {
			 httpObj.setParams(getHttpParams());
		}
		
		public static void setParameter(HttpDelete httpObj) {
			 httpObj.setParams(getHttpParams());
		}

		public static void setParameter(HttpPost httpObj) {
			httpObj.setParams(getHttpParams());
		}

		private static HttpParams getHttpParams() {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
			return httpParameters;
		}
	}	
	
	/**
	 * Runs on the UI thread. Order: hide the dialog and progress bar, check for a connection
	 * exception, then let the status code choose between the error hooks and
	 * parseResponseFromServer.
	 */
	@Override
	protected final void onPostExecute(String responseBody) {
		String contentFromServer = null;
		
		boolean continueOp = true;
		
		// only touch the dialog and progress bar while the activity is still alive
		if(Activity.class.isInstance(this.context)){
			Activity act = (Activity) this.context;
			if(act != null && !act.isFinishing()){
				/*
				 * If dialog is not null, close it
				 */
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
						dialog = null;
					}catch(Exception ex) {
						// do nothing...
					}
					
				}
				/*
				 * If progressBar is not null, hide it
				 */
				if (progressBar != null) {
					try {
						progressBar.setVisibility(View.INVISIBLE);
					}catch(Exception ex) {
						// do nothing...
					}
					
				}
			}
		}
		
		/*
		 * HANDLE CONNECTION EXCEPTION			 
		 */						
		continueOp = !handleConnectionException(context, exception, showError, toast);
		
		/*
		 * START OF EXCEPTION HANDLING 
		 */
		switch(statusCode) {	
		case 200:
			contentFromServer = responseBody;
			break;
		case 401:
			contentFromServer = null;
			continueOp = false;
			if(!continueOp && Activity.class.isInstance(context)) {
				LBUtil.signInFailAlertbox(context,
						context.getResources().getString(R.string.sign_in_failed_title),
						context.getResources().getString(R.string.sign_in_failed_description));
			}
			break;
		case 400:
		case 403:
			contentFromServer = null;
			continueOp = false;
			// The body can be null when the request produced no response.
			if (responseBody != null) {
				try {
					JSONObject obj = new JSONObject(responseBody);

					// no message when an error_type is given
					if (obj.has("error")
							&& Activity.class.isInstance(context)
							&& !obj.has("error_type")) {
						LBUtil.alertToastLong(context, obj.optString("error"));
					}

					if (obj.has("errors")
							&& Activity.class.isInstance(context)) {
						// only the first error is shown
						JSONArray errorArray = obj.optJSONArray("errors");
						if(errorArray.length() >0){
							LBUtil.alertToastLong(context, errorArray.getString(0));
						}
					}						
				} catch (JSONException e) {
					LBLog.e(TAG, "error 400", e);
				}
			}
			break;
		case 404:
			contentFromServer = null;
			continueOp = false;

			if (responseBody != null) {
				try {
					JSONObject obj = new JSONObject(responseBody);

					if (obj.has("error")
							&& Activity.class.isInstance(context)) {
						LBUtil.alertToastLong(context, obj.optString("error"));
					}
				} catch (JSONException e) {
					LBLog.e(TAG, "error 404", e);
				}
			}
			break;
		case 500:
		case 502:			
			if(showError && Activity.class.isInstance(context)) {
				LBUtil.alertToast(context, context.getResources().getString(R.string.error_something_wrong_description));
			}
			contentFromServer = null;
			continueOp = false;						
			break;			
		// Any other status passes the body through unchanged. This includes 0 when no response
		// ever arrived, but then a connection exception has already made continueOp false.
		default:
			contentFromServer = responseBody;
			break;
		}
		/*
		 *  END OF EXCEPTION HANDLING
		 */

		/*
		 *  CALL ABSTRACT METHODS
		 */
		// on any error call the exception handlers, otherwise pass the content on
		if(continueOp == false) {
			// Both overloads are always called. The two-argument one does nothing unless a
			// subclass overrides it.
			additionalExceptionHandling(statusCode);
			additionalExceptionHandling(statusCode, responseBody);
		} else {
			parseResponseFromServer(contentFromServer);
		}
	}
	
	/**
	 * 
	 * @param parameter the response body when the request had no error
	 */
	public abstract void parseResponseFromServer(String parameter);

	/**
	 * 
	 * @param statusCode the http status code
	 */
	public abstract void additionalExceptionHandling(int statusCode);
	
	/**
	 * responseBody may be null.
	 */
	public void additionalExceptionHandling(int statusCode, String responseBody){
		// does nothing, override if you need this
	}
	
	/**
	 * Handles exception when there is a connection problem.
	 * @return true if there was an exception
	 */
	public static boolean handleConnectionException(Context context, Exception e, boolean showError, boolean toast) {
	   // Returns true for any non-null exception. A message is shown only when showError is set
	   // and the context is an Activity.
	   boolean hasException = true;	   
	   
	   // Connect and read timeouts show a server-busy toast. A refused host connection shows a
	   // no-network dialog. Any other exception shows a network-interrupted toast.
	   if (e != null) {		
			if (e instanceof ConnectTimeoutException) {
				// This is time-out exception
				// Perform only when with Activity instance
				if (showError && Activity.class.isInstance(context)) {	
					LBUtil.alertToastLong(context, context.getResources().getString(R.string.error_server_busy_description));
				}
			}else if (e instanceof SocketTimeoutException) {
				// Read timed out
				// Perform only when with Activity instance
				if (showError && Activity.class.isInstance(context)) {	
					LBUtil.alertToastLong(context, context.getResources().getString(R.string.error_server_busy_description));
				}
			}else if (e instanceof HttpHostConnectException) {
				// No Internet connection
				if (showError && Activity.class.isInstance(context)) {	
					LBUtil.alertbox(context,
							context.getResources().getString(R.string.error_no_network_connection_title),
							context.getResources().getString(R.string.error_no_network_connection_description));
				}
			}else {
				if (showError && Activity.class.isInstance(context)) {	
					LBUtil.alertToastLong(context, context.getResources().getString(R.string.error_network_interrupted));
				}
			}			
		} else {
			hasException = false;
		}
		return hasException;
	}
}
