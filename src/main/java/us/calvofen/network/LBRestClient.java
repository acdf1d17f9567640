/*
 * Static gateway around one shared AsyncHttpClient that prefixes relative paths with a server base
 * read by init. init must run first. Otherwise SERVER_URL is null, and concatenation produces URLs
 * starting with "null". getFromExternal bypasses the prefix, and clearCache drops the client so
 * the next call builds a new one.
 */
package us.calvofen.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class LBRestClient {
	
	/**
	 * Set only by init, from LBUtil.getIP.
	 */
	private static String SERVER_URL;
	private static AsyncHttpClient client;
	
	private static final String TAG = "LBRestClient"; 
	  
    public static void init(Context context) {
    	SERVER_URL = LBUtil.getIP(context);
    }
 
    public static AsyncHttpClient getInstance(){
    	if(client == null) {
    		// Created lazily on first use, and again after clearCache has dropped the previous
    		// one.
    		client = new AsyncHttpClient();
    	}
    	
    	return client;
    }
    
    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        getInstance().get(getAbsoluteUrl(url), responseHandler);
    }
    
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getInstance().get(getAbsoluteUrl(url), params, responseHandler);
        
        LBLog.v(TAG, "params = " + params);
    }    
    
    /**
     * The URL is used as given; SERVER_URL is not prepended.
     */
    public static void getFromExternal(String fullUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getInstance().get(fullUrl, params, responseHandler);
        
        LBLog.v(TAG, "params = " + params);
    }
    
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getInstance().post(getAbsoluteUrl(url), params, responseHandler);

        LBLog.v(TAG, "params = " + params);
        
    }

    public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
    	getInstance().delete(getAbsoluteUrl(url), responseHandler);
    }

    
    private static String getAbsoluteUrl(String relativeUrl) {
    	// Plain concatenation with no separator added, so the base or the relative path must
    	// supply any slash between them.
    	String url = SERVER_URL + relativeUrl;
    	
    	LBLog.v(TAG, "getAbsoluteUrl = " + url);
    	return  url;
    }
    
    public static void clearCache() {
    	if(client != null) {
    		// Nulls the reference only; requests already handed to the old client are not touched
    		// here.
    		client = null;
    	}
    }

}
