/*
 * Shows the partner's profile screen. It first fills the name, status, email, images and heading
 * colours from values held on mApp. It then fetches the full profile with
 * PartnerProfileGETRequest, and on success updateAllUI writes birthday, zodiac, body, size,
 * favourite, contact, country and relationship details over them. Height and weight are shown in
 * the unit mApp selects, and updateUnitUI labels them. The disconnect button opens a one-off
 * context menu whose disconnect item leads to a confirm dialog; confirming sends
 * GroupDisconnectPUTRequest, broadcasts a dashboard refresh and closes the screen.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.Progress;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.GroupDisconnectPUTRequest;
import us.calvofen.network.PartnerProfileGETRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class PartnerProfileActivity extends LBActivity {

    /**
     * Tag passed to LBLog for this screen's verbose messages.
     */
    private static final String TAG = "PartnerProfileActivity";

	/**
	 * Bound to this activity and used to load the cover and profile images from URLs with a
	 * progress indicator.
	 */
	private AQuery aq;
	private ImageView profileCoverImageView;
	private CircleImageView partnerProfileCircleImageView;

	/**
	 * Section headings and their underline strips, which modifyProfileActivityTheme recolours
	 * together.
	 */
	private TextView bioBannerTextView;
	private View bioBannerUnderlineView;
	private TextView sizesBannerTextView;
	private View sizesBannerUnderlineView;
	private TextView favouritesBannerTextView;
	private View favouritesBannerUnderlineView;
	private TextView contactBannerTextView;
	private View contactBannerUnderlineView;

	/**
	 * Fields are filled first from mApp and then by updateAllUI; a field whose value is null in
	 * the response keeps what the layout or the earlier mApp value put there.
	 */
	private TextView partnerProfileNameTextView;
	private TextView partnerProfileEmailTextView;
	private TextView partnerProfileStatusMessageTextView;
	private ImageView partnerProfileMoodImageView;
	private TextView partnerProfileBirthdayTextView;
	private TextView partnerProfileHoroscopeTextView;
	private ImageView partnerProfileZodiacSignImageView;
	private TextView partnerProfileBloodtypeTextView;
	private TextView partnerProfileHeightTextView;
	private TextView partnerProfileHeightUnitTextView;
	private TextView partnerProfileWeightTextView;
	private TextView partnerProfileWeightUnitTextView;
	private TextView partnerProfileCountryTextView;
	private TextView partnerProfileRelationshipStatusTextView;
	private TextView partnerProfileShirtSizeTextView;
	private TextView partnerProfileShoeSizeTextView;
	private TextView partnerProfileRingSizeTextView;
	private TextView partnerProfileLikesTextView;
	private TextView partnerProfileFoodTextView;
	private TextView partnerProfileDrinkTextView;
	private TextView partnerProfileAddressTextView;
	private TextView partnerProfileMobileTextView;

	private Button disconnectButton;
	/**
	 * Held as a field so the dialog's own click callbacks can dismiss it; each call to
	 * showCustomDisconnectDialog replaces it with a new dialog.
	 */
	private LBCustomDoubleButtonDialog mLBCustomDoubleButtonDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_profile);

        // getActionBar can return null, for example under a theme without an action bar, and setup
        // is skipped then.
        ActionBar actionBar = getActionBar();
		if (actionBar != null){
		    actionBar.setDisplayShowHomeEnabled(true);
			// A transparent icon keeps the home area present but shows no icon beside the title.
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			actionBar.setDisplayShowTitleEnabled(true);
		}

		aq = new AQuery(this);

		// Every view must be looked up before the update calls below, because they write to these
		// fields straight away.
		profileCoverImageView = (ImageView)findViewById(R.id.profile_cover_imageView);
		partnerProfileCircleImageView = (CircleImageView)findViewById(R.id.partner_profile_circleImageView);

		bioBannerTextView = (TextView)findViewById(R.id.bio_banner_textView);
		bioBannerUnderlineView = findViewById(R.id.bio_banner_underline);
		sizesBannerTextView = (TextView)findViewById(R.id.sizes_banner_textView);
		sizesBannerUnderlineView = findViewById(R.id.sizes_banner_underline);
		favouritesBannerTextView = (TextView)findViewById(R.id.favourites_banner_textView);
		favouritesBannerUnderlineView = findViewById(R.id.favourites_banner_underline);
		contactBannerTextView = (TextView)findViewById(R.id.contact_banner_textView);
		contactBannerUnderlineView = findViewById(R.id.contact_banner_underline);

		partnerProfileNameTextView = (TextView)findViewById(R.id.partner_profile_name_textView);
		partnerProfileStatusMessageTextView = (TextView)findViewById(R.id.partner_profile_status_message_textView);
		partnerProfileEmailTextView = (TextView)findViewById(R.id.partner_profile_email_textView);
		partnerProfileMoodImageView = (ImageView)findViewById(R.id.partner_profile_mood_imageView);
		partnerProfileBirthdayTextView = (TextView)findViewById(R.id.partner_profile_birthday_textView);
		partnerProfileHoroscopeTextView = (TextView)findViewById(R.id.partner_profile_horoscope_textView);
		partnerProfileZodiacSignImageView = (ImageView)findViewById(R.id.partner_profile_zodiac_sign_imageView);
		partnerProfileBloodtypeTextView = (TextView)findViewById(R.id.partner_profile_bloodtype_textView);
		partnerProfileHeightTextView = (TextView)findViewById(R.id.partner_profile_height_textView);
		partnerProfileHeightUnitTextView = (TextView)findViewById(R.id.partner_profile_height_unit_textView);
		partnerProfileWeightTextView = (TextView)findViewById(R.id.partner_profile_weight_textView);
		partnerProfileWeightUnitTextView = (TextView)findViewById(R.id.partner_profile_weight_unit_textView);
		partnerProfileCountryTextView = (TextView)findViewById(R.id.partner_profile_country_textView);
		partnerProfileRelationshipStatusTextView = (TextView)findViewById(R.id.partner_profile_relationshipStatus_textView);
		partnerProfileShirtSizeTextView = (TextView)findViewById(R.id.partner_profile_shirt_sizes_textView);
		partnerProfileShoeSizeTextView = (TextView)findViewById(R.id.partner_profile_shoe_sizes_textView);
		partnerProfileRingSizeTextView = (TextView)findViewById(R.id.partner_profile_ring_sizes_textView);
        partnerProfileLikesTextView = (TextView)findViewById(R.id.partner_profile_likes_textView);
        partnerProfileFoodTextView = (TextView)findViewById(R.id.partner_profile_food_textView);
        partnerProfileDrinkTextView = (TextView)findViewById(R.id.partner_profile_drink_textView);
        partnerProfileAddressTextView = (TextView)findViewById(R.id.partner_profile_address_textView);
        partnerProfileMobileTextView = (TextView)findViewById(R.id.partner_profile_mobile_textView);

        disconnectButton = (Button)findViewById(R.id.partner_profile_disconnect_button);

        // Show what is already known locally so the screen is not empty while the network request
        // runs.
        updateProfileCoverImage();
        updatePartnerProfileImage();

        modifyProfileActivityTheme(mApp.isPartnerMale());

        partnerProfileNameTextView.setText(mApp.getPartnerName());
        // A null status leaves the layout's text in place.
        if(mApp.getPartnerStatus() != null)
        	partnerProfileStatusMessageTextView.setText(mApp.getPartnerStatus());
        partnerProfileEmailTextView.setText(mApp.getPartnerEmail());

        // The progress dialog is handed to the request together with the callback; the callback
        // itself never closes it.
        LBProgressDialog dialog = LBProgressDialog.show(PartnerProfileActivity.this, "", getResources().getString(R.string.item_loading));
        PartnerProfileGETRequest get = new PartnerProfileGETRequest(PartnerProfileActivity.this, dialog, new PartnerProfileGETRequest.PartnerProfileGETRequestCallback() {
            @Override
            public void onComplete(LBUser partner) {

            	// A null partner means nothing usable came back, so the mApp values shown above
            	// stay.
            	if(partner != null)
            		updateAllUI(partner);
            }

            @Override
            public void onFailed() {
            }
        });
        // The URL is built from the GET_PARTNER_PROFILE endpoint with the current auth token
        // attached.
        get.execute(new String[] { LBUtil.getURL(PartnerProfileActivity.this, LBUrl.GET_PARTNER_PROFILE.setAuthToken(mApp.getAuthToken())) });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering only around showContextMenu lets a tap open the menu through
                // onCreateContextMenu, and unregistering afterwards keeps a long press from
                // opening it as well.
                registerForContextMenu(disconnectButton);
                v.showContextMenu();
                unregisterForContextMenu(disconnectButton);
            }
        });
    }

	@Override
	public boolean isBackable() {
		return true;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Only the disconnect button is given items, inflated from dashboard_connect_context_menu.
        switch (v.getId()) {
            case R.id.partner_profile_disconnect_button:
                inflater.inflate(R.menu.dashboard_connect_context_menu, menu);
                break;
            default:
                break;
        }
    }

   @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Disconnect only opens the confirm dialog; the request itself is sent from that dialog's
        // callback. The item is passed on to super in every case.
        switch (item.getItemId()) {
		case R.id.action_disconnect: {
			showCustomDisconnectDialog();
		}
			break;

        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A present URL is downloaded by AQuery with a progress indicator; a null URL falls back to
     * the boy or girl default cover, chosen by isPartnerMale.
     */
    private void updateProfileCoverImage() {
		String imageUrl = mApp.getPartnerPublicCoverUrl();

		LBLog.v(TAG, "updateProfileCoverImage imageUrl=" + imageUrl);
		if(imageUrl != null)
			aq.id(profileCoverImageView).progress(new Progress(PartnerProfileActivity.this)).image(imageUrl);
		else{

			if(mApp.isPartnerMale())
				aq.id(profileCoverImageView).image(getResources().getDrawable(R.drawable.default_cover_boy));
			else
				aq.id(profileCoverImageView).image(getResources().getDrawable(R.drawable.default_cover_girl));
		}


	}

	/**
	 * Same choice as the cover, but the fallback is set on the view directly as a resource.
	 */
	private void updatePartnerProfileImage() {
		String imageUrl = mApp.getPartnerPublicImageUrl();

		LBLog.v(TAG, "updatePartnerProfileImage imageUrl=" + imageUrl);
		if(imageUrl != null)
			aq.id(partnerProfileCircleImageView).progress(new Progress(PartnerProfileActivity.this)).image(imageUrl);
		else{

			if(mApp.isPartnerMale())
				partnerProfileCircleImageView.setImageResource(R.drawable.dashboard_boy);
			else
				partnerProfileCircleImageView.setImageResource(R.drawable.dashboard_girl);
		}


	}

	/**
	 * Female is the default colour and male overrides it, so isMale false gives R.color.female to
	 * all eight heading views.
	 */
	private void modifyProfileActivityTheme(boolean isMale){
    	int color = getResources().getColor(R.color.female);
    	if(isMale)
    		color = getResources().getColor(R.color.male);

    	bioBannerTextView.setTextColor(color);
    	bioBannerUnderlineView.setBackgroundColor(color);
    	sizesBannerTextView.setTextColor(color);
    	sizesBannerUnderlineView.setBackgroundColor(color);
    	favouritesBannerTextView.setTextColor(color);
    	favouritesBannerUnderlineView.setBackgroundColor(color);
    	contactBannerTextView.setTextColor(color);
    	contactBannerUnderlineView.setBackgroundColor(color);
	}

	/**
	 * The zodiac image is found by resource name: a returned name such as "Leo" is lowercased to
	 * "leo" and looked up as a drawable in this package, and getIdentifier returns 0 when no
	 * drawable has that name. A null birthdate leaves both views untouched.
	 */
	private void setZodiacSign(DateTime userBirthdate){
		if(userBirthdate != null){
			partnerProfileHoroscopeTextView.setText(LBUtil.getZodiacSignsByDate(PartnerProfileActivity.this, userBirthdate));
			partnerProfileHoroscopeTextView.setTextColor(getResources().getColor(android.R.color.black));

			String horoscope = LBUtil.getZodiacSignsString(PartnerProfileActivity.this, userBirthdate);
			partnerProfileZodiacSignImageView.setImageResource(getResources().getIdentifier(horoscope.toLowerCase(), "drawable", getPackageName()));
		}
	}

	/**
	 * Per-field null checks mean a missing value keeps what the screen showed before, and a null
	 * profile sub-object skips that whole block. updateUnitUI runs last so the unit labels match
	 * the figures just written.
	 */
	private void updateAllUI(LBUser partner){

		if(partner.getStatus() != null)
			partnerProfileStatusMessageTextView.setText(partner.getStatus());

		// Mood names map to drawables prefixed with mood_, so mood "happy" looks up mood_happy; an
		// empty mood is skipped because it would look up a bare mood_.
		if(partner.getMood() != null && !partner.getMood().isEmpty())
			partnerProfileMoodImageView.setImageResource(getResources().getIdentifier("mood_" + partner.getMood(), "drawable", getPackageName()));

		if(partner.getBirthdate() != null){
			// Printed with Joda's default locale; for an English locale a birthdate of 5 March
			// 1990 prints as 05 Mar 1990.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
	        partnerProfileBirthdayTextView.setText(fmt.print(partner.getBirthdate()));

	        setZodiacSign(partner.getBirthdate());
		}


		if(partner.getProfile() != null){
			if(partner.getProfile().getBloodtype() != null)
				partnerProfileBloodtypeTextView.setText(partner.getProfile().getBloodtype());

			// Heights arrive as strings and "0.0" means not set, which leaves the field alone.
			// Unit 0 shows the stored number as is, unit 1 converts it from centimetres to feet,
			// and any other unit writes nothing here.
			if(!partner.getProfile().getHeight().equals("0.0")){
				String height = partner.getProfile().getHeight();
				if(mApp.getHeightUnits() == 0)
					partnerProfileHeightTextView.setText(height);
				else if(mApp.getHeightUnits() == 1){
					double heightInFeet = LBUtil.convertCMtoFeet(Double.parseDouble(height));
					partnerProfileHeightTextView.setText(String.valueOf(heightInFeet));
				}

			}

			// Weight follows the same rule: "0.0" is skipped, unit 0 shows kilograms as stored,
			// and unit 1 converts to pounds.
			if(!partner.getProfile().getWeight().equals("0.0")){
				String weight = partner.getProfile().getWeight();
				if(mApp.getWeightUnits() == 0)
					partnerProfileWeightTextView.setText(weight);
				else if(mApp.getWeightUnits() == 1){
					double LBWeight = LBUtil.convertKGtoLB(Double.parseDouble(weight));
					partnerProfileWeightTextView.setText(String.valueOf(LBWeight));
				}

			}

			if(partner.getProfile().getShirtSize() != null)
				partnerProfileShirtSizeTextView.setText(partner.getProfile().getShirtSize());

			if(partner.getProfile().getShoeSize() != null)
				partnerProfileShoeSizeTextView.setText(partner.getProfile().getShoeSize());

			if(partner.getProfile().getRingSize() != null)
				partnerProfileRingSizeTextView.setText(partner.getProfile().getRingSize());

	        if(partner.getProfile().getFavLikes() != null)
	        	partnerProfileLikesTextView.setText(partner.getProfile().getFavLikes());

	        if(partner.getProfile().getFavFood() != null)
	        	partnerProfileFoodTextView.setText(partner.getProfile().getFavFood());

	        if(partner.getProfile().getFavDrink() != null)
	        	partnerProfileDrinkTextView.setText(partner.getProfile().getFavDrink());

	        if(partner.getProfile().getAddress() != null)
	        	partnerProfileAddressTextView.setText(partner.getProfile().getAddress());

	        if(partner.getProfile().getMobile() != null)
	        	partnerProfileMobileTextView.setText(partner.getProfile().getMobile());
		}


		if(partner.getCountry() != null){
			// A locale with only a country code resolves that code to a name in the device
			// language, so "FR" on an English device shows "FR France".
			Locale locale = new Locale("",partner.getCountry());
	        String countryName = locale.getDisplayCountry();
	        partnerProfileCountryTextView.setText(partner.getCountry() + " " + countryName);
		}


		if(partner.getRelationshipStatus() != null)
			partnerProfileRelationshipStatusTextView.setText(partner.getRelationshipStatus());

		// The server value is mapped to an index into the statusArray resource, and the localized
		// entry replaces the raw text set just above; the index must lie inside that array.
		if(partner.getRelationshipStatus() != null){
            int position = LBUtil.getRelationshipStatusString(partner.getRelationshipStatus());
            String[] relationshipArray = getResources().getStringArray(R.array.statusArray);
            List<String> relationshipStatusArrayList = Arrays.asList(relationshipArray);
            partnerProfileRelationshipStatusTextView.setText(relationshipStatusArrayList.get(position));
        }

		updateUnitUI();
	}

	private void updateUnitUI() {

		// Unit settings index the label arrays directly, so they must stay within the array
		// bounds; 0 and 1 are the values handled in updateAllUI.
		String[] heightUnitsArray = getResources().getStringArray(R.array.heightUnitsArray);
		partnerProfileHeightUnitTextView.setText(heightUnitsArray[mApp.getHeightUnits()]);

		String[] weightUnitsArray = getResources().getStringArray(R.array.weightUnitsArray);
		partnerProfileWeightUnitTextView.setText(weightUnitsArray[mApp.getWeightUnits()]);
    }

	private void showCustomDisconnectDialog(){

		// A new dialog is built on each request, with title, message and the ok and cancel labels.
		mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(PartnerProfileActivity.this, R.style.CustomDialogTheme, LBCustomDoubleButtonDialog.CUSTOM_DIALOG_DISCONNECT_GROUP,
				getString(R.string.dashboard_disconnect_dialog_title), getString(R.string.dashboard_disconnect_dialog_message),
				getString(R.string.ok), getString(R.string.cancel));
		mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {

			@Override
			public void onRightClick() {
				// The right button only closes the dialog.
				mLBCustomDoubleButtonDialog.dismiss();
			}

			@Override
			public void onLeftClick() {
				mLBCustomDoubleButtonDialog.dismiss();

				// The left button confirms: the dialog is closed before the progress dialog
				// appears, and then the disconnect request is sent.
				FlurryLog.logEvent("Disconnect User");
				LBProgressDialog dialog = LBProgressDialog.show(PartnerProfileActivity.this, "",
		                getResources().getString(R.string.item_loading));
				GroupDisconnectPUTRequest put = new GroupDisconnectPUTRequest(PartnerProfileActivity.this, dialog, new GroupDisconnectPUTRequest.GroupDisconnectPUTRequestCallback() {

					@Override
					public void onComplete() {
						// On success the dashboard is told to refresh through a broadcast with
						// this action, and the profile screen closes.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
						sendBroadcast(broadcastIntent);

						finish();
					}

					@Override
					public void onFailed() {

					}
				});

				put.execute(new String[] { LBUtil.getURL(PartnerProfileActivity.this, LBUrl.PUT_GROUP_DISCONNECT.setAuthToken(mApp.getAuthToken())) });

			}
		});

		mLBCustomDoubleButtonDialog.show();
	}




}
