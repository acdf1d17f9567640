/*
 * Shows a pull-to-refresh list of sticker sets fetched from a REST endpoint, opens a tapped set in
 * a detail overlay, and either downloads that set straight away or first buys it through in-app
 * billing. A fetch goes from loadData to GetStickerSetHandler, which parses the JSON into
 * mStickerSetList and, once billing is set up, queries the inventory for the sets' product ids.
 * mGotInventoryListener then marks owned sets as purchased, fills in store prices, drops paid sets
 * that have no price and builds the list adapter. The list click stores mSelectedStickerSet, and
 * the detail view, the button, the purchase callback and GetStickerHandler all read it later. A
 * finished download is added to the app-wide emoticon tab adapter, which the detail view checks to
 * show a set as already downloaded.
 */
package us.calvofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.androidquery.AQuery;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import us.calvofen.adapter.EmoticonShopListAdapter;
import us.calvofen.adapter.EmoticonTabAdapter;
import us.calvofen.handler.LBAsyncHttpResponseHandler;
import us.calvofen.model.LBEmoticon;
import us.calvofen.model.LBSticker;
import us.calvofen.model.LBStickerSet;
import us.calvofen.network.LBRestClient;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class EmoticonShopActivity extends LBActivity {
	
	protected final static String TAG = "EmoticonShopActivity";
	/**
	 * Request code passed to launchPurchaseFlow, so the helper can recognise the purchase result
	 * when it comes back through onActivityResult.
	 */
	static final int RC_REQUEST_PURCHASE = 10001;
	private static final int RC_VIEW_DETAILS = 0;
	/**
	 * Sent as the mode of the sticker-set URL and matched against the new toggle; any other mode,
	 * null included, loads the full list.
	 */
	private static final String MODE_NEW = "new";
	
	private PullToRefreshListView pullToRefreshView;
	ProgressBar mProgressBar;
	
	ToggleButton mNewButton;
	ToggleButton mAllButton;
	
	
	
	IabHelper mHelper;

	/**
	 * Replaced with a new list on each successful fetch; the inventory listener then changes and
	 * prunes this same list before the adapter is built from it.
	 */
	List<LBStickerSet> mStickerSetList;
	
	private EmoticonShopListAdapter mEmoticonShopListAdapter;
	
	View mBaseLayout;
	View mDetailLayout;	
	
	/**
	 * Lets the back key close the detail overlay before it would leave the activity.
	 */
	boolean isDetailShown;
	
	/**
	 * Set only by the list click; stickerButtonClicked and the purchase callback dereference it
	 * without a null check, so a set must be selected before the button can be used.
	 */
	LBStickerSet mSelectedStickerSet;

	// Detail View's variables
	ImageView mStickerIcon;
	TextView mTitle;
	TextView mPrice;
	TextView mDescription;
	TextView mAuthor;
	ImageView mPreviewImage;
	Button mButton;
	
	AQuery aq;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.emoticon_shop);
	    
		// AQuery loads the icon and preview images from their URLs into the detail views.
		aq = new AQuery(this);
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		setTitle(getResources().getString(R.string.sticker_shop));
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		mDetailLayout = findViewById(R.id.detail_layout);		
		mBaseLayout = findViewById(R.id.base_layout);

		mStickerIcon = (ImageView) findViewById(R.id.sticker_icon);
		mTitle = (TextView) findViewById(R.id.sticker_title);
		mPrice = (TextView) findViewById(R.id.sticker_price);
		mDescription = (TextView) findViewById(R.id.sticker_description);
		mAuthor = (TextView) findViewById(R.id.sticker_author);
		mPreviewImage = (ImageView) findViewById(R.id.sticker_preview_image);
		mButton = (Button) findViewById(R.id.sticker_button);		
		
		mNewButton = (ToggleButton)findViewById(R.id.new_button);
		mAllButton = (ToggleButton)findViewById(R.id.all_button);
		
		// Setup finishes asynchronously, and mIsInAppBillingAvailable stays false until its
		// callback succeeds, so a sticker list that arrives first skips the inventory query.
		setupInAppBilling();
		
		pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LBLog.v(TAG, "onItemClick position=" + position);
				// getItemAtPosition resolves the position through the list's own adapter, which
				// takes account of any header views the list adds.
				mSelectedStickerSet = (LBStickerSet) parent.getItemAtPosition(position);
				showStickerSetDetails();
			}
		});
		
		// The toggle state is set to match the first load, which uses the new mode.
		mNewButton.setChecked(true);
		loadData(MODE_NEW);
	}
    
    
    @Override
    public boolean isBackable() {
    	return true;
    }
    

	private void loadData(String mode) {
		// The list is hidden while the request runs and becomes visible again only in
		// updateListView.
		pullToRefreshView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);

		GetStickerSetHandler handler = new GetStickerSetHandler(this);
		String url = "";
		// The null check comes first because the all button passes null as the mode.
		if(mode != null && mode.equals(MODE_NEW)){
			url = LBUrl.GET_STICKER_SETS.setMode(MODE_NEW);
		} else {
			url = LBUrl.GET_STICKER_SETS.getURL();
		}
		LBRestClient.get(url, null, handler);
	}
	
	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LBLog.v(TAG, "resultCode=" +  resultCode);
		// Pass on the activity result to the helper for handling. Payment
    	// handled by that helper will be asynced via an callback (purchaseFinishedListener)
    	// No need to worry about it in here.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        	// The button was disabled before the flow was launched, so a cancelled result has to
        	// turn it back on.
        	if(resultCode == RESULT_CANCELED) {
        		mButton.setEnabled(true);
        	}
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            LBLog.v(TAG, "onActivityResult handled by IABUtil.");
        }
	}
    

	@Override
	public void onBackPressed() {		
		if (isDetailShown) {
			isDetailShown = false;
			mDetailLayout.setVisibility(View.GONE);
			// The list was disabled when the overlay opened and is switched back on here, so taps
			// select sets again.
			pullToRefreshView.getRefreshableView().setEnabled(true);
		} else {
			super.onBackPressed();
		}
	}

	
	protected void showStickerSetDetails() {
		if (mSelectedStickerSet != null) {
			if(mSelectedStickerSet != null){
				Map<String, String> params = new HashMap<String, String>();
				// The analytics event is keyed by the set id as a string.
				params.put("sticker_set", String.valueOf(mSelectedStickerSet.getId()));
				FlurryAgent.logEvent("View Sticker Set", params);				
			}
			updateDetailItem();			
			mDetailLayout.setVisibility(View.VISIBLE);
			// Disabling the list underneath keeps touches that pass through the overlay from
			// changing the selected set.
			pullToRefreshView.getRefreshableView().setEnabled(false);
			isDetailShown = true;
		}
	}

	public void updateListView() {
		// A new adapter is built on every call, over the current contents of mStickerSetList.
		mEmoticonShopListAdapter = new EmoticonShopListAdapter(this, 0, mStickerSetList);
		pullToRefreshView.getRefreshableView().setAdapter(mEmoticonShopListAdapter);
		pullToRefreshView.setVisibility(View.VISIBLE);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// very important:
	    try {
       	     if (mHelper != null) {
             	mHelper.dispose(); 
            } 
            // mHelper is set to null after dispose, so a late processResponse sees it as null and
            // skips the billing query.
            mHelper = null;

	    } 
	    catch (IllegalArgumentException e) {
	    	  // An IllegalArgumentException from dispose is only logged, and the helper reference
	    	  // is still cleared.
	    	  Log.d(TAG, "Error: " + e.getMessage());
            // just eat it
              mHelper = null;			    	
	    }
	}

	private void setupInAppBilling() {
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAih3VoNXsyg2iOEX4jwdiI3cLGgNXWgQeCIDSfirBOmk0UUQSDgvn55ur/xQtrmozgti0LZqztL3n/RQNX3eEEXhZJ34v2gVWj0zrJfzANvhbEKZvBm/KnquD83+u1bj+ydALPYbc2RjGxqfToicCDdkhS5wlTt7+qV84/gdrquEFEBzLPYy+E+IEDLSpIFISLjB5123Dt3pCY0iR4KJdzYQnbBcxH+KknKmWNnQdzgxoSmVOCG8cfs/2e1RDyHofkvPFun8PWCxvTKjR0g19lJm2R20Yf62PP/kMo2KfJ6cojAnSneII+INJcm29yRgmvblaJfpzJdfEkA7/M07qCQIDAQAB";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Disable debug logging
		mHelper.enableDebugLogging(false);

		// Start setup
		LBLog.v(TAG, "Starting setup In App Billing");
		// The callback runs later, so no billing call that depends on setup may run in onCreate
		// itself.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					LBLog.e(TAG, "Problem setting up In-app Billing: " + result);
					mIsInAppBillingAvailable = false;
				}
				else {
					LBLog.v(TAG, "In-app Billing is fully set up!");
					mIsInAppBillingAvailable = true;
				}
			}
		});
	}

	/**
	 * Inflates the shared tab background layout and sets its label text.
	 */
	private View prepareTabView(Context context, String text, int drawable) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.emoticon_shop_tabs_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	public void addTab(FragmentTabHost tabHost, String title, String tag,
			int drawable, Class cl) {
		// The custom view becomes the tab indicator, and the fragment class cl is registered with
		// no arguments.
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		View tabIndicator = prepareTabView(tabHost.getContext(), title, drawable);
		spec.setIndicator(tabIndicator);
		tabHost.addTab(spec, cl, null);
	}

	private void updateDetailItem() {
		if (mSelectedStickerSet != null) {
			// Icon
			String iconSeletecdUrl = mSelectedStickerSet.getIconSelectedUrl();
			LBLog.v(TAG, "iconSeletecdUrl =" + iconSeletecdUrl);
			if (iconSeletecdUrl != null) {
				aq.id(mStickerIcon).image(iconSeletecdUrl);				
			}

			// Preview Image			
			String previewImageurl = mSelectedStickerSet.getPreviewImageUrl();
			LBLog.v(TAG, "previewImageurl =" + previewImageurl);
			if (previewImageurl != null) {
				// The preview is made square by setting its height to the view's current width,
				// e.g. 480 wide gives 480 high; before layout the width is 0.
				int width = mPreviewImage.getWidth();
				ViewGroup.LayoutParams layoutParams = mPreviewImage.getLayoutParams();
				layoutParams.height = width;

				aq.id(mPreviewImage).image(previewImageurl);				
			}
			
			// TItle
			mTitle.setText(mSelectedStickerSet.getName());
			
			// if sticker set already exist in emoticon tab list
			// disable button and show Downloaded on button label
			EmoticonTabAdapter emoticonTabAdapter = mApp.getEmoticonTabAdapter();
			// This sets the button from download state, but the price branch below can override
			// it: a paid, unpurchased set that is already in the tab list still ends up with an
			// enabled Purchase button.
			if(emoticonTabAdapter.isExist(mSelectedStickerSet.getId())){
				LBLog.v(TAG, "Sticker Set already exist in emoticon tab list");
				mButton.setEnabled(false);
				mButton.setText(R.string.sticker_downloaded);
			} else{
				LBLog.v(TAG, "Sticker Set NOT exist in emoticon tab list");
				mButton.setEnabled(true);
				mButton.setText(R.string.sticker_download);
			}
						
			// Price and Button
			if (mSelectedStickerSet.isFree()) {
				mPrice.setText(R.string.sticker_free);
			} else if (mSelectedStickerSet.isPurchase()) {
				mPrice.setText(R.string.sticker_purchased);
			} else {
				mPrice.setText(mSelectedStickerSet.getPrice());
				mButton.setEnabled(true);
				mButton.setText(R.string.sticker_purchase);
			}

			// Description
			Spanned stickerDescription = Html.fromHtml(mSelectedStickerSet
					.getDescription());
			mDescription.setText(stickerDescription);

			// Author
			mAuthor.setText(getResources().getString(R.string.sticker_author,
					mSelectedStickerSet.getAuthor()));

			// The listener is set again on each render and reads mSelectedStickerSet only when
			// clicked.
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					stickerButtonClicked();	
				}				
			});
		}
	}

	protected void stickerButtonClicked() {
		// Disabled against double taps; it is turned back on by the failure branches of the
		// purchase callback, by a cancelled result in onActivityResult, or by a failed download.
		mButton.setEnabled(false);
		// Check if the selected sticker is free or already purchased
		if(mSelectedStickerSet.isFree() || mSelectedStickerSet.isPurchase()) {
			downloadStickerSet(mSelectedStickerSet.getId());
		}
		// Else start purchase flow
		else {
			// The auth token goes along as developer payload; verifyDeveloperPayload later
			// compares the returned payload with it.
			String payload = mApp.getAuthToken();
			
			LBLog.v(TAG, "launchPurchaseFlow");
			
			// With test code on, the static test product id is bought instead of the set's own
			// product id.
			if(!LBUtil.isInAppBillingTestCodeEnable(this)) {
				mHelper.launchPurchaseFlow(this, mSelectedStickerSet.getProductId(), RC_REQUEST_PURCHASE,
						mPurchaseFinishedListener, payload);
			}
			else {
				mHelper.launchPurchaseFlow(this, "android.test.purchased", RC_REQUEST_PURCHASE,
						mPurchaseFinishedListener, payload);
			}
		}
	}

	private void downloadStickerSet(int id) {
		// GetStickerHandler replaces this label on both success and failure.
		mButton.setText(getResources().getString(R.string.sticker_downloading));		
		Map<String, String> params = new HashMap<String, String>();
		params.put("sticker_set", String.valueOf(id));
		FlurryAgent.logEvent("Download Sticker Set", params);
		
		GetStickerHandler handler = new GetStickerHandler(this);
		// The sticker URL is built from the auth token and the set id.
		LBRestClient.get(LBUrl.GET_STICKER.setStickerSetId(mApp.getAuthToken(), id), null, handler);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LBLog.v(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// In test mode the test purchase is consumed so it can be bought again, the result and
			// payload checks are skipped, and the set is marked purchased and downloaded.
			if(LBUtil.isInAppBillingTestCodeEnable(EmoticonShopActivity.this)) {
				if (purchase.getSku().equals("android.test.purchased")) {
					mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							Log.d("TAG", "onConsumeFinished Result: " + result);
						}
					});     	
				}
				
				mSelectedStickerSet.setPurchase(true);
				alert("Thank you for Purchase!");				
				downloadStickerSet(mSelectedStickerSet.getId());

				return;
			}
			
			if (result.isFailure()) {
				switch(result.getResponse()) {
				// error 7 = The purchase failed because it has already been owned by user.
				// Goes ahead and download the sticker set
				case 7:
					// The set is marked purchased and the button shows Download, so the next tap
					// goes down the free-or-purchased branch of stickerButtonClicked and downloads
					// it.
					mSelectedStickerSet.setPurchase(true);
					mButton.setEnabled(true);
					mButton.setText(R.string.sticker_download);
					alert("Item already owned.");
					break;
				// error -1005 = The purchase failed because it has been cancelled by user.
				case -1005:
					mButton.setEnabled(true);
					break;
				default:
					complain("Error purchasing: " + result);
					mButton.setEnabled(true);
				}
	            return;
	        }
	        // A purchase whose payload differs from the current auth token is rejected and the
	        // button is turned back on.
	        if (!verifyDeveloperPayload(purchase)) {
	            complain("Error purchasing. Authenticity verification failed.");
				mButton.setEnabled(true);	            
	            return;
	        }

	        LBLog.v(TAG, "Purchase successful.");

			LBLog.v(TAG, "purchase.getSku() = " + purchase.getSku());
			
	        // Only the currently selected set is updated; a SKU that does not match it leaves the
	        // state unchanged.
	        if (purchase.getSku().equals(mSelectedStickerSet.getProductId())) {		            
	        	mSelectedStickerSet.setPurchase(true);
	    		alert("Thank you for Purchase!");
				downloadStickerSet(mSelectedStickerSet.getId());
	        }
		}
	};
	

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        LBLog.v(TAG, "Query inventory finished.");

	        if (result.isFailure()) {
	        	LBLog.e(TAG, "Failed to query inventory: " + result);
	            return;
	        }

	        LBLog.v(TAG, "Query inventory was successful.");

	        // Sets to drop are collected first and removed after the loop, because removing from
	        // mStickerSetList while its iterator is running would throw
	        // ConcurrentModificationException.
	        List<LBStickerSet> removedList = new ArrayList<LBStickerSet>();
	        
			for (Iterator<LBStickerSet> i = mStickerSetList.iterator(); i.hasNext();) {
				LBStickerSet stickerSet = i.next();
				
				String sku = stickerSet.getProductId();				
				// Sets without a product id skip every billing check and are never removed.
				if (sku != null) {
					// Check whether the product has been purchased
					Purchase purchase = inventory.getPurchase(sku);
					
					// If purchase is found, verify that it is valid
					if(purchase != null && verifyDeveloperPayload(purchase)) {
						// Found the purchase, set the sticker to be unlocked
						stickerSet.setPurchase(true);
					}

					// Get the price from Google API
		            SkuDetails skuDetails = inventory.getSkuDetails(sku);
		            // A store price, when present, overwrites whatever price the server sent.
		            if(skuDetails != null) {
		            	String price = skuDetails.getPrice();
				        if(price != null)
				        	stickerSet.setPrice(price);
		            }
		            
		            // if the sku is external but no price is returned, asume that sku probably unavailable
		            if(!stickerSet.isFree() && stickerSet.getPrice() == null)
		            	removedList.add(stickerSet);
				}
			}
			
			for (Iterator<LBStickerSet> i = removedList.iterator(); i.hasNext();) {
				LBStickerSet stickerSet = i.next();
				LBLog.v(TAG, "removedList ");
				mStickerSetList.remove(stickerSet);
			}
			// On the normal path this is the only caller of updateListView, so the list appears
			// only after a successful inventory query.
			updateListView();
	    }
	};
	
	boolean verifyDeveloperPayload(Purchase p) {
	    String payload = p.getDeveloperPayload();
	    LBLog.v(TAG, "verifyDeveloperPayload");

	    // The purchase must have been made under the token the user holds now; a token change
	    // makes earlier purchases fail this check.
	    return payload.equals(mApp.getAuthToken());
	}
	
	void complain(String message) {
		Log.e(TAG, "Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * Shows a modal dialog with one OK button, which only closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		LBLog.v(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	
	/**
	 * Handles the sticker-set list response and hands the parsed list on to the billing inventory
	 * query.
	 */
	private class GetStickerSetHandler extends LBAsyncHttpResponseHandler {
		
		public GetStickerSetHandler(LBActivity act) {
			super(act);
		}
		
		@Override
	    public void onSuccess(int responseCode, String responseBody) {			
	        super.onSuccess(responseCode, responseBody, TAG);
	        
	        mProgressBar.setVisibility(View.GONE);
	        processResponse(responseBody);
		}
		
		@Override
	    public void onFailure(Throwable error, String msg) {
	        super.onFailure(error, msg, TAG);
	        
	        // On failure the spinner stays visible, and the list stays hidden because loadData hid
	        // it.
	        mProgressBar.setVisibility(View.VISIBLE);
	    }
		
		private void processResponse(String responseBody) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				// Unknown JSON fields are ignored and the Joda module handles date-time fields, so
				// extra server fields do not break parsing.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				mStickerSetList = mapper.readValue(responseBody, new TypeReference<List<LBStickerSet>>() {});
				LBLog.v(TAG, "sticker size = " + mStickerSetList.size());
				
				// The list is stored first, but no billing query runs for an activity that is gone
				// or finishing.
				if(mActivity == null || mActivity.isFinishing()) {
					return;
				}
				
				// Only process Google In App Billing if In App Billing is available
				if(mIsInAppBillingAvailable && mHelper != null) {
					
					ArrayList<String> additionalSkuList = new ArrayList<String>();
					// Get the list of sticker with productId
					for (LBStickerSet stickerSet : mStickerSetList) {
						String productId = stickerSet.getProductId();
						// Null and empty product ids are left out; passing true asks the helper
						// for SKU details as well, which supplies the prices.
						if(productId != null && !productId.isEmpty())
				        	additionalSkuList.add(productId);
					}
					
					mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
				}
				else {
					LBLog.e(TAG, "Google In App Billing is not available");
				}
			} catch (Exception e) {
				// A parse failure is only logged, so the spinner is gone and the list stays
				// hidden.
				LBLog.e(TAG, "onSuccess", e);
			}
		}
	}
	
	/**
	 * Handles the sticker download response and turns the selected set into an emoticon tab entry.
	 */
	private class GetStickerHandler extends LBAsyncHttpResponseHandler {
		
		public GetStickerHandler(LBActivity act) {
			super(act);
		}
		
		@Override
	    public void onSuccess(int responseCode, String responseBody) {			
	        super.onSuccess(responseCode, responseBody, TAG);
	        
	        // The button is set to Downloaded as soon as the request succeeds, before the body is
	        // parsed.
	        mButton.setEnabled(false);
	        mButton.setText(mActivity.getResources().getString(R.string.sticker_downloaded));
	        processResponse(responseBody);
	        // The rows are refreshed so that changes to purchase state show in the list.
	        mEmoticonShopListAdapter.notifyDataSetChanged();
		}
		
		@Override
	    public void onFailure(Throwable error, String msg) {
	        super.onFailure(error, msg, TAG);
	        mButton.setEnabled(true);
	        mButton.setText(mActivity.getResources().getString(R.string.sticker_download));
	    }
		
		private void processResponse(String responseBody) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				List<LBSticker> stickers = mapper.readValue(responseBody, new TypeReference<List<LBSticker>>() {});
				
				List<String> imageUrls = new ArrayList<String>();
				// Image URLs are collected in response order, which becomes the order of stickers
				// in the tab.
				for (LBSticker sticker : stickers) {
					imageUrls.add(sticker.getImageUrl());
				}
				LBLog.v(TAG, "stickers size = " + stickers.size());

				if(mActivity == null || mActivity.isFinishing()) {
					return;
				}
				
				LBLog.v(TAG, "Adding stickers to tab");
				LBEmoticon emoticon = new LBEmoticon(LBEmoticon.EmoticonType.STICKER, imageUrls);
				// The entry gets the selected set's id, the same id that updateDetailItem checks
				// with isExist to show Downloaded; the selection is read when the response
				// arrives.
				emoticon.setId(mSelectedStickerSet.getId());
				emoticon.setIconSelectedUrl(mSelectedStickerSet.getIconSelectedUrl());
				emoticon.setIconNonSelectedUrl(mSelectedStickerSet.getIconNonSelectedUrl());

				EmoticonTabAdapter emoticonTabAdapter = mApp.getEmoticonTabAdapter();
				emoticonTabAdapter.add(emoticon);

			} catch (Exception e) {
				LBLog.e(TAG, "onSuccess", e);
			}
		}		
	}
	
	@Override
    public void onClickHandler(View view) {
        // The two toggles are kept mutually exclusive by hand before the matching mode is loaded.
        switch (view.getId()) {
        	case R.id.new_button:
        		mNewButton.setChecked(true);
        		mAllButton.setChecked(false);
        		loadData(MODE_NEW);
        		break;
        	case R.id.all_button:
        		mNewButton.setChecked(false);
        		mAllButton.setChecked(true);
        		loadData(null);
        		break;
        }
    }
		
    /**
     * Written by the billing setup callback and read by processResponse before it starts an
     * inventory query.
     */
    boolean mIsInAppBillingAvailable = false;
}
