package us.calvofen.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.List;

import us.calvofen.R;
import us.calvofen.model.LBEmoticon;
import us.calvofen.util.LBLog;

/**
 * Shows one page (8 items) of a sticker set as images; a tap sends that sticker's string to the
 * handler passed to the constructor.
 */
public class EmoticonImageAdapter extends BaseAdapter
{
	private static final String TAG = "EmoticonImageAdapter";

	private Context mContext;
	private List<String> mArray;
	private LBEmoticon mEmoticon;
	private Messenger mMessenger;
	private AQuery aq;

	/**
	 * page is 1-based, as LBEmoticon.getEmoticonList(int) expects.
	 */
	public EmoticonImageAdapter(FragmentActivity context, int page, LBEmoticon lbEmoticon, Handler handler)
	{
		this.mContext = context;
		this.mEmoticon = lbEmoticon;
		this.mArray = lbEmoticon.getEmoticonList() != null ? lbEmoticon.getEmoticonList(page) : null;
		// Taps reach the handler as Message objects sent through this Messenger.
		this.mMessenger = new Messenger(handler);
		this.aq = new AQuery(context);
	}

	@Override
	public int getCount()
	{
		return this.mArray != null ? mArray.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.mArray != null ? mArray.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;

		// Fetch the view
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.emoticon_image_adapter_layout, null);

			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.emoticon_imageView);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String content = this.mArray.get(position);

		aq.id(holder.imageView).image(content, true, true);
		// Replaced on every bind, so a recycled item sends its current sticker.
		holder.imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The receiving handler sends the sticker at once for what == 5, with the sticker
				// string in obj.
				int tag = 5;
				Message msg = Message.obtain(null, tag);
				msg.obj = content;
				try {
					mMessenger.send(msg);
				}
				catch (Exception e) {
					LBLog.e(TAG, "onClick", e);
				}
			}
		});
		return convertView;
	}

	public class ViewHolder
	{
		ImageView imageView;
	}
}
