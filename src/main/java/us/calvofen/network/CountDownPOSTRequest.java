/*
 * Creates (POST) or edits (PUT) a countdown on the server with a multipart form, then applies the
 * reply on the device. The constructor fixes the countdown and the HTTP method, and both later
 * steps branch on that method. sendDataToServer writes the countdown's fields as UTF-8 form parts.
 * parseResponseFromServer either closes the calling Activity with the server's copy of the new
 * countdown, or broadcasts a refresh and updates the timeline before closing it. The context
 * passed in must be an Activity, since both reply paths cast it to one.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBCountDown;
import us.calvofen.util.LBUtil;

public class CountDownPOSTRequest extends NetworkRequestFactory{
	private static final String TAG = "CountDownPOSTRequest";
	private Context context;
	/**
	 * Countdown being saved. After a successful POST it is replaced by the object parsed from the
	 * server reply, so returnToCaller hands back the server's version rather than the one the user
	 * typed.
	 */
	private LBCountDown mCountDown;
	/**
	 * Chooses both the request type and the reply handling; any value other than POST is treated
	 * as PUT.
	 */
	private HTTPMethod method;
	
	public CountDownPOSTRequest(LBCountDown countDown, Context context,
			HTTPMethod method,LBProgressDialog progressDialog) {
		super(context, progressDialog, true);
		this.context = context;
		this.method = method;
		this.mCountDown = countDown;
		this.dialog = progressDialog;
	}
	
	/**
	 * Hands the countdown back to the Activity that started this screen under the extra key
	 * "countdown" with RESULT_OK, then finishes it; the cast fails if the context is not an
	 * Activity.
	 */
	private void returnToCaller(){
		Intent intent = new Intent();
		intent.putExtra("countdown", mCountDown);
		Activity act = (Activity) context;
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		HttpEntityEnclosingRequestBase base = null;
		
		if(method == HTTPMethod.POST){
			StringBody aStringBody;
			HttpPost post = getHttpPost(url);
			base = post;
			// STRICT multipart with an explicit UTF-8 charset on each text part, so titles with
			// non-ASCII characters are encoded consistently.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			Charset chars = Charset.forName("UTF-8");
			aStringBody = new StringBody(mCountDown.getTitle(), chars);
			entity.addPart("countdown[title]", aStringBody);
			// The date is sent as a bare calendar day (four-digit year, month and day joined by
			// dashes) with no time or zone.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			aStringBody = new StringBody(fmt.print(mCountDown.getDate()), chars);
			entity.addPart("countdown[date]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getRecurring()), chars);
			entity.addPart("countdown[recurring]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getAlertOneDayBefore()), chars);
			entity.addPart("countdown[alert_one_day_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getAlertOneWeekBefore()), chars);
			entity.addPart("countdown[alert_one_week_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getAlertOneMonthBefore()), chars);
			entity.addPart("countdown[alert_one_month_before]", aStringBody);
			aStringBody = new StringBody(mApp.getAuthToken());
			entity.addPart("auth_token", aStringBody);
			post.setEntity(entity);

		}
		else{
			StringBody aStringBody;
			HttpPut put = getHttpPut(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			Charset chars = Charset.forName("UTF-8");
			aStringBody = new StringBody(mCountDown.getTitle(), chars);
			entity.addPart("countdown[title]", aStringBody);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			aStringBody = new StringBody(fmt.print(mCountDown.getDate()), chars);
			entity.addPart("countdown[date]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getRecurring()), chars);
			entity.addPart("countdown[recurring]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getAlertOneDayBefore()), chars);
			entity.addPart("countdown[alert_one_day_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getAlertOneWeekBefore()), chars);
			entity.addPart("countdown[alert_one_week_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(mCountDown.getAlertOneMonthBefore()), chars);
			entity.addPart("countdown[alert_one_month_before]", aStringBody);
			// Unlike the POST branch, an edit also sends the countdown's default flag.
			aStringBody = new StringBody(String.valueOf(mCountDown.getDefault()), chars);
			entity.addPart("countdown[default]", aStringBody);
			aStringBody = new StringBody(mApp.getAuthToken());
			entity.addPart("auth_token", aStringBody);
			put.setEntity(entity);
			base = put;

		}	    
	    return base;
	}
	
	@Override
	public void parseResponseFromServer(String result) {
		// Only a POST with a non-null reply parses it; the new countdown is added to the app-wide
		// tally before the screen closes.
		if(result != null && method == HTTPMethod.POST){
			mCountDown = LBCountDown.JSONInstantiate(result);
			mApp.setCountDownCount(mApp.getCountDownCount() + 1);
			returnToCaller();
			LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
		}
		else{
			LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("us.calvofen.action.refresh.view.countdown");
			context.sendBroadcast(broadcastIntent);
			LBMainActivity.LBPagerAdapter adapter =  mApp.getPagerAdapter();
			adapter.updateTimelineFragment();
			Activity act = (Activity) context;
			act.finish();
		}
	}
	
	/**
	 * Non-success status codes get no extra handling here.
	 */
	@Override
	public void additionalExceptionHandling(int statusCode) {
	}
	
	
}
