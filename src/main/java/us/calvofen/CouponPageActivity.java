/*
 * Shows one scratch-card coupon taken from the launching intent's "coupon" extra. It fills in the
 * title, terms text, photo thumbnail, sent date and comment count, and hands the content, message
 * and done button to the scratch surface so it can reveal them. The done button opens a date
 * screen and the comment area opens a comment screen; a successful comment result is fed back
 * through the same binding path. The overflow item opens a context menu whose entries delete the
 * coupon with an HTTP DELETE or put the scratch surface into test mode.
 */
package us.calvofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.adapter.CouponAdapter;
import us.calvofen.component.LBScratchSurfaceView;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Coupon;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class CouponPageActivity extends LBActivity {

	private static final String TAG = "CouponPageActivity";
	
	/**
	 * Request code for the comment screen; a successful result intent from it is bound again as a
	 * coupon payload in onActivityResult.
	 */
	public static final int REQUEST_CODE_COMMENT = 100;

	AQuery aq;

	private RelativeLayout couponTitleLayout;
	private RelativeLayout couponLayout;
	private TextView title;
	private TextView content;
	private TextView message;
	private ImageView partnerImage;
	private TextView tcText;
	private LBScratchSurfaceView scratchView;
	private Button doneButton;
	private TextView commentTextView;

	private TextView bottomLabel;
	/**
	 * Coupon on display, read from the intent extras; the delete request, the done button and the
	 * comment launch all reuse it.
	 */
	private Coupon coupon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_page);
		aq = new AQuery(this);

		couponTitleLayout = (RelativeLayout) findViewById(R.id.coupon_title_layout);
		couponLayout = (RelativeLayout) findViewById(R.id.coupon_layout);
		title = (TextView) findViewById(R.id.coupon_title);
		content = (TextView) findViewById(R.id.coupon_content);
		message = (TextView) findViewById(R.id.coupon_message);
		partnerImage = (ImageView) findViewById(R.id.partner_image);
		tcText = (TextView) findViewById(R.id.tc_text);
		scratchView = (LBScratchSurfaceView) findViewById(R.id.scratch_view);
		doneButton = (Button) findViewById(R.id.done_button);
		commentTextView = (TextView) findViewById(R.id.comment_text);
		bottomLabel = (TextView) findViewById(R.id.bottom_label);

		// The coupon box is sized from the display width before any data is bound, so its size
		// does not depend on the coupon's text.
		resizeCouponLayout();

		setIntentData(getIntent());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.more_button_action, menu);

		// A deactivated account hides the overflow item, which is the only path in this class to
		// the delete and test context entries.
		if (LBUtil.isAccountDeactivated(this))
			menu.findItem(R.id.action_more).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_more:
			// Registering, opening and then unregistering at once lets the overflow item show the
			// context menu without a long press on the label also opening it.
			registerForContextMenu(bottomLabel);
			openContextMenu(bottomLabel);
			unregisterForContextMenu(bottomLabel);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	/**
	 * Binds a coupon from an intent to every view; onCreate calls it, and so does the comment
	 * screen's result. tcText is reset with setText before the appends, so repeated calls do not
	 * stack terms text.
	 */
	private void setIntentData(Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			coupon = bundle.getParcelable("coupon");

			if (coupon != null) {
				content.setText(coupon.getContent());
				message.setText(coupon.getMessage());

				tcText.setText(R.string.lay_coupon_tc);
				// Wording depends on whether the current user sent the coupon (its user id equals
				// the app's user id) or received it from the partner.
				if (mApp.getUserId() == coupon.getUserId()) {
					title.setText(getString(R.string.coupon_page_you) + " "
							+ getString(R.string.coupon_page_sent) + " " + mApp.getPartnerName() + " "
							+ getString(R.string.coupon_page_a_scratchcard));
					tcText.append(" " + mApp.getPartnerName());
				} else {
					title.setText(mApp.getPartnerName() + " "
							+ getString(R.string.coupon_page_title));
					tcText.append(" " + getString(R.string.coupon_list_item_title2));
				}

				tcText.append(" " + getString(R.string.coupon_page_tc_2));

				scratchView.setCoupon(coupon);
				scratchView.setDoneButton(doneButton);
				scratchView.setContent(content);
				scratchView.setMessage(message);

				// A revealed coupon shows content and message directly and hides the scratch
				// surface; the done button appears only while no date is set and the account is
				// active.
				if (coupon.isRevealed()) {
					content.setVisibility(View.VISIBLE);
					message.setVisibility(View.VISIBLE);
					scratchView.setVisibility(View.INVISIBLE);
					if (coupon.getDate() == null && !LBUtil.isAccountDeactivated(this)) {
						doneButton.setVisibility(View.VISIBLE);
					}

				}

				// Senders cannot scratch their own coupon; only the test context entry turns
				// scratching back on.
				if (coupon.getUserId() == mApp.getUserId()) {
                    scratchView.setScratchable(false);
				}

				// With five background ids, coupon id 7 gives 7 % 5 = 2, the third image; id 0
				// keeps the layout's own background.
				if (coupon.getId() != 0) {
                    // Pick the title background by coupon id
                    int id = Integer.valueOf(coupon.getId()).intValue() % CouponAdapter.couponBgTopImageIds.length;
                    couponTitleLayout.setBackgroundResource(CouponAdapter.couponBgTopImageIds[id]);
                }

			}
		}

        String imageUrl;
        // The sender sees their own status thumbnail and the receiver sees the partner's.
        if (mApp.getUserId() == coupon.getUserId()) {
            imageUrl = mApp.getUserStatusPhotoThumnailUrl();
        } else {
            imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();
        }

		if (imageUrl != null) {

			ImageOptions options = new ImageOptions();
			// Corner radius is 5 dp converted to pixels for the screen density.
			options.round = (int) LBUtil.convertDpToPixel(5, this);

			aq.id(partnerImage).image(imageUrl, options);

		}

		// Creation time prints as abbreviated month, two-digit day and four-digit year inside the
		// sent-on string; with no creation time the label is left empty.
		DateTimeFormatter df = DateTimeFormat.forPattern("MMM dd, yyyy");
		String timeStr = "";
		if (coupon.getCreatedAt() != null) {

			String dateStr = df.print(coupon.getCreatedAt());
			timeStr = getResources().getString(R.string.coupon_page_sent_on, dateStr);

		}
        bottomLabel.setText(timeStr);
        int commentsCount = coupon.getCommentsCount();
        commentTextView.setText(String.valueOf(commentsCount));

	}

	@Override
	public void onClickHandler(View v) {
		super.onClickHandler(v);
		switch (v.getId()) {
		case R.id.done_button:
			Intent intent = new Intent(this, AddDateActivity.class);
			intent.putExtra("coupon", coupon);
			// onActivityResult hides the done button once a date is saved.
			startActivityForResult(intent, ActivityHandler.DONE_IT);
			break;
		case R.id.comment_layout:
			startCommentActivity();
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.coupon_page_context_menu, menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled; a cancelled date or comment screen leaves the page unchanged.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case ActivityHandler.DONE_IT:
				doneButton.setVisibility(View.INVISIBLE);
				break;
            case REQUEST_CODE_COMMENT:
                // The comment screen's result intent is read for a "coupon" extra, so the page,
                // including its comment count, is rebound from it.
                setIntentData(data);
                break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.delete_coupon:

			LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
					getResources().getString(R.string.item_deleting));

			DeleteCouponRequest deleteCoupon = new DeleteCouponRequest(this,
					progressDialog);
			// The coupon id and the auth token are filled into the delete URL template before the
			// request runs.
			deleteCoupon.execute(LBUtil.getURL(this, LBUrl.DELETE_COUPON
					.setParam(Integer.valueOf(coupon.getId()).intValue(),
							mApp.getAuthToken())));

			handled = true;
			break;
		case R.id.test_coupon:

			// Test mode shows the scratch surface and makes it scratchable even for the sender's
			// own or an already revealed coupon.
			scratchView.setTest(true);
			scratchView.setScratchable(true);
			scratchView.setVisibility(View.VISIBLE);

			LBUtil.alertToast(this,
					this.getResources().getString(
							R.string.coupon_page_you_can_test_now));
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Sends an HTTP DELETE through sendDataToServer. On success it removes the coupon from the
	 * adapters held by the application and finishes with RESULT_OK; on error it shows a toast.
	 */
	private class DeleteCouponRequest extends NetworkRequestFactory {
		public DeleteCouponRequest(Context context, LBProgressDialog progressDialog) {
			super(context, progressDialog, true);
		}

		@Override
		public void parseResponseFromServer(String jsonString) {
			LBUtil.alertToast(context, context.getResources().getString(
					R.string.item_delete_success));

			// Either shared adapter may be absent, so each is checked before the deleted coupon is
			// removed from it.
			if (coupon != null) {
				if (null != mApp.getCouponAdapter()) {
					mApp.getCouponAdapter().removeItem(coupon);
				}

				if (null != mApp.getNotificationAdapter()) {
					mApp.getNotificationAdapter().removeItem(coupon);
				}

			}

			Activity act = (Activity) context;
			// The result is set on the outer activity before it finishes, so the caller receives
			// RESULT_OK.
			CouponPageActivity.this.setResult(Activity.RESULT_OK);
			act.finish();

		}

		@Override
		public void additionalExceptionHandling(int statusCode) {
			LBUtil.alertToast(context,
					"Error: Cannot delete object. Retry again");
		}

		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			return getHttpDelete(url);
		}

	}

	

	private void startCommentActivity() {
		Intent intent = new Intent(this, CommentActivity.class);
		intent.putExtra("coupon", coupon);
		// Tells the comment screen which kind of item the comments belong to.
		intent.putExtra("commentable_type", "coupon");
		startActivityForResult(intent, REQUEST_CODE_COMMENT);
	}

	private void resizeCouponLayout() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// A 1080 px wide display gives width 1080 × 0.96 = 1036 px and height 1036 × 1.15 = 1191
		// px after truncation.
		int couponWidth = (int) (display.getWidth() * 0.96);
		RelativeLayout.LayoutParams couponLayoutParam = (RelativeLayout.LayoutParams) couponLayout
				.getLayoutParams();
		couponLayoutParam.width = couponWidth;
		couponLayoutParam.height = (int) (couponWidth * 1.15);

	}

}
