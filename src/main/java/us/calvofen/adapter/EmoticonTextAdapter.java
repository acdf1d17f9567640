/*
 * Shows each emoticon string from an LBEmoticon as a button and reports taps back to the creator's
 * Handler. The constructor takes the emoticon list once. getView binds each recycled row's button
 * to the string at its position. A click posts a Message carrying that string through a Messenger
 * wrapped around the Handler, so the tap is handled on the Handler's thread rather than inside the
 * adapter.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.model.LBEmoticon;
import us.calvofen.util.LBLog;

public class EmoticonTextAdapter extends BaseAdapter
{
	private static final String TAG = "EmoticonTextAdapter";

	private Context mContext;
	private List<String> mArray;
	private LBEmoticon mEmoticon;
	/**
	 * Wraps the Handler given to the constructor; send() queues each message on that Handler's
	 * looper.
	 */
	private Messenger mMessenger;

	public EmoticonTextAdapter(Context context, LBEmoticon lbEmoticon, Handler handler)
	{
		this.mContext = context;
		LBApplication app = (LBApplication) mContext.getApplicationContext();

		this.mArray = lbEmoticon.getEmoticonList();
		this.mEmoticon = lbEmoticon;
		this.mMessenger = new Messenger(handler);
	}

	@Override
	public int getCount()
	{
		// A null emoticon list counts as empty, so the view shows no items instead of failing.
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

			int viewID = R.layout.emoticon_text_emoji_adapter_layout;
			convertView = inflater.inflate(viewID, null);

			holder = new ViewHolder();
			holder.button = (Button) convertView.findViewById(R.id.button);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The string is final so the listener below captures this row's text; every bind installs
		// a new listener, so a recycled button never sends a previous position's text.
		final String content = this.mArray.get(position);

		holder.button.setText(content);
		holder.button.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int tag = 6;
				// The message code is 6 and obj holds the tapped text, so the receiving Handler
				// must check for that code.
				Message msg = Message.obtain(null, tag);
				msg.obj = content;
				try {
					mMessenger.send(msg);
				}
				catch (Exception e) {
					// A failed send is only logged, and the tap is then lost.
					LBLog.e(TAG, "onClick", e);
				}
			}
		});
		return convertView;
	}

	public class ViewHolder
	{
		Button button;
	}
}
