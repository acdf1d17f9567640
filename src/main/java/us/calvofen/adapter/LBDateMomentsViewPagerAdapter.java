/*
 * Feeds a ViewPager with one page per date moment, each page showing an event title and either its
 * place or its time. instantiateItem inflates a page and rebuilds an LBDate from the moment's data
 * map through a JSONObject. It then fills the text views and attaches a click listener that opens
 * DatePageActivity for that date. setDates swaps the list, and because getItemPosition returns
 * POSITION_NONE, every existing page is destroyed and rebuilt on refresh.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import us.calvofen.DatePageActivity;
import us.calvofen.R;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBDateMoment;

public class LBDateMomentsViewPagerAdapter extends PagerAdapter{

    private final static String TAG = "LBDateMomentsViewPagerAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	private List<LBDateMoment> mDateMoments;
    /**
     * These fields hold the views of the most recently instantiated page only; each call to
     * instantiateItem overwrites them.
     */
    private RelativeLayout momentsEventContainer;
    private TextView eventTitleTextView;
    private TextView eventLocationTextView;
    private DateTimeFormatter fmt;

	public LBDateMomentsViewPagerAdapter(Context context, List<LBDateMoment> dateMoments) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mDateMoments = dateMoments;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

        RelativeLayout momentsEventContainerLayout = (RelativeLayout) this.inflater.inflate(R.layout.moments_event_item, container, false);
        momentsEventContainer = (RelativeLayout) momentsEventContainerLayout.findViewById(R.id.moments_event_container);
        // The position is stored as the container's tag so the click handler can read which moment
        // the page belongs to.
        momentsEventContainer.setTag(position);
        eventTitleTextView = (TextView) momentsEventContainerLayout.findViewById(R.id.event_title);
        eventLocationTextView = (TextView) momentsEventContainerLayout.findViewById(R.id.event_location);

        LBDateMoment dateMoment = mDateMoments.get(position);
        if (dateMoment != null) {
            Map<String, Object> dateMap = dateMoment.getData();
            JSONObject jsonObject = new JSONObject(dateMap);
            LBDate date = LBDate.JSONInstantiate(jsonObject);
            // The pattern gives 12-hour time with an AM/PM marker, for example 07:30 PM.
            fmt = DateTimeFormat.forPattern("hh:mm a");

            if (date != null) {
                eventTitleTextView.setText(date.getTitle());

                // When the place is empty, the row shows the start time instead.
                if (date.getPlace().equals("") || date.getPlace().isEmpty()) {
                    eventLocationTextView.setText(fmt.print(date.getDateTime()));
                } else {
                    eventLocationTextView.setText(date.getPlace());
                }
            }
        }

        momentsEventContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the LBDate from the tagged moment at click time instead of reusing the
                // one made while building the page.
                LBDateMoment dateMoment = mDateMoments.get((Integer)view.getTag());
                Map<String, Object> dateMap = dateMoment.getData();
                JSONObject jsonObject = new JSONObject(dateMap);
                LBDate date = LBDate.JSONInstantiate(jsonObject);

                Intent intent = new Intent(mContext, DatePageActivity.class);
                // DatePageActivity receives the date plus a true flag under "fromTimeline".
                intent.putExtra("date", date);
                intent.putExtra("fromTimeline", true);
                mContext.startActivity(intent);
            }
        });

		// The page must be added to the container here; the returned layout is the key object that
		// is later passed to destroyItem and isViewFromObject.
		container.addView(momentsEventContainerLayout);
		return momentsEventContainerLayout;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object is the page view itself, so comparing the view is enough.
		return view.equals(object);
	}
	
	@Override
	public int getCount() {
		return this.mDateMoments.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager treat every page as removed on notifyDataSetChanged,
		// so setDates recreates all pages with the new data.
		return POSITION_NONE;
	}

    public void setDates(List<LBDateMoment> dateMoments) {
        this.mDateMoments = dateMoments;
        notifyDataSetChanged();
    }
	
}
