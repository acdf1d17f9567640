/*
 * Shows coupons in a horizontal Gallery, loading the first page with a progress dialog and further
 * pages as the adapter asks for them. A first load or refresh builds a new CouponAdapter, caches
 * it in mApp and sets it on the gallery, while a load-more appends to the current adapter.
 * isLoadingMoreItems chooses between the two: getPreviousItems sets it and an arriving page or a
 * failure clears it. The adapter reaches back through mMessenger to mHandler, whose
 * LOAD_MORE_COUPONS messages carry the index to fetch from.
 */
package us.calvofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.adapter.CouponAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Coupon;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ViewCouponsActivity extends LBActivity {

	private static final String TAG = "ViewCouponsActivity";
	/**
	 * Message code sent through mMessenger to ask for the next page; arg1 holds the index to load
	 * from.
	 */
	public static final int LOAD_MORE_COUPONS = 1;
	private Gallery couponGallery;
	private CouponAdapter mAdapter;
	private RelativeLayout emptyImageLayout;
	/**
	 * Index of the last page requested; reset to 0 on a failed request so the same index can be
	 * asked for again.
	 */
	private int mLastIndex;
	private Messenger mMessenger;
	private Handler mHandler;
	/**
	 * True while an index-based page is loading; makes updateCouponAdapter append instead of
	 * replace, and blocks further load-more requests.
	 */
	private boolean isLoadingMoreItems;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.view_coupons_page);
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	// Hardware acceleration is requested only on Honeycomb and later, where the flag
	    	// exists.
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
		    		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	    
	    couponGallery = (Gallery) findViewById(R.id.coupon_gallery);
	    emptyImageLayout = (RelativeLayout) findViewById(R.id.empty_scratchcard_layout);
	    
	    // The cached adapter is not set on the gallery here; it only decides the empty view until
	    // a load finishes or fails.
	    mAdapter = mApp.getCouponAdapter();
	    if (mAdapter != null) {
	    	if (mAdapter.isEmpty()) {
	    		emptyImageLayout.setVisibility(View.VISIBLE);
	    	} else {
	    		emptyImageLayout.setVisibility(View.GONE);
	    	}
	    }
	    
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_MORE_COUPONS:
					// Example: arg1 20 with mLastIndex 0 starts a load from 20; another 20, or any
					// message while that page loads, is dropped.
					if (mLastIndex != msg.arg1 && !isLoadingMoreItems) {
						mLastIndex = msg.arg1;
						ViewCouponsActivity.this.getPreviousItems();
					}
					break;
				}
			}
		};
		mMessenger = new Messenger(mHandler);	    
			    
		setupListeners(this, couponGallery);
		updateUI();
		getLatestItems();
	}
	
	@Override 
	   public boolean onCreateOptionsMenu(Menu menu) {
	      getMenuInflater().inflate(R.menu.add_button_action, menu);
	      
	  	  if (LBUtil.isAccountDeactivated(this)) {
				MenuItem item = menu.findItem(R.id.action_new);
				item.setVisible(false);
		  }
	  		
	      return super.onCreateOptionsMenu(menu);
	   }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isHandled = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.action_new:
			// Scratchcards are retired; only tell the user so
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getResources().getString(R.string.error_scratchcard_retired_title));
			alertDialog.setMessage(getResources().getString(R.string.error_scratchcard_retired_message));
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();				
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return isHandled;
	}
		
	@Override
	public boolean isBackable() {
		return true;
	}
	
	private void updateUI() {
		// setup the title
		String title = this.getResources().getString(R.string.coupon_list_title);
		setTitle(title);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent("View Coupons");
	}	

	@Override 
	public void onClickHandler(View view)
	{
		super.onClickHandler(view);
		switch(view.getId()){
		// The refresh button reloads from the start with a progress dialog and replaces the whole
		// adapter.
		case R.id.refresh_button:
			getLatestItems();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}	
	
	protected void getPreviousItems() {
		// Set before the request so the response is appended; no progress dialog is shown for
		// these pages.
		this.isLoadingMoreItems = true;
		GETRequest getRequest = new GETRequest(this, null);
		getRequest.execute(LBUtil.getURL(this, LBUrl.GET_COUPON.setIndex(mApp.getAuthToken(), mLastIndex)));		
	}
	
	protected void getLatestItems() {
		LBProgressDialog pDialog = LBProgressDialog.show(this, "", this.getResources().getString(R.string.item_loading));
		GETRequest getRequest = new GETRequest(this, pDialog);
		getRequest.execute(LBUtil.getURL(this, LBUrl.GET_COUPON.setAuthToken(mApp.getAuthToken())));
	}	
	
	private class GETRequest extends NetworkRequestFactory {

		public GETRequest(Context context, LBProgressDialog pDialog) {
			super(context, pDialog, true);
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
			return getHttpGet(url);
		}

		@Override
		public void parseResponseFromServer(String rawJSON) {
			// A null body changes nothing, leaving the list and isLoadingMoreItems as they were.
			if (rawJSON != null) {
				try {
					JSONArray jsonArray = new JSONArray(rawJSON);
					List<Coupon> couponArray = new ArrayList<Coupon>();
					// The inner catch covers a bad coupon entry, so nothing from this page is
					// shown and the error is only logged; the outer catch covers a body that is
					// not a JSON array and tells the user.
					try {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject couponJSONObject = jsonArray.getJSONObject(i);
							Coupon coupon = Coupon.JSONInstantiate(couponJSONObject);
							couponArray.add(coupon);
						}
						ViewCouponsActivity.this.updateCouponAdapter(couponArray);
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						ViewCouponsActivity.this.isLoadingMoreItems = false;
					}
				} catch (JSONException e) {
					LBUtil.alertToast(context, context.getResources().getString(R.string.error_server_response_format_invalid));
					ViewCouponsActivity.this.isLoadingMoreItems = false;
				}
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			// On an error status the cached adapter is shown again, and both load-more fields are
			// reset so later pages can still be requested.
			if (mAdapter != null) {
				couponGallery.setAdapter(mAdapter);
			}
			ViewCouponsActivity.this.isLoadingMoreItems = false;
			ViewCouponsActivity.this.mLastIndex = 0;
		}
		
	};

	private void updateCouponAdapter(List<Coupon> couponArray) {
		// Example: a first load of 10 coupons replaces the adapter; a load-more of 10 then adds
		// them one by one to the same adapter, giving 20 items.
		if (!isLoadingMoreItems) {
		    mAdapter = new CouponAdapter(this, couponArray, mMessenger);
		    mApp.setCouponAdapter(mAdapter);
			couponGallery.setAdapter(mAdapter);		
		} else {
			if (mAdapter != null) {
				for (Coupon item : couponArray) {
					mAdapter.insertItem(item);									
				}
				isLoadingMoreItems = false;
			}
		}
		
		// The empty-state layout follows the adapter after every load, replacing or appending
		// alike.
		if (mAdapter.isEmpty()) {
    		emptyImageLayout.setVisibility(View.VISIBLE);
    	} else {
    		emptyImageLayout.setVisibility(View.GONE);
    	}
	}
		
	private void setupListeners(final Context context, Gallery gallery) {
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The coupon comes from the gallery's current adapter and is passed to
				// CouponPageActivity as the "coupon" extra.
				Coupon coupons = (Coupon)parent.getItemAtPosition(position);
				Intent intent = new Intent(view.getContext(), CouponPageActivity.class);
				intent.putExtra("coupon", coupons);
				ViewCouponsActivity.this.startActivityForResult(intent, 20);
			}	
		});
	}
}
