/*
 * Builds a PUT whose form-encoded body holds one field, user[wants_dating], set to "true" or
 * "false". It reports the outcome through an optional callback. onComplete fires for a non-null
 * response. onFailed fires for a null response and whenever additionalExceptionHandling is called.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;

public class WantsDatingPUTRequest extends NetworkRequestFactory {
  private static final String TAG = "WantsDatingPUTRequest";
  
  private boolean wantsDating;
  private WantsDatingPUTRequestCallback callback;
  
  public WantsDatingPUTRequest(Context context, LBProgressDialog dialog, boolean wantsDating, WantsDatingPUTRequestCallback callback) {
    super(context, dialog, true);
    this.wantsDating = wantsDating;
    this.callback=callback;
  }
  
  @Override
  public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
    
    HttpPut put=new HttpPut(url);
    List<BasicNameValuePair> urlParameters =new ArrayList<BasicNameValuePair>();

    final BasicNameValuePair name=new BasicNameValuePair("user[wants_dating]", String.valueOf(wantsDating));
    urlParameters.add(name);

    // UrlEncodedFormEntity percent-encodes the brackets, so the body is sent as
    // user%5Bwants_dating%5D=true. This constructor can throw UnsupportedEncodingException, which
    // is why the method declares it.
    HttpEntity entity=new UrlEncodedFormEntity(urlParameters);
    put.setEntity(entity);
    return put;
  }
  
  @Override
  public void parseResponseFromServer(String result) {
    if (result!=null) {
      if(callback!=null){
        callback.onComplete();
      }
    } else {
      if(callback!=null){
        callback.onFailed();
      }
    }
  }
  
  @Override
  public void additionalExceptionHandling(int statusCode) {
    if(callback!=null){
      callback.onFailed();
    }
  }
  
  /**
   * Both methods are null-guarded at every call site, so passing a null callback simply ignores
   * the result.
   */
  public interface WantsDatingPUTRequestCallback{
    public void onComplete();
    public void onFailed();
  }

}
