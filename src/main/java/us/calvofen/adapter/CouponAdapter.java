package us.calvofen.adapter;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.ViewCouponsActivity;
import us.calvofen.model.Coupon;
import us.calvofen.util.LBLog;

/**
 * Gallery adapter for coupons (scratchcards). It shares the list passed in, so insert, update and
 * remove edit that list in place and then refresh.
 */
public class CouponAdapter extends BaseAdapter {

	private static final String TAG = "CouponAdapter";

	/**
	 * Title backgrounds, picked by coupon id modulo the array length (also by CouponPageActivity).
	 */
	public static int[] couponBgTopImageIds = {
			R.drawable.coupon_bg_top1,
			R.drawable.coupon_bg_top2,
			R.drawable.coupon_bg_top3,
			R.drawable.coupon_bg_top4
	};

	private Context context;
	private LBApplication mApp;
	private List<Coupon> mList;
	private Messenger mMessenger;

	public CouponAdapter(Context context, List<Coupon> objects, Messenger messenger) {
		this.context = context;
		this.mApp = (LBApplication) context.getApplicationContext();
		this.mList = objects;
		this.mMessenger = messenger;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CouponViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			viewHolder = new CouponViewHolder();
			convertView = inflater.inflate(R.layout.coupon_list_item, null);
			viewHolder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.coupon_item_title_layout);
			viewHolder.title = (TextView) convertView.findViewById(R.id.coupon_item_title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.coupon_item_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CouponViewHolder) convertView.getTag();
		}

		Coupon coupon = mList.get(position);
		if (coupon != null) {
			// Same title wording as CouponPageActivity: the sender sees "You sent ...", the
			// receiver sees the partner's name.
			if (mApp.getUserId() == coupon.getUserId()) {
				viewHolder.title.setText(context.getString(R.string.coupon_page_you) + " "
						+ context.getString(R.string.coupon_page_sent) + " " + mApp.getPartnerName() + " "
						+ context.getString(R.string.coupon_page_a_scratchcard));
			} else {
				viewHolder.title.setText(mApp.getPartnerName() + " "
						+ context.getString(R.string.coupon_page_title));
			}

			// The content stays hidden until the receiver has scratched the coupon.
			if (coupon.isRevealed() || mApp.getUserId() == coupon.getUserId()) {
				viewHolder.content.setText(coupon.getContent());
			} else {
				viewHolder.content.setText("");
			}

			viewHolder.titleLayout.setBackgroundResource(
					couponBgTopImageIds[coupon.getId() % couponBgTopImageIds.length]);
		}

		// Binding the last item asks the activity for the next page. arg1 holds the last coupon's
		// id, the paging index.
		if (position + 1 == getCount() && coupon != null && mMessenger != null) {
			Message msg = new Message();
			msg.what = ViewCouponsActivity.LOAD_MORE_COUPONS;
			msg.arg1 = coupon.getId();
			try {
				mMessenger.send(msg);
			} catch (Exception e) {
				LBLog.e(TAG, "getView", e);
			}
		}

		return convertView;
	}

	public static class CouponViewHolder {
		RelativeLayout titleLayout;
		TextView title;
		TextView content;
	}

	/**
	 * Returns null when no coupon has this id.
	 */
	public Coupon getCouponById(int id) {
		for (int i = 0; i < mList.size(); i++) {
			if (id == mList.get(i).getId())
				return mList.get(i);
		}
		return null;
	}

	/**
	 * Keeps descending id order and skips null and duplicate coupons.
	 */
	public void insertItem(Coupon newItem) {
		if (newItem != null && !isDuplicate(newItem)) {
			if (mList.size() == 0) {
				mList.add(newItem);
			} else {
				Coupon lastItem = mList.get(mList.size() - 1);
				if (lastItem.getId() <= newItem.getId()) {
					for (int i = 0; i < mList.size(); i++) {
						Coupon temp = mList.get(i);
						if (newItem.getId() > temp.getId()) {
							mList.add(i, newItem);
							break;
						}
					}
				} else {
					mList.add(newItem);
				}
			}
		}
		notifyDataSetChanged();
	}

	public boolean isDuplicate(Coupon coupon) {
		for (Coupon temp : mList) {
			if (temp.equals(coupon))
				return true;
		}
		return false;
	}

	/**
	 * Looks up the stored coupon by id, since the argument may be another object with that id.
	 */
	public void removeItem(Coupon coupon) {
		Coupon removedCoupon = null;
		for (Coupon temp : mList) {
			if (temp.getId() == coupon.getId()) {
				removedCoupon = temp;
				break;
			}
		}
		if (removedCoupon != null)
			mList.remove(removedCoupon);
		notifyDataSetChanged();
	}

	/**
	 * Copies the reveal state, date and comment count into the stored coupon with the same id.
	 */
	public void updateItem(Coupon item) {
		for (Coupon temp : mList) {
			if (temp.getId() == item.getId()) {
				temp.setRevealed(item.isRevealed());
				temp.setDate(item.getDate());
				temp.setCommentsCount(item.getCommentsCount());
				break;
			}
		}
		notifyDataSetChanged();
	}
}
