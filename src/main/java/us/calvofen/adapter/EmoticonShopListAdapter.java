/*
 * Fills each sticker set row of the shop list. A row view is reused when one is given, or inflated
 * with a holder that caches its icon, name and state views. Each row then gets the set's name, its
 * icon and a state label. A set already present as a tab in the app's shared emoticon tab adapter
 * shows as downloaded before the free, purchased or price cases are checked.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.model.LBStickerSet;

/**
 * Rows of the sticker shop: icon, name and state (downloaded, free, purchased or the price).
 */
public class EmoticonShopListAdapter extends ArrayAdapter<LBStickerSet> {

	private static final String TAG = "EmoticonShopListAdapter";

	private Context context;
	private LBApplication mApp;
	private AQuery aq;

	public EmoticonShopListAdapter(Context context, int resource, List<LBStickerSet> objects) {
		super(context, resource, objects);
		this.context = context;
		// The application object is cast to LBApplication so the rows can reach its shared tab
		// adapter for the downloaded check.
		this.mApp = (LBApplication) context.getApplicationContext();
		this.aq = new AQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StickerSetViewHolder holder;
		// reuse views
		if (convertView == null) {
			holder = new StickerSetViewHolder();
			convertView = inflater.inflate(R.layout.emoticon_shop_list_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.sticker_set_icon);
			holder.name = (TextView) convertView.findViewById(R.id.sticker_set_name);
			holder.state = (TextView) convertView.findViewById(R.id.sticker_set_state);
			convertView.setTag(holder);
		} else {
			holder = (StickerSetViewHolder) convertView.getTag();
		}

		LBStickerSet stickerSet = getItem(position);
		// A null item leaves a recycled row's earlier name, icon and state showing.
		if (stickerSet != null) {
			holder.name.setText(stickerSet.getName());

			// Clearing the icon first keeps a recycled row from showing the previous set's icon
			// while the new one loads, or when this set has no URL.
			holder.icon.setImageDrawable(null);
			if (stickerSet.getIconSelectedUrl() != null)
				aq.id(holder.icon).image(stickerSet.getIconSelectedUrl(), true, true);

			// The same order of checks as the shop's detail view.
			if (mApp.getEmoticonTabAdapter().isExist(stickerSet.getId())) {
				holder.state.setText(R.string.sticker_downloaded);
			} else if (stickerSet.isFree()) {
				holder.state.setText(R.string.sticker_free);
			} else if (stickerSet.isPurchase()) {
				holder.state.setText(R.string.sticker_purchased);
			} else {
				holder.state.setText(stickerSet.getPrice());
			}
		}

		return convertView;
	}

	public static class StickerSetViewHolder {
		ImageView icon;
		TextView name;
		TextView state;
	}
}
