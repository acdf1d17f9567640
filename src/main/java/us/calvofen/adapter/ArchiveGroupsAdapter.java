package us.calvofen.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.fragment.DashboardFragment;
import us.calvofen.model.ArchiveTag;
import us.calvofen.model.LBGroup;
import us.calvofen.model.LBUser;

/**
 * Rows of archived groups (ArchiveActivity, dashboard). Each row's action button carries an
 * ArchiveTag and opens the context menu of whoever registered it: the fragment when one is given,
 * otherwise the activity.
 */
public class ArchiveGroupsAdapter extends BaseAdapter {

	private static final String TAG = "ArchiveGroupsAdapter";

	private Context context;
	private DashboardFragment mFragment;
	private LBApplication mApp;
	private List<LBGroup> mList;

	public ArchiveGroupsAdapter(Context context, List<LBGroup> objects) {
		this.context = context;
		this.mApp = (LBApplication) context.getApplicationContext();
		this.mList = objects;
	}

	public ArchiveGroupsAdapter(Activity activity, DashboardFragment fragment, List<LBGroup> objects) {
		this(activity, objects);
		this.mFragment = fragment;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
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
		ArchiveGroupViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			viewHolder = new ArchiveGroupViewHolder();
			convertView = inflater.inflate(R.layout.archive_groups_list_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.archive_group_name_textView);
			viewHolder.date = (TextView) convertView.findViewById(R.id.archive_group_date_textView);
			viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.group_action_imageButton);

			// The fragment or the activity handles onCreateContextMenu for the button.
			if (mFragment != null) {
				mFragment.registerForContextMenu(viewHolder.actionButton);
			} else if (context instanceof Activity) {
				((Activity) context).registerForContextMenu(viewHolder.actionButton);
			}
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ArchiveGroupViewHolder) convertView.getTag();
		}

		LBGroup group = mList.get(position);
		if (group != null) {
			viewHolder.name.setText(getPartnerName(group));

			// Together-since date, and the disconnect date when the group was deactivated.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
			StringBuilder dateText = new StringBuilder();
			if (group.getCreatedAt() != null)
				dateText.append(fmt.print(group.getCreatedAt()));
			if (group.getDeactivatedAt() != null)
				dateText.append(" - ").append(fmt.print(group.getDeactivatedAt()));
			viewHolder.date.setText(dateText.toString());

			// A true flag marks a disconnected group (connect menu), false an archived one.
			boolean disconnected = group.getDeactivatedAt() != null;
			viewHolder.actionButton.setTag(new ArchiveTag(disconnected, position, String.valueOf(group.getId())));
		}

		return convertView;
	}

	/**
	 * The other member of the group; empty when the group lists no one else.
	 */
	private String getPartnerName(LBGroup group) {
		if (group.getUsers() != null) {
			for (LBUser user : group.getUsers()) {
				if (user != null && user.getId() != mApp.getUserId() && user.getName() != null)
					return user.getName();
			}
		}
		return "";
	}

	public static class ArchiveGroupViewHolder {
		TextView name;
		TextView date;
		ImageButton actionButton;
	}
}
