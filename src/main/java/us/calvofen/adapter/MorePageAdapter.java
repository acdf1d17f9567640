/*
 * Renders the "more" page menu: each entry shows a title and a background image. The image is
 * found at runtime by matching the entry's image name to a drawable resource in the app package.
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

import us.calvofen.R;
import us.calvofen.model.LBMoreItem;

public class MorePageAdapter extends ArrayAdapter<LBMoreItem>{

	private static final String TAG = "MorePageAdapter";

	private Context context;

	public MorePageAdapter(Context context, List<LBMoreItem> objects) {
		// The superclass gets more_page_list, the same layout getView inflates.
		super(context, R.layout.more_page_list, objects);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MoreItemViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.more_page_list, null);
			viewHolder = new MoreItemViewHolder();

			viewHolder.title = (TextView) convertView.findViewById(R.id.more_title);
			viewHolder.backgroundImage = (ImageView) convertView.findViewById(R.id.more_background_image);
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (MoreItemViewHolder) convertView.getTag();
		}

		LBMoreItem moreItem = getItem(position);

		viewHolder.title.setText(moreItem.getTitle());
		
		
		// String.valueOf turns a null image name into the text "null".
		String imageNameString = String.valueOf(moreItem.getImageName());
		
		int imageId = getImageId(imageNameString);
		
		viewHolder.backgroundImage.setImageResource(imageId);
		
		

		return convertView;
	}
	
	/**
	 * getIdentifier returns 0 when the package has no drawable with this name.
	 */
	public int getImageId(String imageName) {
	    return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
	}

	/**
	 * Holds the title and background views so recycled rows skip findViewById.
	 */
	public static class MoreItemViewHolder{
		TextView title;
		ImageView backgroundImage;
	}
	

	
}
