/*
 * Shows countdown entries as rows with a title and a number of days left, computed with Joda-Time.
 * Each LBCountDown stores its default and recurring flags as ints, which are read through
 * returnBoolean. A default entry is the yearly anniversary row, shown with a fixed title, an icon,
 * larger text and no arrow. Past dates either roll forward one year at a time when the entry is
 * recurring, or show an "over" label. mList is the list given to ArrayAdapter, and the update
 * methods match entries by id, edit that list and notify the view.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

import us.calvofen.R;
import us.calvofen.model.LBCountDown;

/**
 * Class to handle Android List View adapter for Count Down content objects
 */

public class LBCountDownAdapter extends ArrayAdapter<LBCountDown>
{
	private static final String TAG = "LBCountDownAdapter";

	private Context context;
	private boolean showEditIcon = false;
	/**
	 * This is the same list instance the superclass holds, so inserts made here appear in the
	 * adapter.
	 */
	private List<LBCountDown> mList;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Activity context
	 * @param resource
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating views.
	 */
	public LBCountDownAdapter(Context context, int resource, int textViewResourceId, List<LBCountDown> objects)
	{
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.mList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ListViewHolder holder;

		// Fetch the view
		if (convertView == null) {
			holder = new ListViewHolder();

			int viewID = R.layout.list_countdowns_layout;
			convertView = inflater.inflate(viewID, null);
			holder.anniversaryImageView = (ImageView) convertView.findViewById(R.id.anniversary_imageView);
			holder.countDownTitleTextView = (TextView) convertView.findViewById(R.id.countDownsTitleTextView);
			holder.countDownDaysTextView = (TextView) convertView.findViewById(R.id.countDownsDaysTextView);
			holder.allowImageView = (ImageView) convertView.findViewById(R.id.arrow_imageView);
			convertView.setTag(holder);
		}
		else {
			holder = (ListViewHolder) convertView.getTag();
		}
		
		
		LBCountDown item = getItem(position);
		if(item != null) {
			// A default entry takes its title from a string resource, not from the item's own
			// title.
			boolean isDefault = returnBoolean(item.getDefault());
			if(isDefault) {
				holder.anniversaryImageView.setVisibility(View.VISIBLE);
				holder.countDownTitleTextView.setText(context.getString(R.string.countdown_yearly_anniversary));
				holder.countDownTitleTextView.setTextSize(20);
				holder.countDownDaysTextView.setTextSize(20);
			}
			else {	
				holder.anniversaryImageView.setVisibility(View.GONE);
				holder.countDownTitleTextView.setText(item.getTitle());
				holder.countDownTitleTextView.setTextSize(17);
				holder.countDownDaysTextView.setTextSize(17);
			}
	
			DateTime countDownDate = item.getDate();
			if (countDownDate != null) {
				DateTime today = new DateTime();
				// Midnight-to-midnight days: a date tomorrow shows 1, and a date today shows 0.
				int countDownDay = Days.daysBetween(today.toDateMidnight(), countDownDate.toDateMidnight()).getDays();
	        	// Zero and positive counts are shown as they are, in dark green; the arrow appears
	        	// only on non-default rows.
	        	if (countDownDay >= 0) 
	        	{
	        		if(isDefault) {
	        			holder.allowImageView.setVisibility(View.GONE);
	        		}
	        		else {
	        			holder.allowImageView.setVisibility(View.VISIBLE);
	        		}
					holder.countDownDaysTextView.setText(String.valueOf(countDownDay) + " " + context.getString(R.string.countdown_days));
					holder.countDownDaysTextView.setTextColor(context.getResources().getColor(R.color.CalvofenUIDarkGreen));
	        	}
	    		else 
	    		{
	    			boolean isRecurring = returnBoolean(item.getRecurring()); // Check if Recurring
					if (isRecurring) 
					{
						// Each pass adds one year to the stored date and recomputes the count. A
						// recurring date 20 days in the past shows about 345 days, or one more
						// across a leap day. A date several years back takes one pass per year.
						DateTime tempCountDownDate = countDownDate;
						while (countDownDay < 0) {
							// Create new date		
					        tempCountDownDate = tempCountDownDate.plusYears(1);
					        DateTime countDownDateAfterOneYear = tempCountDownDate;
					        countDownDay = Days.daysBetween(today.toDateMidnight(), countDownDateAfterOneYear.toDateMidnight()).getDays();
						}
						
						if(isDefault) {
		        			holder.allowImageView.setVisibility(View.GONE);
		        		}
		        		else {
		        			holder.allowImageView.setVisibility(View.VISIBLE);
		        		}
						
						holder.countDownDaysTextView.setText(String.valueOf(countDownDay) + " " + context.getString(R.string.countdown_days));
						holder.countDownDaysTextView.setTextColor(context.getResources().getColor(R.color.CalvofenUIDarkGreen));
					}
					else 
					{
						// A past entry that does not recur shows the over label in the settings
						// text color and hides the arrow.
						holder.allowImageView.setVisibility(View.GONE);
						holder.countDownDaysTextView.setText(context.getString(R.string.countdown_over));
						holder.countDownDaysTextView.setTextColor(context.getResources().getColor(R.color.DashBoardSettingsTextColor));
					}
	    		}
			}
			else {
				// Without a date the row shows "-", but it keeps the arrow for non-default
				// entries.
				holder.allowImageView.setVisibility(isDefault ? View.GONE : View.VISIBLE);
				holder.countDownDaysTextView.setText("-");
				holder.countDownDaysTextView.setTextColor(context.getResources().getColor(R.color.DashBoardSettingsTextColor));
			}
		}
		
		return convertView;
	}
	
	
	/**
	 * Replaces the entry with the same id by removing it and inserting the new one, so insertItem
	 * places it by id order; nothing changes when no id matches.
	 */
	public void updateItem(LBCountDown newItem)
	{
		LBCountDown oldItem = null;
		for (LBCountDown tempItem : mList)
		{
			if (tempItem.getId() == newItem.getId())
			{
				oldItem = tempItem;
				break;
			}
		}
		
		if (oldItem != null)
		{
			removeItem(oldItem);
			insertItem(newItem);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Matches by id and removes the stored instance through ArrayAdapter.remove.
	 */
	public void removeItem(LBCountDown list)
	{
		LBCountDown removedList = null;
		for (LBCountDown tempList : mList)
		{
			if (tempList.getId() == list.getId())
			{
				removedList = tempList;
				break;
			}	
		}
		
		remove(removedList);
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps ids in descending order. With 9,5,3, adding 7 gives 9,7,5,3, because it goes before
	 * the first smaller id. Adding 2 gives 9,5,3,2, because it is below the last id and is
	 * appended. Null and duplicates are skipped.
	 */
	public void insertItem(LBCountDown newItem)
	{
		if (newItem != null && !isDuplicate(newItem))
		{
			if (mList.size() == 0)
			{
				mList.add(newItem);
			}
			else
			{
				LBCountDown lastItem = mList.get(mList.size() - 1);
				if (lastItem.getId() <= newItem.getId())
				{
					for (int i = 0; i < mList.size(); i++)
					{
						LBCountDown temp = mList.get(i);
						if (newItem.getId() > temp.getId())
						{
							mList.add(i, newItem);
							break;
						}
					}
				}
				else
				{
					mList.add(newItem);
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	
	/**
	 * Uses LBCountDown.equals, so whether an entry with the same id counts as a duplicate depends
	 * on that method.
	 */
	public boolean isDuplicate(LBCountDown countDown)
	{
		for(LBCountDown temp:mList)
		{
			if(temp.equals(countDown))
			{	
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Flags are stored as ints: any positive value is true, and 0 or a negative value is false.
	 */
	private boolean returnBoolean(int number) {
		return number > 0;
	}

	public static class ListViewHolder {
		ImageView anniversaryImageView;
		TextView countDownTitleTextView;
		TextView countDownDaysTextView;
		ImageView allowImageView;
	}
}
