/*
 * Lists invitations as rows showing the sender's name and a picture. getView reuses rows through a
 * holder stored in the view's tag. It loads the sender's image URL as a rounded image with AQuery
 * and falls back to a boy or girl drawable when the URL is null.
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
import com.androidquery.callback.ImageOptions;

import java.util.ArrayList;

import us.calvofen.R;
import us.calvofen.model.LBInvitation;
import us.calvofen.util.LBUtil;

public class LBAcceptInvitationAdapter extends ArrayAdapter<LBInvitation>{

	private Context context;
	
	/**
	 * One AQuery, tied to the constructor's context, loads every row's image.
	 */
	AQuery aq;
	
	public LBAcceptInvitationAdapter(Context context, int resource,
			ArrayList<LBInvitation> objects) {
		super(context, resource, objects);
		
		this.context = context;
		aq = new AQuery(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LBInvitationViewHolder inboxViewHolder;
			if (convertView == null)
			{
				int viewID = R.layout.accept_invite_item;
				convertView = inflater.inflate(viewID, null);
				inboxViewHolder = new LBInvitationViewHolder();
				inboxViewHolder.name = (TextView) convertView.findViewById(R.id.invitation_name);
				inboxViewHolder.profilePic = (ImageView) convertView.findViewById(R.id.invitation_status_pic);

				convertView.setTag(inboxViewHolder);
			}
			else
			{
				inboxViewHolder = (LBInvitationViewHolder) convertView.getTag();
			}
			// Items come from the list handed to ArrayAdapter, so position indexes that list
			// directly.
			LBInvitation item = getItem(position);
			inboxViewHolder.name.setText(item.getFromUserName());
			String profilePic = item.getFromUserImageUrl();
			if (profilePic != null)
			{
				ImageOptions imgOpt = new ImageOptions();
				// The rounding radius is 15 dp converted to pixels for the screen's density.
				imgOpt.round = (int)LBUtil.convertDpToPixel(15, context);
				aq.id(inboxViewHolder.profilePic).image(item.getFromUserImageUrl(), imgOpt);
			}
			else
			{
				// The fallback drawable is set on every bind that has no URL, so a recycled row
				// does not keep another sender's picture.
				if(item.isFromUserIsMale())
					inboxViewHolder.profilePic.setImageResource(R.drawable.button_boy);
				else
					inboxViewHolder.profilePic.setImageResource(R.drawable.button_girl);
			}

		return convertView;
	}

	class LBInvitationViewHolder 
	{
		TextView name;
		ImageView profilePic;
	}
}
