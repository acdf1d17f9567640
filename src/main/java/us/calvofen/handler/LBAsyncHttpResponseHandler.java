/*
 * Base response handler that holds the calling activity, its application object and an optional
 * progress dialog. It adds labelled logging overloads that subclasses call from their own
 * onSuccess and onFailure, and it closes the dialog when the request finishes.
 */
package us.calvofen.handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import us.calvofen.LBActivity;
import us.calvofen.LBApplication;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.LBLog;

public class LBAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
	private static final String TAG = "LBAsyncHttpResponseHandler";
	protected LBActivity mActivity;
	protected LBApplication mApp;
	protected LBProgressDialog mProgressDialog;
	
	public LBAsyncHttpResponseHandler(LBActivity act) {
        mActivity = act;
        // The application context must be an LBApplication; any other type throws
        // ClassCastException here.
        mApp = (LBApplication)act.getApplicationContext();
    }
	public LBAsyncHttpResponseHandler(LBActivity act, LBProgressDialog dialog) {
        mActivity = act;
        mApp = (LBApplication)act.getApplicationContext();
        mProgressDialog = dialog;
    }
	public void onSuccess(int statusCode, String response, String label) {
		LBLog.v(TAG, label+" code="+statusCode+" response="+response);
	}
	public void onFailure(Throwable error, String msg, String label) {
		LBLog.e(TAG, label+" msg="+msg+" error="+error);
	}
	@Override
	public void onFinish() {
    	// onFinish runs after success and failure alike, so subclasses need not close the dialog
    	// themselves.
    	if (mProgressDialog != null && !mActivity.isFinishing())
    		mProgressDialog.dismiss();
	}
}
