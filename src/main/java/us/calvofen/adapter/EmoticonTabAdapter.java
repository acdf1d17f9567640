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
import us.calvofen.model.LBEmoticon;
import us.calvofen.util.LBLog;

/**
 * Tabs of the chat emoticon picker: tab 0 holds the recently used stickers, the others a text
 * emoticon set or a sticker set. The app keeps one instance (LBApplication.getEmoticonTabAdapter);
 * every change to the tab list is saved back to the preferences.
 */
public class EmoticonTabAdapter extends ArrayAdapter<LBEmoticon> {

	private static final String TAG = "EmoticonTabAdapter";

	/**
	 * Two picker pages of 8 stickers.
	 */
	private static final int MAX_RECENTLY_USED = 16;

	private Context context;
	private LBApplication mApp;
	private List<LBEmoticon> mList;
	private int mSelected = 0;
	private AQuery aq;

	public EmoticonTabAdapter(Context context, int resource, List<LBEmoticon> objects) {
		super(context, resource, objects);
		this.context = context;
		this.mApp = (LBApplication) context.getApplicationContext();
		this.mList = objects;
		this.aq = new AQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TabViewHolder holder;
		// reuse views
		if (convertView == null) {
			holder = new TabViewHolder();
			convertView = inflater.inflate(R.layout.emoticon_tab_adapter_layout, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.emoticon_tab_imageView);
			holder.label = (TextView) convertView.findViewById(R.id.emoticon_tab_textView);
			convertView.setTag(holder);
		} else {
			holder = (TabViewHolder) convertView.getTag();
		}

		LBEmoticon emoticon = getItem(position);
		boolean selected = (position == mSelected);

		convertView.setBackgroundColor(context.getResources().getColor(
				selected ? R.color.CalvofenLightGray : R.color.Transparent));

		// A set from the shop brings its own icons. The built-in tabs show a label (recent, text)
		// or their first sticker.
		String iconUrl = null;
		String label = null;
		if (emoticon != null) {
			iconUrl = selected ? emoticon.getIconSelectedUrl() : emoticon.getIconNonSelectedUrl();
			if (iconUrl == null) {
				if (position == 0) {
					label = context.getString(R.string.emoticon_tab_recent);
				} else if (emoticon.getEmoticonType() == LBEmoticon.EmoticonType.TEXT) {
					if (emoticon.getSize() > 0)
						label = emoticon.getEmoticonList().get(0);
				} else if (emoticon.getSize() > 0) {
					iconUrl = emoticon.getEmoticonList().get(0);
				}
			}
		}

		if (label != null) {
			holder.label.setText(label);
			holder.label.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.label.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(null);
			if (iconUrl != null)
				aq.id(holder.icon).image(iconUrl, true, true);
		}

		return convertView;
	}

	public static class TabViewHolder {
		ImageView icon;
		TextView label;
	}

	/**
	 * Marks the tab drawn as selected; the caller refreshes.
	 */
	public void setSelected(int position) {
		mSelected = position;
	}

	/**
	 * True when a tab holds the sticker set with this id.
	 */
	public boolean isExist(int id) {
		for (LBEmoticon emoticon : mList) {
			if (emoticon.getId() == id)
				return true;
		}
		return false;
	}

	/**
	 * Puts the sticker first in the recently used tab (tab 0), dropping an earlier copy and the
	 * oldest entries beyond MAX_RECENTLY_USED.
	 */
	public void addRecenltyUsedEmoticon(String sticker) {
		List<String> stickers = mList.get(0).getEmoticonList();
		stickers.remove(sticker);
		stickers.add(0, sticker);
		while (stickers.size() > MAX_RECENTLY_USED) {
			stickers.remove(stickers.size() - 1);
		}

		LBLog.v(TAG, "recently used size = " + stickers.size());
		mApp.saveEmoticonTabList(mList);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the items of the tab at position, e.g. a default sticker set once downloaded.
	 */
	public void replace(List<String> emoticonList, int position) {
		if (position < mList.size()) {
			mList.get(position).setEmoticonList(emoticonList);
			mApp.saveEmoticonTabList(mList);
		}
		notifyDataSetChanged();
	}

	/**
	 * Adds a tab (a set downloaded from the shop) and saves the tab list.
	 */
	@Override
	public void add(LBEmoticon emoticon) {
		super.add(emoticon);
		mApp.saveEmoticonTabList(mList);
	}
}
