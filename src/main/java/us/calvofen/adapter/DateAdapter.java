package us.calvofen.adapter;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.R;
import us.calvofen.ViewDateActivity;
import us.calvofen.model.LBDate;
import us.calvofen.util.LBLog;

/**
 * Adapter for dates. It shares the list passed in, so the insert, update and moment methods edit
 * that list in place and then refresh.
 */
public class DateAdapter extends ArrayAdapter<LBDate> {

	private static final String TAG = "DateAdapter";

	private Context context;
	private List<LBDate> mList;
	private Messenger mMessenger;

	public DateAdapter(Context context, int resource, int textViewResourceId,
			List<LBDate> objects, Messenger messenger) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.mList = objects;
		this.mMessenger = messenger;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DateViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			viewHolder = new DateViewHolder();
			convertView = inflater.inflate(R.layout.date_list_item, null);
			viewHolder.dayNumber = (TextView) convertView.findViewById(R.id.date_day_number);
			viewHolder.day = (TextView) convertView.findViewById(R.id.date_day);
			viewHolder.title = (TextView) convertView.findViewById(R.id.date_title);
			viewHolder.location = (TextView) convertView.findViewById(R.id.date_location);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DateViewHolder) convertView.getTag();
		}

		LBDate date = getItem(position);
		if (date != null) {
			viewHolder.title.setText(date.getTitle());
			viewHolder.location.setText(date.getPlace());

			if (date.getDateTime() != null) {
				DateTimeFormatter dayNumberFormat = DateTimeFormat.forPattern("dd");
				DateTimeFormatter dayFormat = DateTimeFormat.forPattern("EEE, MMM yyyy");
				viewHolder.dayNumber.setText(dayNumberFormat.print(date.getDateTime()));
				viewHolder.day.setText(dayFormat.print(date.getDateTime()));
			} else {
				viewHolder.dayNumber.setText("-");
				viewHolder.day.setText("");
			}
		}

		// Binding the last row asks the activity for the next page. arg1 holds the last date's id,
		// the paging index.
		if (position + 1 == getCount() && date != null && mMessenger != null) {
			Message msg = new Message();
			msg.what = ViewDateActivity.LOAD_MORE_DATES;
			msg.arg1 = date.getId();
			try {
				mMessenger.send(msg);
			} catch (Exception e) {
				LBLog.e(TAG, "getView", e);
			}
		}

		return convertView;
	}

	public static class DateViewHolder {
		TextView dayNumber;
		TextView day;
		TextView title;
		TextView location;
	}

	/**
	 * Copies the editable fields into the stored date with the same id, so its position is kept.
	 */
	public void updateItem(LBDate item) {
		for (LBDate tempDate : mList) {
			if (tempDate.getId() == item.getId()) {
				tempDate.setTitle(item.getTitle());
				tempDate.setPlace(item.getPlace());
				tempDate.setDescription(item.getDescription());
				tempDate.setDateTime(item.getDateTime());
				tempDate.setUpdatedAt(item.getUpdatedAt());
				tempDate.setReminder(item.getRemindOneHourBefore() == 1, item.getRemindOneDayBefore() == 1,
						item.getRemindOneWeekBefore() == 1, item.getRemindOneMonthBefore() == 1);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Looks up the stored instance by id, since the argument may be another object with that id.
	 */
	public void removeItem(LBDate date) {
		LBDate removedDate = null;
		for (LBDate tempDate : mList) {
			if (tempDate.getId() == date.getId()) {
				removedDate = tempDate;
				break;
			}
		}
		if (removedDate != null)
			remove(removedDate);
		notifyDataSetChanged();
	}

	/**
	 * Returns null when no date has this id.
	 */
	public LBDate getDateById(int id) {
		for (int i = 0; i < mList.size(); i++) {
			if (id == mList.get(i).getId())
				return mList.get(i);
		}
		return null;
	}

	/**
	 * Keeps descending id order and skips null and duplicate dates.
	 */
	public void insertItem(LBDate newItem) {
		if (newItem != null && !isDuplicate(newItem)) {
			if (mList.size() == 0) {
				mList.add(newItem);
			} else {
				LBDate lastItem = mList.get(mList.size() - 1);
				if (lastItem.getId() <= newItem.getId()) {
					for (int i = 0; i < mList.size(); i++) {
						LBDate temp = mList.get(i);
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

	public boolean isDuplicate(LBDate date) {
		for (LBDate temp : mList) {
			if (temp.equals(date))
				return true;
		}
		return false;
	}

	/**
	 * Links the date with the given id to a moment.
	 */
	public void updateMomentId(int id, int momentId) {
		for (LBDate item : mList) {
			if (item.getId() == id) {
				LBLog.v(TAG, "updateMomentId =" + momentId);
				item.setMomentId(momentId);
				break;
			}
		}
		notifyDataSetChanged();
	}
}
