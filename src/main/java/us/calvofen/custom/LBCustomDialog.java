/*
 * Builds one of three centered, untitled dialogs from a single layout, choosing by the style
 * constant given to the constructor. The title/message constructor serves the email-not-found
 * style, which shows a title, a message and a radio group. The partner constructor serves the
 * send-request and disconnect styles, which hide those and fill a panel with the partner's name,
 * email, profile picture and cover. onCreate looks up the views, then setupView applies the style,
 * and each button or radio tap is routed by view id to the matching DialogClickListener callback.
 * getRoundedCornerBitmap turns the bundled default cover into an image with only its top corners
 * rounded.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.Progress;

import de.hdodenhof.circleimageview.CircleImageView;

import us.calvofen.R;
import us.calvofen.model.LBUser;

public class LBCustomDialog extends Dialog {

	private static final String TAG = "LBCustomDialog";

	private Context mContext;
	/**
	 * One of the CUSTOM_DIALOG_* values; any other value matches no case in setupView, so the
	 * layout is shown with its own defaults.
	 */
	private int mStyle;
	private String mDialogTitleString;
	private String mDialogMessageString;
	/** R.layout.dialog_custom */
	private TextView mDialogTitleTextView;
	private TextView mDialogMessageTextView;
	private Button mDialogRightButton;
	private Button mDialogCancelButton;
	private Button mDialogCenterButton;
	private RadioGroup mRadioGroup;
	private RadioButton mPartnerEmailRadioButton;
	private RadioButton mDontRememberRadioButton;
	/**
	 * Set only by the partner constructor; the send-request and disconnect styles read it without
	 * a null check, so they need that constructor.
	 */
	private LBUser mPartner;
	private RelativeLayout mSendRequestRelativeLayout;
	private ImageView mSendRequestCoverImageView;
	private CircleImageView mSendRequestProfileImageView;
	private TextView mSendRequestPartnerNameTextView;
	private TextView mSendRequestPartnerEmailTextView;
	private TextView mSendReuqestTitleTextView;
	/**
	 * Created only by the partner constructor, and used only when a partner has a picture URL to
	 * load.
	 */
	private AQuery aq;

	/** Dialog styles */
	public static final int CUSTOM_DIALOG_EMAIL_NOT_FOUND = 0;
	public static final int CUSTOM_DIALOG_SEND_REQUEST = 1;
	public static final int CUSTOM_DIALOG_DISCONNECT = 2;
	
	/**
	 * Click listener
	 */
	private DialogClickListener mDialogClickListener;
	/**
	 * Callbacks follow the view that was tapped, not its label: onCancelClick comes from the
	 * cancel button and onRightClick from the right button, whatever text setupView put on them.
	 */
	public interface DialogClickListener {
		public void onRightClick();
		public void onCancelClick();
		public void onPartnerEmailClick();
		public void onDontRememberClick();
	}

	public void setDialogClickListener(final DialogClickListener dialogClickListener) {
		mDialogClickListener = dialogClickListener;
	}
	
	/**
	 * Create
	 */
	public LBCustomDialog(Context context, final int theme, final int style, final String title, final String message) {
		super(context, theme);
		this.mContext = context;
		mStyle = style;
		mDialogTitleString = title;
		mDialogMessageString = message;
	}
	
	public LBCustomDialog(Context context, final int theme, final int style, LBUser partner) {
		super(context, theme);
		this.mContext = context;
		mStyle = style;
		mPartner = partner;
		this.aq = new AQuery(mContext);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dialog_custom);

		// init view
		mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
		mDialogMessageTextView = (TextView) findViewById(R.id.textView_dialog_msg);
		mDialogRightButton = (Button) findViewById(R.id.button_dialog_right);
		mDialogCancelButton = (Button) findViewById(R.id.button_dialog_cancel);
		mDialogCenterButton = (Button) findViewById(R.id.button_dialog_center);
		// set listener
		mDialogRightButton.setOnClickListener(onClickListener);
		mDialogCancelButton.setOnClickListener(onClickListener);
		// set radio group
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mPartnerEmailRadioButton = (RadioButton) findViewById(R.id.radio_partners_email);
		mDontRememberRadioButton = (RadioButton) findViewById(R.id.radio_dont_remember);
		// set radio button listener
		mPartnerEmailRadioButton.setOnClickListener(onClickListener);
		// Listeners go on each radio button's click rather than on the group's checked change, so
		// tapping the already-checked option reports again.
		mDontRememberRadioButton.setOnClickListener(onClickListener);
		
		// Assign send request view
		mSendRequestRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_send_request);
		mSendRequestCoverImageView = (ImageView) findViewById(R.id.imageView_send_request_cover);
		mSendRequestProfileImageView = (CircleImageView) findViewById(R.id.imageView_send_request_profile);
		mSendRequestPartnerNameTextView = (TextView) findViewById(R.id.textView_send_request_partner_name);
		mSendRequestPartnerEmailTextView = (TextView) findViewById(R.id.textView_send_request_partner_email);
		mSendReuqestTitleTextView = (TextView) findViewById(R.id.textView_send_request_title);
		
		// Runs last because it writes into the views found above.
		setupView();
	}
	
	private void setupView() {
		switch (mStyle) {
		// Uses only the title and message strings, and does not change the send-request panel's
		// visibility.
		case CUSTOM_DIALOG_EMAIL_NOT_FOUND:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogCancelButton.setText(mContext.getString(R.string.cancel));
			mDialogRightButton.setText(mContext.getString(R.string.email));
			mDialogTitleTextView.setVisibility(View.VISIBLE);
			mDialogMessageTextView.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.VISIBLE);
			break;
		case CUSTOM_DIALOG_SEND_REQUEST:
			// Profile and cover load from the partner's URLs when present; otherwise they fall
			// back to built-in pictures chosen by gender.
			updatePartnerProfileImage(mPartner, mSendRequestProfileImageView);
			updatePartnerCoverImage(mPartner, mSendRequestCoverImageView);
			mSendRequestPartnerNameTextView.setText(mPartner.getName());
			mSendRequestPartnerEmailTextView.setText(mPartner.getEmail());
			mDialogCancelButton.setText(mContext.getString(R.string.no));
			mDialogRightButton.setText(mContext.getString(R.string.ok));
			mSendReuqestTitleTextView.setText(mContext.getString(R.string.sp_search_send_request_title));
			mSendRequestRelativeLayout.setVisibility(View.VISIBLE);
			mDialogTitleTextView.setVisibility(View.GONE);
			mDialogMessageTextView.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.GONE);
			break;
		case CUSTOM_DIALOG_DISCONNECT:
			// Unlike send-request, the cover here is always the built-in default rounded at 30
			// pixels, even when the partner has a cover URL.
			updatePartnerProfileImage(mPartner, mSendRequestProfileImageView);
			BitmapDrawable coverBitmapDrawable;
			if (mPartner.isMale()) {
				coverBitmapDrawable = new BitmapDrawable(
						mContext.getResources(), getRoundedCornerBitmap(
								BitmapFactory.decodeResource(
										mContext.getResources(),
										R.drawable.default_cover_boy), 30));
			} else {
				coverBitmapDrawable = new BitmapDrawable(
						mContext.getResources(), getRoundedCornerBitmap(
								BitmapFactory.decodeResource(
										mContext.getResources(),
										R.drawable.default_cover_girl), 30));
			}
			mSendRequestCoverImageView
					.setBackgroundDrawable(coverBitmapDrawable);
			mSendRequestPartnerNameTextView.setText(mPartner.getName());
			mSendRequestPartnerEmailTextView.setText(mPartner.getEmail());
			// Labels are swapped relative to send-request: the cancel button reads OK and the
			// right button reads Cancel, so a tap on the OK label arrives as onCancelClick.
			mDialogCancelButton.setText(mContext.getString(R.string.ok));
			mDialogRightButton.setText(mContext.getString(R.string.cancel));
			mSendReuqestTitleTextView.setText(mContext.getString(R.string.dashboard_disconnect_dialog_title));
			mSendRequestRelativeLayout.setVisibility(View.VISIBLE);
			mDialogTitleTextView.setVisibility(View.GONE);
			mDialogMessageTextView.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.GONE);
			break;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.radio_partners_email:
				if (mDialogClickListener != null) {
					mDialogClickListener.onPartnerEmailClick();
				}
				break;
				
			case R.id.radio_dont_remember:
				if (mDialogClickListener != null) {
					mDialogClickListener.onDontRememberClick();
				}
				break;
				
			// Cancel
			case R.id.button_dialog_cancel:
				if (mDialogClickListener != null) {
					mDialogClickListener.onCancelClick();
				}
				break;

			// Confirm
			case R.id.button_dialog_right:
				if (mDialogClickListener != null) {
					mDialogClickListener.onRightClick();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Get rounded corner bitmap; only the top corners are rounded
	 * 
	 * @param bitmap
	 * @param pixels
	 * @return round corner bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
		// Works as a mask. A rounded rectangle covering the whole bitmap is painted opaque, then a
		// plain rectangle over the lower half squares off the bottom corners, and finally the
		// source is drawn with SRC_IN so it survives only where the mask is opaque. For a 400x200
		// bitmap and pixels 30, the top two corners get 30-pixel radii and rect2 spans y 100 to
		// 200, leaving the bottom corners square. The result is a new ARGB_8888 bitmap of the same
		// size.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final Rect rect2 = new Rect(0, bitmap.getHeight() / 2,
				bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears to fully transparent so everything outside the mask stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		canvas.drawRect(rect2, paint);
		// SRC_IN keeps source pixels only where the mask is already painted, so the rounding
		// carries over from the shapes drawn above.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	private void updatePartnerProfileImage(final LBUser partner,
			final ImageView publicProfileImage) {
		// Without a context there are no resources to load from, so the view is left as the layout
		// set it.
		if (mContext == null) {
			return;
		}
		String partnerProfileImageUrl = partner.getPublicImageUrl();
		if (partnerProfileImageUrl != null) {
			// AQuery loads the remote picture asynchronously with a progress indicator. The gender
			// default below is used only when the URL is null, not when it is empty.
			aq.id(publicProfileImage).progress(new Progress(mContext))
					.image(partnerProfileImageUrl);
		} else {
			if (partner.isMale()) {
				publicProfileImage.setImageResource(R.drawable.dashboard_boy);
			} else {
				publicProfileImage.setImageResource(R.drawable.dashboard_girl);
			}
		}
	}

	private void updatePartnerCoverImage(final LBUser partner,
			final ImageView publicCoverImage) {
		if (mContext == null) {
			return;
		}
		String partnerCoverImageUrl = partner.getPublicCoverUrl();
		if (partnerCoverImageUrl != null) {
			// The remote cover is set as the view's image, whereas the fallback below is set as
			// the view's background.
			aq.id(publicCoverImage).progress(new Progress(
					mContext)).image(partnerCoverImageUrl);
		} else {
			BitmapDrawable bitmapDrawable;
			if (partner.isMale()) {
				bitmapDrawable = new BitmapDrawable(mContext.getResources(),
						getRoundedCornerBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.default_cover_boy), 30));
			} else {
				bitmapDrawable = new BitmapDrawable(mContext.getResources(),
						getRoundedCornerBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.default_cover_girl), 30));
			}
			publicCoverImage.setBackgroundDrawable(bitmapDrawable);
		}
	}

}
