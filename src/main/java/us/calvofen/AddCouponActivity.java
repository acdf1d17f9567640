/*
 * Screen for composing a coupon and posting it to the server. onCreate sizes the coupon card, puts
 * the partner name into the title and terms text, and, when launched with a "suggestion" extra
 * that has content, shows that content in a read-only text view in place of the editor. The editor
 * and the text view swap visibility: losing focus with non-empty text shows the text view, and
 * tapping it (or sending while validation fails) brings the editor back with the soft keyboard.
 * Sending runs the inner POSTRequest, which builds a multipart body from the fields. On a parsable
 * reply it inserts the new coupon into the shared adapter, sets RESULT_OK and closes the screen.
 */
package us.calvofen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.adapter.CouponAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Coupon;
import us.calvofen.model.Suggestion;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

public class AddCouponActivity extends LBActivity {
	private static final String TAG = "AddCouponActivity";
	private EditText contentEditText;
	private TextView contentText;
	private EditText messageEditText;
	
	/**
	 * Set from the server reply in parseResponseFromServer and handed to the shared coupon
	 * adapter.
	 */
	private Coupon coupon;
	/**
	 * Set only when the launching intent carries extras; its id, when present, is sent as
	 * suggestion_id.
	 */
	private Suggestion suggestion;
	private RelativeLayout mainLayout;
	private LinearLayout couponLayout;
	private TextView titleText;
	private TextView tcText;
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_add_page);
		
		couponLayout = (LinearLayout)findViewById(R.id.coupon_layout);
		titleText = (TextView)findViewById(R.id.coupon_title);
		contentText = (TextView)findViewById(R.id.coupon_content_text);
		contentEditText = (EditText)findViewById(R.id.coupon_content);
		messageEditText = (EditText)findViewById(R.id.coupon_message);
		tcText = (TextView)findViewById(R.id.tc_text);
		mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		titleText.setText(new StringBuilder(getString(R.string.coupon_add_send)).append(" ").append(mApp.getPartnerName()).append(" ").append(getString(R.string.coupon_add_title)).toString());
		tcText.append(" " + mApp.getPartnerName() + getString(R.string.coupon_page_tc_2));
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			suggestion = bundle.getParcelable("suggestion");
			if (suggestion.getContent() != null) {
				// Prefilled content also goes into the editor, so it is what gets sent even though
				// only the text view is visible.
				contentEditText.setText(suggestion.getContent());
				contentEditText.setVisibility(View.INVISIBLE);
				contentText.setText(suggestion.getContent());
				contentText.setVisibility(View.VISIBLE);
				contentText.setClickable(false);
			}
		}
		// When editing ends with text present, the editor is hidden and its text is mirrored into
		// contentText; empty text keeps the editor showing.
		contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus == false && !contentEditText.getText().toString().isEmpty()) {
					contentEditText.setVisibility(View.INVISIBLE);
					contentText.setText(contentEditText.getText());
					contentText.setVisibility(View.VISIBLE);
					contentText.invalidate();
				}		
			}
		});
		
		// Touches delivered to the background layout drop focus from both editors, which fires the
		// mirroring above, and hide the keyboard; returning false lets the event carry on.
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, MotionEvent event) {
				if (view.getId() == R.id.main_layout) {
					contentEditText.clearFocus();
					messageEditText.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    	}
				return false;
			}
		});
		resizeCouponLayout();
	}
	
	
	@Override
	public void onClickHandler(View view) {
		super.onClickHandler(view);
	    switch (view.getId()) {
	        case R.id.send_button:
	        	if (Validator.ValidateEmptyString(contentEditText)) {
		        	LBProgressDialog mDialog = LBProgressDialog.show(this, "", getString(R.string.coupon_add_sending));
		        	FlurryAgent.logEvent("Send Coupon");
		        	POSTRequest mRequest = new POSTRequest(this, mDialog);
		        	mRequest.execute(LBUtil.getURL(this, LBUrl.ADD_COUPON));
		        	break;
	        	}
	        	// empty content: fall through and open the content editor
	            
	        case R.id.coupon_content_text:
	        	contentEditText.setVisibility(View.VISIBLE);
	        	contentEditText.requestFocus();
	        	contentText.setVisibility(View.INVISIBLE);
	        	
	        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.showSoftInput(contentEditText, InputMethodManager.SHOW_IMPLICIT);
	        	break;
	    }
	}
	/**
	 * Sizes the coupon card to 96% of the display width, with a height 1.15 times that width; for
	 * example, a 1000-pixel-wide display gives 960 by 1104. The params are changed in place, and
	 * this runs in onCreate, before the first layout pass.
	 */
	private void resizeCouponLayout() {
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		int couponWidth = (int)(display.getWidth() * 0.96);
		RelativeLayout.LayoutParams couponLayoutParam = (RelativeLayout.LayoutParams)couponLayout.getLayoutParams();
		couponLayoutParam.width = couponWidth;
		couponLayoutParam.height = (int)(couponWidth * 1.15);
		
	}
	/**
	 * Reads the outer activity's fields both to build the body and to apply the reply.
	 */
	private class POSTRequest extends NetworkRequestFactory {
		public POSTRequest(Context context, LBProgressDialog progress) {
			super(context, progress, true);
		}
		@Override 
		public HttpUriRequest sendDataToServer(String requestURL) throws JSONException, UnsupportedEncodingException {
			HttpPost mRequest = getHttpPost(requestURL);
			MultipartEntity mEntity = new MultipartEntity(HttpMultipartMode.STRICT);
			Charset chars = Charset.forName("UTF-8");
			mEntity.addPart("content", new StringBody(contentEditText.getText().toString(), chars));
			mEntity.addPart("user_id", new StringBody(String.valueOf(mApp.getUserId())));
			mEntity.addPart("created_at", new StringBody(DateTime.now().toString()));
			mEntity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
			// The message part is optional and is left out when the field is empty.
			if (messageEditText.length() != 0) {
				mEntity.addPart("message", new StringBody(messageEditText.getText().toString(), chars));
			}
			// suggestion_id is sent only when the screen was opened from a suggestion that has an
			// id.
			if (suggestion != null && suggestion.getId() != null) {
				mEntity.addPart("suggestion_id", new StringBody(suggestion.getId()));
			}
			
			mRequest.setEntity(mEntity);
			return mRequest;
		}
		@Override
		public void parseResponseFromServer(String response) {
			// A null response returns quietly, leaving the screen open.
			if (response == null) {
				return;
			}
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(response);
				coupon = Coupon.JSONInstantiate(jsonObj);
				LBUtil.alertToast(context, context.getString(R.string.coupon_add_scratchcard_sent));
				
				// The shared adapter may not exist yet; the coupon is inserted only when it does.
				CouponAdapter mAdapter = mApp.getCouponAdapter();
				if (mAdapter != null) {
					mAdapter.insertItem(coupon);
				}
				
				// RESULT_OK tells the calling activity that a coupon was sent before this screen
				// closes.
				AddCouponActivity.this.setResult(Activity.RESULT_OK);
				AddCouponActivity.this.finish();
				
			} catch (JSONException e) {
				// A malformed reply only shows a toast; the screen stays open with its fields
				// intact.
				LBUtil.alertToast(context, context.getResources().getString(R.string.error_server_response_format_invalid));
			}
			
		}
		
		/**
		 * No extra handling for error status codes on this screen.
		 */
		@Override
		public void additionalExceptionHandling(int code) {
			
		}
	}
}
