/*
 * Creates (POST) or edits (PUT) a date event on the server through a multipart form, then updates
 * local state and closes the calling Activity with the result. A create can also flag the event as
 * a timeline moment, link it to a milestone and attach a coupon, while an edit sends only the
 * event fields and token. On reply, a create takes the server's parsed date and bumps the app's
 * date count. Any other case refreshes the date and moments adapters with the local date. Both
 * paths end in returnToCaller, so the context must be an Activity.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.R;
import us.calvofen.adapter.DateAdapter;
import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.util.LBUtil;

public class DatePOSTRequest extends NetworkRequestFactory{
	private static final String TAG = "DatePOSTRequest";
	private Context context;
	private Coupon coupon;
	private LBDate date;
	private HTTPMethod method;
	/**
	 * Zero means no milestone, in which case no moment_id part is sent.
	 */
	private int milestoneId;
	/**
	 * Sends event[is_moment] when true and is returned to the caller under "isTimeline".
	 */
	private boolean addToTimeline = false;
	
	/**
	 * Leaves addToTimeline false, milestoneId 0 and coupon null, so a POST made through this
	 * constructor sends none of the optional parts.
	 */
	public DatePOSTRequest(LBDate date, Context context,
			HTTPMethod method,LBProgressDialog progressDialog) {
		super(context, progressDialog, true);
		this.context = context;
		this.method = method;
		this.date = date;
		this.dialog = progressDialog;
	}
	
	public DatePOSTRequest(LBDate date, Context context,
			HTTPMethod method,LBProgressDialog progressDialog, 
			boolean addToTimeline, int milestoneId, Coupon coupon) {
		super(context, progressDialog, true);
		this.context = context;
		this.method = method;
		this.date = date;
		this.dialog = progressDialog;
		this.addToTimeline = addToTimeline;
		this.milestoneId = milestoneId;
		this.coupon = coupon;
	}
	
	/**
	 * Returns the date and the timeline flag to the starting Activity with RESULT_OK and finishes
	 * it; the extras are keyed "date" and "isTimeline".
	 */
	private void returnToCaller(){
		Intent intent = new Intent();
		intent.putExtra("date", date);
		intent.putExtra("isTimeline", addToTimeline);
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
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			Charset chars = Charset.forName("UTF-8");
			aStringBody = new StringBody(date.getTitle(), chars);
			entity.addPart("event[name]", aStringBody);
			aStringBody = new StringBody(date.getPlace(), chars);
			entity.addPart("event[place]", aStringBody);
			// The date-time is sent as the string its toString produces.
			aStringBody = new StringBody(date.getDateTime().toString());
			entity.addPart("event[date]", aStringBody);
			aStringBody = new StringBody(date.getDescription(), chars);
			entity.addPart("event[description]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneHourBefore()), chars);
			entity.addPart("event[remind_one_hour_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneDayBefore()), chars);
			entity.addPart("event[remind_one_day_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneWeekBefore()), chars);
			entity.addPart("event[remind_one_week_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneMonthBefore()), chars);
			entity.addPart("event[remind_one_month_before]", aStringBody);
			// A timeline create is recorded as a Flurry analytics event and flagged with the value
			// "1".
			if(addToTimeline)
			{
				FlurryAgent.logEvent("Add Date To Timeline");
				aStringBody = new StringBody("1");
				entity.addPart("event[is_moment]", aStringBody);
			}
			
			if(milestoneId != 0){
				aStringBody = new StringBody(String.valueOf(milestoneId));
				entity.addPart("moment_id", aStringBody);
			}
			aStringBody = new StringBody(mApp.getAuthToken());
			entity.addPart("auth_token", aStringBody);
			// The coupon is referenced only by its id; a null coupon sends no coupon_id part.
			if(coupon != null){
				aStringBody = new StringBody(String.valueOf(coupon.getId()));
				entity.addPart("coupon_id", aStringBody);
			}
			post.setEntity(entity);
		}
		else{
			// The edit body omits is_moment, moment_id and coupon_id, and adds auth_token before
			// the reminder flags rather than after them.
			StringBody aStringBody;
			HttpPut put = getHttpPut(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			Charset chars = Charset.forName("UTF-8");
			aStringBody = new StringBody(date.getTitle(), chars);
			entity.addPart("event[name]", aStringBody);
			aStringBody = new StringBody(date.getPlace(), chars);
			entity.addPart("event[place]", aStringBody);
			aStringBody = new StringBody(date.getDateTime().toString());
			entity.addPart("event[date]", aStringBody);
			aStringBody = new StringBody(date.getDescription(), chars);
			entity.addPart("event[description]", aStringBody);
			aStringBody = new StringBody(mApp.getAuthToken());
			entity.addPart("auth_token", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneHourBefore()), chars);
			entity.addPart("event[remind_one_hour_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneDayBefore()), chars);
			entity.addPart("event[remind_one_day_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneWeekBefore()), chars);
			entity.addPart("event[remind_one_week_before]", aStringBody);
			aStringBody = new StringBody(String.valueOf(date.getRemindOneMonthBefore()), chars);
			entity.addPart("event[remind_one_month_before]", aStringBody);
			put.setEntity(entity);
			base = put;

		}		            
	    return base;
	}
	
	@Override
	public void parseResponseFromServer(String result) {
		// After a create, the local date is swapped for the one parsed from the reply, so the
		// Activity receives the server's copy.
		if(result != null && method == HTTPMethod.POST){
			date = LBDate.JSONInstantiate(result);
			mApp.setDatesCount(mApp.getDatesCount() + 1);
			returnToCaller();
			LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
		}
		else{
			LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
			DateAdapter dateAdapter = mApp.getDateAdapter();
			if(dateAdapter != null){
			  dateAdapter.updateItem(date);
			}
			LBMomentsAdapter momentsAdapter = mApp.getMomentsAdapter();
			if(momentsAdapter != null){
			  momentsAdapter.updateItem(date);
			}
			returnToCaller();	
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
	}
}
