/*
 * An ArrayAdapter that binds a list of LBMoments to timeline rows. Each row shows a day header, a
 * pager of date entries, a grid of up to four photos, and a pager of memos, with dividers between
 * the parts. getView binds one row. It also asks the hosting fragment, through a Messenger, for
 * the next page of moments when the last row is bound. updateItem and removeMomentById edit the
 * shared moment list in place and then refresh the list. Photo taps open ViewPhotoMomentActivity
 * with the row position and the tapped photo's index.
 */
package us.calvofen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import us.calvofen.LBApplication;
import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.ViewPhotoMomentActivity;
import us.calvofen.custom.LBWrapHeightViewPager;
import us.calvofen.fragment.TimelineFragment;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBDateMoment;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBMemoMoment;
import us.calvofen.model.LBMoments;
import us.calvofen.model.LBPhoto;
import us.calvofen.model.LBPhotoMoment;
import us.calvofen.util.LBUtil;

/**
 * Row adapter for the timeline; the list passed to the constructor is both stored here and handed
 * to ArrayAdapter, so reads through mMomentList and ArrayAdapter.add calls work on one list.
 */
public class LBMomentsAdapter extends ArrayAdapter<LBMoments>{

	private static final String TAG = "LBMomentsAdapter";
	/**
	 * Request code used when starting ViewPhotoMomentActivity, so the hosting activity can
	 * recognise the result it gets back.
	 */
	private static final int REQUEST_CODE_VIEW_PHOTO_MOMENT = 1001;
	private Context mContext;
	private List<LBMoments> mMomentList;
	private LayoutInflater mInflater;
	private LBApplication mApp;
	/**
	 * One AQuery bound to the adapter's context, reused for every image load in getView.
	 */
	private AQuery aq;
	/**
	 * Receives LOAD_MORE_MOMENTS requests; it must be set through setMessenger before the last row
	 * is bound while mNextId is nonzero.
	 */
	private Messenger messenger;
	/**
	 * Id sent with a load-more request; the request is sent only while this is nonzero, and it
	 * starts at 0 until setNextMomentId is called.
	 */
	private int mNextId;
	
	/**
	 * The context is later cast to Activity to start the photo viewer, and its application context
	 * is cast to LBApplication here, so both casts must hold for the context passed in.
	 */
	public LBMomentsAdapter(Context context, int textViewResourceId,
			List<LBMoments> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mMomentList = objects;
		mApp = (LBApplication) context.getApplicationContext();
		aq = new AQuery(mContext);
		mInflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Binds one row, reusing a recycled view when one is given. Because rows are recycled, each
	 * visibility and divider is set again on every call, so no state from the row's earlier
	 * position shows through.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LBDateMomentsViewPagerAdapter dateMomentsVPAdapter;
		LBMemoMomentsViewPagerAdapter memoMomentsVPAdapter;
		// A new row gets its view lookups cached in a ViewHolder, and it gets its two pager
		// adapters and the shared photo click listener once, so recycled rows skip this work.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.moments_layout, null);
			holder = new ViewHolder();
			// Each inflated row owns one date pager adapter and one memo pager adapter, created
			// with empty lists and filled later for each position.
			dateMomentsVPAdapter = new LBDateMomentsViewPagerAdapter(mContext,new ArrayList<LBDateMoment>());
			memoMomentsVPAdapter = new LBMemoMomentsViewPagerAdapter(mContext, new ArrayList<LBMemoMoment>());
			holder.momentsMYDateTextView = (TextView)convertView.findViewById(R.id.moments_mydate_textView);
			holder.momentsDateImageView = (ImageView) convertView.findViewById(R.id.moments_date_imageView);
			holder.momentsDWDateTextView = (TextView) convertView.findViewById(R.id.moments_dwdate_textView);
			holder.momentsEventViewPager = (LBWrapHeightViewPager) convertView.findViewById(R.id.moments_event_view_pager);
			holder.momentsEventPageIndicator = (CirclePageIndicator)convertView.findViewById(R.id.moments_event_page_indicator);
			holder.momentsPhotoViewOne = (RelativeLayout)convertView.findViewById(R.id.moments_photo_item_one);
			holder.momentsPhotoViewTwo= (RelativeLayout)convertView.findViewById(R.id.moments_photo_item_two);
			holder.momentsPhotoViewThree= (RelativeLayout)convertView.findViewById(R.id.moments_photo_item_three);
			holder.momentsPhotoViewFour= (RelativeLayout)convertView.findViewById(R.id.moments_photo_item_four);
			holder.photoImageViewOne1 = (ImageView)convertView.findViewById(R.id.photo_imageView_one1);
			holder.loadingImageProgressBarOne1 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_one1);
			holder.photoCaption = (TextView)convertView.findViewById(R.id.photo_caption);
			holder.photoImageViewTwo1 = (ImageView)convertView.findViewById(R.id.photo_imageView_two1);
			holder.photoImageViewTwo2 = (ImageView)convertView.findViewById(R.id.photo_imageView_two2);
			holder.loadingImageProgressBarTwo1 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_two1);
			holder.loadingImageProgressBarTwo2 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_two2);
			holder.photoImageViewThree1 = (ImageView)convertView.findViewById(R.id.photo_imageView_three1);
			holder.photoImageViewThree2 = (ImageView)convertView.findViewById(R.id.photo_imageView_three2);
			holder.photoImageViewThree3 = (ImageView)convertView.findViewById(R.id.photo_imageView_three3);
			holder.loadingImageProgressBarThree1 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_three1);
			holder.loadingImageProgressBarThree2 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_three2);
			holder.loadingImageProgressBarThree3 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_three3);
			holder.photoImageViewFour1 = (ImageView)convertView.findViewById(R.id.photo_imageView_four1);
			holder.photoImageViewFour2 = (ImageView)convertView.findViewById(R.id.photo_imageView_four2);
			holder.photoImageViewFour3 = (ImageView)convertView.findViewById(R.id.photo_imageView_four3);
			holder.photoImageViewFour4 = (ImageView)convertView.findViewById(R.id.photo_imageView_four4);
			holder.loadingImageProgressBarFour1 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_four1);
			holder.loadingImageProgressBarFour2 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_four2);
			holder.loadingImageProgressBarFour3 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_four3);
			holder.loadingImageProgressBarFour4 = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar_four4);
			holder.photoCover = convertView.findViewById(R.id.photo_cover);
			holder.extraPhotoCountTextView = (TextView)convertView.findViewById(R.id.extra_photos_count_textView);
			holder.momentsMemoViewPager = (LBWrapHeightViewPager) convertView.findViewById(R.id.moments_memo_view_pager);
			holder.momentsMemoPageIndicator = (CirclePageIndicator) convertView.findViewById(R.id.moments_memo_page_indicator);
			holder.momentsEventView = (RelativeLayout) convertView.findViewById(R.id.moments_event_view);
			holder.momentsPhotoView = (RelativeLayout)convertView.findViewById(R.id.moments_photo_view);
			holder.momentsMemoView = (RelativeLayout)convertView.findViewById(R.id.moments_memo_view);
			holder.middleDividerLinearLayout = (LinearLayout)convertView.findViewById(R.id.middle_divider_linearLayout);
			holder.middleDividerImageView = (ImageView) convertView.findViewById(R.id.middle_divider_imageView);
			holder.bottomDividerLinearLayout = (LinearLayout)convertView.findViewById(R.id.bottom_divider_linearLayout);
			holder.bottomDividerImageView = (ImageView) convertView.findViewById(R.id.bottom_divider_imageView);
			holder.endDividerLinearLayout = (LinearLayout)convertView.findViewById(R.id.end_divider_linearLayout);
			holder.endDividerImageView = (ImageView) convertView.findViewById(R.id.end_divider_imageView);
			// The holder lives on the row view, and each pager adapter is stored as the tag of its
			// own pager, so the recycle branch below can fetch all three again.
			convertView.setTag(holder);
			holder.momentsEventViewPager.setTag(dateMomentsVPAdapter);
			holder.momentsMemoViewPager.setTag(memoMomentsVPAdapter);
			holder.photoImageViewOne1.setOnClickListener(photoOnClickListener);
			holder.photoImageViewTwo1.setOnClickListener(photoOnClickListener);
			holder.photoImageViewTwo2.setOnClickListener(photoOnClickListener);
			holder.photoImageViewThree1.setOnClickListener(photoOnClickListener);
			holder.photoImageViewThree2.setOnClickListener(photoOnClickListener);
			holder.photoImageViewThree3.setOnClickListener(photoOnClickListener);
			holder.photoImageViewFour1.setOnClickListener(photoOnClickListener);
			holder.photoImageViewFour2.setOnClickListener(photoOnClickListener);
			holder.photoImageViewFour3.setOnClickListener(photoOnClickListener);
			holder.photoImageViewFour4.setOnClickListener(photoOnClickListener);

		}else{
			// Recycled row: the holder and both pager adapters are read back from the tags set
			// when the row was inflated.
			holder = (ViewHolder)convertView.getTag();
			dateMomentsVPAdapter = (LBDateMomentsViewPagerAdapter) holder.momentsEventViewPager.getTag();
			memoMomentsVPAdapter = (LBMemoMomentsViewPagerAdapter) holder.momentsMemoViewPager.getTag();
		}
		final LBMoments moments = mMomentList.get(position);

		// Each photo view is tagged with the row position so the click listener can tell which
		// moments row was tapped.
		holder.momentsPhotoView.setTag(position);
		holder.photoImageViewOne1.setTag(position);
		holder.photoImageViewTwo1.setTag(position);
		holder.photoImageViewTwo2.setTag(position);
		holder.photoImageViewThree1.setTag(position);
		holder.photoImageViewThree2.setTag(position);
		holder.photoImageViewThree3.setTag(position);
		holder.photoImageViewFour1.setTag(position);
		holder.photoImageViewFour2.setTag(position);
		holder.photoImageViewFour3.setTag(position);
		holder.photoImageViewFour4.setTag(position);
		
		// Header colours follow archive mode first (grey), then the user's gender: blue when
		// isUserMale is true, pink when it is false.
		if(moments.getDate() != null){
			if (LBMainActivity.mViewArchiveGroup){
				holder.momentsMYDateTextView.setBackgroundColor(mContext.getResources().getColor(R.color.ArchiveModeActionBar));
				holder.momentsDateImageView.setImageResource(R.drawable.timeline_date_grey);
				holder.momentsDWDateTextView.setTextColor(mContext.getResources().getColor(R.color.ArchiveModeActionBar));
			} else {
				if(mApp.isUserMale()){
					holder.momentsMYDateTextView.setBackgroundColor(mContext.getResources().getColor(R.color.male));
					holder.momentsDateImageView.setImageResource(R.drawable.timeline_date_blue);
					holder.momentsDWDateTextView.setTextColor(mContext.getResources().getColor(R.color.male));
				}else{
					holder.momentsMYDateTextView.setBackgroundColor(mContext.getResources().getColor(R.color.female));
					holder.momentsDateImageView.setImageResource(R.drawable.timeline_date_pink);
					holder.momentsDWDateTextView.setTextColor(mContext.getResources().getColor(R.color.female));		
				}
			}
		
			// The month-year text and the "dd, EEEE" day text both come from the moment's date;
			// for example, the 5th of a month falling on a Friday prints as "05, Friday".
			DateTimeFormatter fmt = DateTimeFormat.forPattern(LBUtil.MON_YEAR_FORMAT);
			holder.momentsMYDateTextView.setText(fmt.print(moments.getDate()));
			fmt = DateTimeFormat.forPattern("dd, EEEE");
			holder.momentsDWDateTextView.setText(fmt.print(moments.getDate()));

			// The month-year header is hidden when the previous row prints the same month-year
			// string, so it appears only on the first row of each month.
			if(position > 0){
				LBMoments lastMoments = mMomentList.get(position-1);
				fmt = DateTimeFormat.forPattern(LBUtil.MON_YEAR_FORMAT);
				if(fmt.print(moments.getDate()).equals(fmt.print(lastMoments.getDate()))){
					holder.momentsMYDateTextView.setVisibility(View.GONE);
				}else{
					holder.momentsMYDateTextView.setVisibility(View.VISIBLE);
				}
			}else{
				holder.momentsMYDateTextView.setVisibility(View.VISIBLE);
			}

		}

		// The date pager is shown only when the row has date entries; the adapter's list is
		// replaced through setDates each time the row is bound.
		if(moments.getDates().size() != 0){
			holder.momentsEventView.setVisibility(View.VISIBLE);
			// A negative page margin makes neighbouring pages overlap by 50 pixels inside the
			// pager.
			holder.momentsEventViewPager.setPageMargin(-50);
			holder.momentsEventViewPager.setAdapter(dateMomentsVPAdapter);
			holder.momentsEventPageIndicator.setViewPager(holder.momentsEventViewPager);
			holder.momentsEventPageIndicator.setFillColor(mContext.getResources().getColor(R.color.DashBoardSettingsTextColor));
			holder.momentsEventPageIndicator.setPageColor(mContext.getResources().getColor(R.color.CalvofenLightGray));
			holder.momentsEventPageIndicator.setStrokeColor(mContext.getResources().getColor(R.color.CalvofenLightGray));
			dateMomentsVPAdapter.setDates(moments.getDates());
			// With zero or one date entry there is nothing to page through, so the dot indicator
			// is hidden.
			if(moments.getDates().size()<=1){
				holder.momentsEventPageIndicator.setVisibility(View.GONE);
			}else{
				holder.momentsEventPageIndicator.setVisibility(View.VISIBLE);
			}
		}else{
			holder.momentsEventView.setVisibility(View.GONE);
		}

		// The middle divider separates dates from photos, so it is shown only when both are
		// present.
		if(moments.getDates().size() == 0 || moments.getPhotos().size() == 0){
			holder.middleDividerLinearLayout.setVisibility(View.GONE);
		}else{
			holder.middleDividerLinearLayout.setVisibility(View.VISIBLE);
			if (LBMainActivity.mViewArchiveGroup){
				holder.middleDividerImageView.setImageResource(R.drawable.timeline_line_25_grey);
			} else{
				if(mApp.isUserMale()){
					holder.middleDividerImageView.setImageResource(R.drawable.timeline_line_25_blue);
				}else{
					holder.middleDividerImageView.setImageResource(R.drawable.timeline_line_25_pink);
				}
			}
		}

		// Each photo moment's data is parsed as JSON into an LBPhoto, and the count then picks the
		// grid: 1, 2, 3, 4, or 5 and more photos.
		if(moments.getPhotos().size() != 0){
			List<LBPhoto> photos = new ArrayList<LBPhoto>();
			for (LBPhotoMoment ph : moments.getPhotos()) {
				photos.add(LBPhoto.JSONInstantiate(new JSONObject(ph.getData())));
			}

			switch (photos.size()) {
			// Single photo: its view is given a height equal to the screen width, and the caption
			// is shown only when it is non-null and non-empty.
			case 1:
				if(photos.get(0) != null){
					String url = photos.get(0).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewOne1).progress(holder.loadingImageProgressBarOne1).image(url,true, true);
						holder.photoImageViewOne1.getLayoutParams().height = LBUtil.getScreenWidth(mContext);
					}
					String caption = photos.get(0).getCaption();
					if(caption != null && !caption.equals("")){
						holder.photoCaption.setText(caption);
						holder.photoCaption.setVisibility(View.VISIBLE);
					}else{
						holder.photoCaption.setVisibility(View.GONE);
					}
					
				}
				break;

			// Two photos: each view is given a height equal to the screen width.
			case 2:
				if(photos.get(0) != null){
					String url = photos.get(0).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewTwo1).progress(holder.loadingImageProgressBarTwo1).image(url,true, true);
						holder.photoImageViewTwo1.getLayoutParams().height = LBUtil.getScreenWidth(mContext);
					}
					url = photos.get(1).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewTwo2).progress(holder.loadingImageProgressBarTwo2).image(url,true, true);
						holder.photoImageViewTwo2.getLayoutParams().height = LBUtil.getScreenWidth(mContext);
					}
				}
				break;

			// Three photos: the first is screen-width tall and the other two are half the screen
			// width minus 5 dp. For example, if the screen is 1080 px wide and 5 dp converts to 10
			// px, that is 540 - 10 = 530 px.
			case 3:
				if(photos.get(0) != null){
					String url = photos.get(0).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewThree1).progress(holder.loadingImageProgressBarThree1).image(url, true, true);
						holder.photoImageViewThree1.getLayoutParams().height = LBUtil.getScreenWidth(mContext);
					}
					url = photos.get(1).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewThree2).progress(holder.loadingImageProgressBarThree2).image(url, true, true);
						holder.photoImageViewThree2.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 - (int) LBUtil.convertDpToPixel(5, mContext);
					}
					url = photos.get(2).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewThree3).progress(holder.loadingImageProgressBarThree3).image(url, true, true);
						holder.photoImageViewThree3.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 - (int) LBUtil.convertDpToPixel(5, mContext);

					}
				}
				break;

			// Exactly four photos fill the four-cell grid at half-width height, and the cover and
			// extra-count label are turned off.
			case 4:
				if(photos.get(0) != null){
					String url = photos.get(0).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour1).progress(holder.loadingImageProgressBarFour1).image(url,true, true);
						holder.photoImageViewFour1.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 - (int) LBUtil.convertDpToPixel(5, mContext);
					}
					url = photos.get(1).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour2).progress(holder.loadingImageProgressBarFour2).image(url,true, true);
						holder.photoImageViewFour2.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);
					}
					url = photos.get(2).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour3).progress(holder.loadingImageProgressBarFour3).image(url,true, true);
						holder.photoImageViewFour3.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);
					}
					url = photos.get(3).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour4).progress(holder.loadingImageProgressBarFour4).image(url, true, true);
						holder.photoImageViewFour4.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);
					}
					holder.photoCover.setVisibility(View.GONE);
					holder.extraPhotoCountTextView.setVisibility(View.INVISIBLE);
				}
				break;

			// Five or more photos reuse the four-cell grid with the first four photos and lay a
			// cover of the same half-width height over it.
			default:
				if(photos.get(0) != null){
					String url = photos.get(0).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour1).progress(holder.loadingImageProgressBarFour1).image(url,true, true);
						holder.photoImageViewFour1.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);
					}
					url = photos.get(1).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour2).progress(holder.loadingImageProgressBarFour2).image(url, true, true);
						holder.photoImageViewFour2.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);

					}
					url = photos.get(2).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour3).progress(holder.loadingImageProgressBarFour3).image(url,true, true);
						holder.photoImageViewFour3.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);
					}
					url = photos.get(3).getImageURL();
					if(url != null){
						aq.id(holder.photoImageViewFour4).progress(holder.loadingImageProgressBarFour4).image(url,true, true);
						holder.photoImageViewFour4.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 -(int) LBUtil.convertDpToPixel(5, mContext);
					}
					holder.photoCover.getLayoutParams().height = LBUtil.getScreenWidth(mContext)/2 - (int) LBUtil.convertDpToPixel(5, mContext);
					holder.photoCover.setVisibility(View.VISIBLE);
					holder.extraPhotoCountTextView.setVisibility(View.VISIBLE);
					
					// The label shows the photo count minus 3; for example, 7 photos give "+ 4".
					holder.extraPhotoCountTextView.setText("+ "+Integer.toString(photos.size() - 3));
				}
				break;
			}
			// Picks which of the four grid layouts is visible, matching the count used in the
			// switch above.
			definePhotoLayout(holder, photos.size());
			holder.momentsPhotoView.setVisibility(View.VISIBLE);

		}else{
			holder.momentsPhotoView.setVisibility(View.GONE);
		}

		// The memo pager is shown only when the row has memos; the bottom divider above it appears
		// only if dates or photos come before it.
		if(moments.getMemos().size() != 0){
			holder.momentsMemoView.setVisibility(View.VISIBLE);
			
			if(moments.getDates().size() == 0 && moments.getPhotos().size() == 0){
				holder.bottomDividerLinearLayout.setVisibility(View.GONE);
			}else{
				holder.bottomDividerLinearLayout.setVisibility(View.VISIBLE);
				if (LBMainActivity.mViewArchiveGroup){
					holder.bottomDividerImageView.setImageResource(R.drawable.timeline_line_25_grey);
				}  else{
					if(mApp.isUserMale()){
						holder.bottomDividerImageView.setImageResource(R.drawable.timeline_line_25_blue);
					}else{
						holder.bottomDividerImageView.setImageResource(R.drawable.timeline_line_25_pink);
					}
				}
			}
			holder.momentsMemoViewPager.setAdapter(memoMomentsVPAdapter);
			holder.momentsMemoPageIndicator.setViewPager(holder.momentsMemoViewPager);
			holder.momentsMemoPageIndicator.setFillColor(mContext.getResources().getColor(R.color.DashBoardSettingsTextColor));
			holder.momentsMemoPageIndicator.setPageColor(mContext.getResources().getColor(R.color.CalvofenLightGray));
			holder.momentsMemoPageIndicator.setStrokeColor(mContext.getResources().getColor(R.color.CalvofenLightGray));
			// Memos are passed to the row's memo pager adapter through addItem on every bind.
			memoMomentsVPAdapter.addItem(moments.getMemos());
			// As with dates, the dot indicator is hidden when there is at most one memo to page
			// through.
			if(moments.getMemos().size()<=1){
				holder.momentsMemoPageIndicator.setVisibility(View.GONE);
			}else{
				holder.momentsMemoPageIndicator.setVisibility(View.VISIBLE);
			}
		}else{
			// With no memos, both the memo section and the divider above it are hidden.
			holder.momentsMemoView.setVisibility(View.GONE);
			holder.bottomDividerLinearLayout.setVisibility(View.GONE);
		}

		// The header texts and month-year visibility are set again here from moments.getDate(),
		// this time without the null check used above.
		DateTimeFormatter fmt = DateTimeFormat.forPattern(LBUtil.MON_YEAR_FORMAT);
		holder.momentsMYDateTextView.setText(fmt.print(moments.getDate()));
		fmt = DateTimeFormat.forPattern("dd, EEEE");
		holder.momentsDWDateTextView.setText(fmt.print(moments.getDate()));

		if(position > 0){
			LBMoments lastMoments = mMomentList.get(position-1);
			fmt = DateTimeFormat.forPattern(LBUtil.MON_YEAR_FORMAT);
			if(fmt.print(moments.getDate()).equals(fmt.print(lastMoments.getDate()))){
				holder.momentsMYDateTextView.setVisibility(View.GONE);
			}else{
				holder.momentsMYDateTextView.setVisibility(View.VISIBLE);
			}
		}else{
			holder.momentsMYDateTextView.setVisibility(View.VISIBLE);
		}
		
		// end divider
		holder.endDividerLinearLayout.setVisibility(View.GONE);
		// The end divider starts hidden so recycled rows do not keep it, and it is only considered
		// when a next row exists.
		if(position+1 < mMomentList.size()){
			LBMoments nextMoments = mMomentList.get(position+1);
			fmt = DateTimeFormat.forPattern(LBUtil.MON_YEAR_FORMAT);
			// A row with no dates, photos or memos never gets an end divider.
			if(moments.getDates().size() != 0 || moments.getPhotos().size() != 0 || moments.getMemos().size() != 0){
				// The end divider marks a month change: it is shown when the next row prints a
				// different month-year string than this one.
				if(!fmt.print(moments.getDate()).equals(fmt.print(nextMoments.getDate()))){
					holder.endDividerLinearLayout.setVisibility(View.VISIBLE);
					if(LBMainActivity.mViewArchiveGroup){
						holder.endDividerImageView.setImageResource(R.drawable.timeline_line_25_grey);
					} else{
						if(mApp.isUserMale()){
							holder.endDividerImageView.setImageResource(R.drawable.timeline_line_25_blue);
						}else{
							holder.endDividerImageView.setImageResource(R.drawable.timeline_line_25_pink);
						}
					}
				}else{
					holder.endDividerLinearLayout.setVisibility(View.GONE);
				}
			}
		}
		
		// last row reached: ask for the next page of moments
		if(position+1 == getCount() && mNextId != 0){
			// This runs each time the last row is bound while mNextId is nonzero; the fragment
			// gets the next id in arg1. A failed send is only logged.
			Message msg = new Message();
			msg.what = TimelineFragment.LOAD_MORE_MOMENTS;
			msg.arg1 = mNextId;
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "getView", e);
			}
		}
		
		// New rows slide in over 500 ms. The moment is marked as shown only when the animation
		// ends, so a row bound again before then animates again.
		if(!moments.isShownBefore()){
			Animation animationMove = AnimationUtils.loadAnimation(mContext, R.anim.push_up_in);
			animationMove.setDuration(500);
			animationMove.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					moments.setShownBefore(true);
				}
			});

			convertView.startAnimation(animationMove);				
		}
		
		return convertView;
	}

	
	/**
	 * Appends each moment through ArrayAdapter.add and then refreshes the list once more; an empty
	 * list only triggers the refresh.
	 */
	public void add(List<LBMoments> momentsList){
		for(LBMoments moments: momentsList){
			this.add(moments);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Stores the id sent with the next load-more request; setting 0 stops further requests from
	 * getView.
	 */
	public void setNextMomentId(int id){
		mNextId = id;
	}
	
	/**
	 * Applies an edited memo, date or photo to every sub-moment whose id matches the object's
	 * moment id, replacing its data map. Any other type leaves momentId at 0 and data at null.
	 */
	public void updateItem(Object o){	
		int momentId = 0;
		Map<String, Object> data = null;
		if(o instanceof LBMemo){
			LBMemo memo = (LBMemo)o;
			momentId = memo.getMomentId();
			data = LBMemo.getMap(memo);
		}else if(o instanceof LBDate){
			LBDate date = (LBDate)o;
			momentId = date.getMomentId();
			data = LBDate.getMap(date);
			
		}else if(o instanceof LBPhoto){
			LBPhoto photo = (LBPhoto)o;
			momentId = photo.getMomentId();
			data = LBPhoto.getMap(photo);
		}
		
		// Every row is scanned, since the same id may appear in more than one sub-moment list.
		for(LBMoments moments: mMomentList){
			if(moments.getPhotos() != null){
				for(LBPhotoMoment photoMoment:moments.getPhotos()){
					if(photoMoment.getId() == momentId)
						photoMoment.setData(data);
				}
			}

			if(moments.getDate() != null){
				for(LBDateMoment dateMoment: moments.getDates()){
					if(dateMoment.getId() == momentId)
						dateMoment.setData(data);
				}
			}

			if(moments.getMemos() != null){
				for(LBMemoMoment memoMoment: moments.getMemos()){
					if(memoMoment.getId() == momentId)
						memoMoment.setData(data);
				}
			}

			// This refresh runs once per row scanned. The application's photo moment list adapter,
			// when it exists, is refreshed too, so both views show the new data.
			notifyDataSetChanged();
			if(mApp.getPhotoMomentListAdapter() != null){
				mApp.getPhotoMomentListAdapter().notifyDataSetChanged();				
			}

		}

	}
	
	/**
	 * Removes every date, photo and memo entry with the given id from all rows, then drops any row
	 * left with no entries.
	 */
	public void removeMomentById(int momentId){

		// Iterators are used so entries and rows can be removed while looping without a
		// ConcurrentModificationException.
		Iterator<LBMoments> momentsIt = mMomentList.iterator();
		while(momentsIt.hasNext()){
			LBMoments moments = momentsIt.next();
			Iterator<LBDateMoment> dateMomentIt = moments.getDates().iterator();
			while(dateMomentIt.hasNext()){
				LBDateMoment dateMoment = dateMomentIt.next();
				if(dateMoment.getId() == momentId){
					dateMomentIt.remove();
				}
			}
			Iterator<LBPhotoMoment> photoMomentIt = moments.getPhotos().iterator();
			while(photoMomentIt.hasNext()){
				LBPhotoMoment photoMoment = photoMomentIt.next();
				if(photoMoment.getId() == momentId){
					photoMomentIt.remove();
				}
			}
			Iterator<LBMemoMoment> memoMomentIt = moments.getMemos().iterator();
			while(memoMomentIt.hasNext()){
				LBMemoMoment memoMoment = memoMomentIt.next();
				if(memoMoment.getId() == momentId){
					memoMomentIt.remove();
				}
			}
			// A row is removed only once all three of its lists are empty; for example, deleting
			// the only photo from a row that also holds a memo keeps the row.
			if(moments.getMemos().size() == 0 && moments.getPhotos().size() == 0 && moments.getDates().size() == 0){
				momentsIt.remove();
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Must be called with the fragment's Messenger before any load-more request is sent from
	 * getView.
	 */
	public void setMessenger(Messenger messenger){
		this.messenger = messenger;
	}
	
	/**
	 * Makes exactly one of the four photo layouts visible: the layout matching a count of 1 to 4,
	 * and the four-cell layout for any other count.
	 */
	private void definePhotoLayout(ViewHolder holder, int count){
		switch(count){
		case 1:
			holder.momentsPhotoViewOne.setVisibility(View.VISIBLE);
			holder.momentsPhotoViewTwo.setVisibility(View.GONE);
			holder.momentsPhotoViewThree.setVisibility(View.GONE);
			holder.momentsPhotoViewFour.setVisibility(View.GONE);
			break;
		case 2:
			holder.momentsPhotoViewOne.setVisibility(View.GONE);
			holder.momentsPhotoViewTwo.setVisibility(View.VISIBLE);
			holder.momentsPhotoViewThree.setVisibility(View.GONE);
			holder.momentsPhotoViewFour.setVisibility(View.GONE);
			break;
		case 3:
			holder.momentsPhotoViewOne.setVisibility(View.GONE);
			holder.momentsPhotoViewTwo.setVisibility(View.GONE);
			holder.momentsPhotoViewThree.setVisibility(View.VISIBLE);
			holder.momentsPhotoViewFour.setVisibility(View.GONE);
			break;
		case 4:
			holder.momentsPhotoViewOne.setVisibility(View.GONE);
			holder.momentsPhotoViewTwo.setVisibility(View.GONE);
			holder.momentsPhotoViewThree.setVisibility(View.GONE);
			holder.momentsPhotoViewFour.setVisibility(View.VISIBLE);
			break;
		default:
			holder.momentsPhotoViewOne.setVisibility(View.GONE);
			holder.momentsPhotoViewTwo.setVisibility(View.GONE);
			holder.momentsPhotoViewThree.setVisibility(View.GONE);
			holder.momentsPhotoViewFour.setVisibility(View.VISIBLE);
			break;
		}
		
	}
	
	/**
	 * Cached child views of one row, created once per inflated view and kept as the row view's
	 * tag.
	 */
	class ViewHolder {
		TextView momentsMYDateTextView;
		ImageView momentsDateImageView;
		TextView momentsDWDateTextView;
		LBWrapHeightViewPager momentsEventViewPager;
		CirclePageIndicator momentsEventPageIndicator;
		RelativeLayout momentsPhotoViewOne;
		RelativeLayout momentsPhotoViewTwo;
		RelativeLayout momentsPhotoViewThree;
		RelativeLayout momentsPhotoViewFour;
		ImageView photoImageViewOne1;
		ProgressBar loadingImageProgressBarOne1;
		TextView photoCaption;
		ImageView photoImageViewTwo1;
		ImageView photoImageViewTwo2;
		ProgressBar loadingImageProgressBarTwo1;
		ProgressBar loadingImageProgressBarTwo2;
		ImageView photoImageViewThree1;
		ImageView photoImageViewThree2;
		ImageView photoImageViewThree3;
		ProgressBar loadingImageProgressBarThree1;
		ProgressBar loadingImageProgressBarThree2;
		ProgressBar loadingImageProgressBarThree3;
		ImageView photoImageViewFour1;
		ImageView photoImageViewFour2;
		ImageView photoImageViewFour3;
		ImageView photoImageViewFour4;
		ProgressBar loadingImageProgressBarFour1;
		ProgressBar loadingImageProgressBarFour2;
		ProgressBar loadingImageProgressBarFour3;
		ProgressBar loadingImageProgressBarFour4;
		View photoCover;
		TextView extraPhotoCountTextView;
		LBWrapHeightViewPager momentsMemoViewPager;
		CirclePageIndicator momentsMemoPageIndicator;
		RelativeLayout momentsEventView;
		RelativeLayout momentsPhotoView;
		RelativeLayout momentsMemoView;
		LinearLayout middleDividerLinearLayout;
		ImageView middleDividerImageView;
		LinearLayout bottomDividerLinearLayout;
		ImageView bottomDividerImageView;
		LinearLayout endDividerLinearLayout;
		ImageView endDividerImageView;
	}
	
	/**
	 * Shared by all ten photo views. It turns the tapped view's id into a photo index and passes
	 * the row position from the view's tag.
	 */
	private View.OnClickListener photoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer)v.getTag();
			int select = 0;
			boolean directly = false;
			// Views in the first cell of each layout map to index 0, the second to 1, the third to
			// 2 and the fourth to 3.
			switch(v.getId()){
			case R.id.photo_imageView_one1:
				// Only the single-photo view sets the directly flag, then falls through to share
				// the index 0 assignment.
				directly = true;	
			case R.id.photo_imageView_two1:
			case R.id.photo_imageView_three1:
			case R.id.photo_imageView_four1:
				select = 0;
				break;
			case R.id.photo_imageView_two2:
			case R.id.photo_imageView_three2:
			case R.id.photo_imageView_four2:
				select = 1;
				break;
			case R.id.photo_imageView_three3:
			case R.id.photo_imageView_four3:
				select = 2;
				break;
			case R.id.photo_imageView_four4:
				select = 3;
				break;
			default:
				break;
			}
			// The viewer receives the row position, the photo index and the directly flag, and is
			// started for a result, which needs mContext to be an Activity.
			Intent intent = new Intent(mContext,ViewPhotoMomentActivity.class);
			intent.putExtra("photo_moments_position", pos);
			intent.putExtra("photo_moments_selection", select);
			intent.putExtra("photo_moments_directly", directly);
			((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_VIEW_PHOTO_MOMENT);
		}
	};
}
