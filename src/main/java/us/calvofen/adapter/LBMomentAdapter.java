/*
 * Feeds a list view with a timeline of moments (photos, memos, events, milestones and date
 * headers), each drawn with its own row layout and view holder. Dated items are kept newest first,
 * and items without a date or item type go at the end. After each insertion, manageHeader adds
 * header rows at day changes and before the undated block. getView binds each row from the
 * moment's data map. When it draws the last row, getView sends a load request through the
 * Messenger set by setMessenger. Removal deletes the moment and then prunes headers that end up
 * alone or directly before another header.
 */
package us.calvofen.adapter;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBMoment;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class LBMomentAdapter extends ArrayAdapter<LBMoment> {
  
  
  /**
   * Every read and write in this adapter goes through this list. It starts as the same list object
   * handed to the ArrayAdapter constructor, but setMomentList can replace it, so getCount and
   * getItem are overridden to read it.
   */
  private List<LBMoment> mMomentList;
  private Context mContext;
  private LayoutInflater mInflater;
  private LBApplication mApp;
  private AQuery aq;

  /**
   * ListView only accepts view types below getViewTypeCount, so these ids must stay contiguous
   * from 0. TYPE_MAX_COUNT is therefore the header id plus one, which is 5.
   */
  private static final int TYPE_PAST_MILESTONE = 0;
  private static final int TYPE_PHOTO = 1;
  private static final int TYPE_MEMO = 2;
  private static final int TYPE_EVENT = 3;
  private static final int TYPE_HEADER = 4;
  private static final int TYPE_MAX_COUNT = TYPE_HEADER + 1;
  private static final String TAG = "LBMomentAdapter";
  
  private Messenger messenger;
  
  public LBMomentAdapter(Context context, int textViewResourceId,
      List<LBMoment> objects) {
    super(context, textViewResourceId, objects);
    mContext = context;
    mMomentList = objects;
    // The cast expects the application object to be an LBApplication, which supplies the user id,
    // the user and partner names and the gender used while binding rows.
    mApp = (LBApplication)mContext.getApplicationContext();
    aq = new AQuery(mContext);
    mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  @Override
  public int getItemViewType(int position) {
    // A null or unrecognized type string falls back to the milestone row, so "Photo" gives 1 while
    // a moment with no type gives 0.
    int result = TYPE_PAST_MILESTONE;
    LBMoment item = mMomentList.get(position);
    String itemType = item.getItemType();
    if (itemType != null) {
      if (itemType.equals("Photo")) {
        result = TYPE_PHOTO;
      } else if (itemType.equals("Memo")) {
        result = TYPE_MEMO;
      } else if (itemType.equals("Event")) {
        result = TYPE_EVENT;
      } else if (itemType.equals("Header")) {
        result = TYPE_HEADER;
      }
    }
    return result;
  }
  
  @Override
  public int getViewTypeCount() {
    return TYPE_MAX_COUNT;
  }
  
  @Override
  public int getCount() {
    return mMomentList.size();
  }
  
  @Override
  public LBMoment getItem(int position) {
    return mMomentList.get(position);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final int type = getItemViewType(position);
    PastMilestoneViewHolder pastMilestoneHolder = null;
    PhotoViewHolder photoHolder = null;
    MemoViewHolder memoHolder = null;
    EventViewHolder eventHolder = null;
    HeaderViewHolder headerViewHolder = null;
    // With no convertView, a row is inflated for the type and its child views are cached in a
    // holder stored as the tag. Otherwise the list is recycling a row of the same reported type,
    // so the tag can be cast back to that type's holder.
    if (convertView == null) {
      switch (type) {
      case TYPE_PAST_MILESTONE:
        // Inflating without a parent means layout params on the root of the layout file are not
        // applied against the list.
        convertView = mInflater.inflate(R.layout.past_milestone_item, null);
        pastMilestoneHolder = new PastMilestoneViewHolder();
        pastMilestoneHolder.text = (TextView) convertView.findViewById(R.id.past_milestone);
        convertView.setTag(pastMilestoneHolder);
        break;
      case TYPE_PHOTO:
        convertView = mInflater.inflate(R.layout.moment_photo_item, null);
        photoHolder = new PhotoViewHolder();
        photoHolder.image = (ImageView) convertView.findViewById(R.id.photo_image);
        photoHolder.caption = (TextView) convertView.findViewById(R.id.photo_caption);
        convertView.setTag(photoHolder);
        break;
      case TYPE_MEMO:
        convertView = mInflater.inflate(R.layout.moment_memo_item, null);
        memoHolder = new MemoViewHolder();
        memoHolder.memoText = (TextView) convertView.findViewById(R.id.memo_text);
        memoHolder.memoOwnerName= (TextView) convertView.findViewById(R.id.memo_owner_name);
        convertView.setTag(memoHolder);
        break;
      case TYPE_EVENT:
        convertView = mInflater.inflate(R.layout.moment_event_item, null);
        eventHolder = new EventViewHolder();
        eventHolder.dayNumber= (TextView) convertView.findViewById(R.id.date_day_number);
        eventHolder.dayName= (TextView) convertView.findViewById(R.id.date_day);
        eventHolder.title= (TextView) convertView.findViewById(R.id.date_title);
        eventHolder.place= (TextView) convertView.findViewById(R.id.date_location);
        convertView.setTag(eventHolder);
        break;
      case TYPE_HEADER:
        convertView = mInflater.inflate(R.layout.timeline_header, null);
        headerViewHolder = new HeaderViewHolder();
        headerViewHolder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.timeline_header_rootLayout);
        headerViewHolder.header = (TextView) convertView.findViewById(R.id.timeline_header_date);
        convertView.setTag(headerViewHolder);
        break;
      default:
        break;
      } 
    } else {
      switch (type) {
      case TYPE_PAST_MILESTONE: 
        pastMilestoneHolder = (PastMilestoneViewHolder)convertView.getTag();
        break;
      case TYPE_PHOTO:
        photoHolder = (PhotoViewHolder)convertView.getTag();
        break;
      case TYPE_MEMO:
        memoHolder = (MemoViewHolder)convertView.getTag();
        break;
      case TYPE_EVENT:
        eventHolder = (EventViewHolder)convertView.getTag();
        break;
      case TYPE_HEADER:
        headerViewHolder = (HeaderViewHolder)convertView.getTag();
        break;
      default:
        break;
      }
    }
    
    final LBMoment moment = mMomentList.get(position);
    
    Map<String, Object> momentData;
    // The map holds the type-specific fields. Photo, memo and event rows wrap it in a JSONObject
    // and build their model object from that.
    momentData = moment.getData();
    
    switch (type) {
    case TYPE_PAST_MILESTONE: {
      
      if (moment.getName() != null) {
        pastMilestoneHolder.text.setText(moment.getName());
      }
      break;
    }
    case TYPE_PHOTO: {
      LBPhoto lbPhoto = LBPhoto.JSONInstantiate(new JSONObject(momentData));
      String imageUrl = lbPhoto.getImageURL();
      LBLog.v(TAG, "imageUrl=" + imageUrl);
      if (imageUrl != null) {
        // AQuery loads the image at this URL into the cached ImageView.
        aq.id(photoHolder.image).image(imageUrl);
      }
      String caption = lbPhoto.getCaption();
      photoHolder.caption.setText(caption);
      break;
    }
    case TYPE_MEMO:
      LBMemo lbMemo = LBMemo.JSONInstantiate(new JSONObject(momentData));
      memoHolder.memoText.setText(lbMemo.getMemoContent());
      // The author shown is the user's own name when the memo's user id equals the app user's id,
      // and the partner's name otherwise.
      String memoOwnerName = lbMemo.getUserId() == mApp.getUserId() ? mApp.getName() : mApp.getPartnerName();
      memoHolder.memoOwnerName.setText(memoOwnerName);
      break;
    case TYPE_EVENT:
      LBDate lbDate = LBDate.JSONInstantiate(new JSONObject(momentData));
      if (lbDate != null) {
        // "EEE" prints the short day name, which is upper-cased beside the day of month; an event
        // on a Monday the 14th shows 14 and MON in an English locale.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE");
        eventHolder.dayNumber.setText(String.valueOf(lbDate.getDateTime().getDayOfMonth()));
        eventHolder.dayName.setText(fmt.print(lbDate.getDateTime()).toUpperCase());
        eventHolder.title.setText(lbDate.getTitle());
        eventHolder.place.setText(lbDate.getPlace());
      }
      break;
    case TYPE_HEADER:
      // change header background depending on user's gender
      if (mApp.isUserMale()) {
        headerViewHolder.rootLayout.setBackgroundColor(mContext.getResources().getColor(R.color.male));
      } else {
        headerViewHolder.rootLayout.setBackgroundColor(mContext.getResources().getColor(R.color.female));
      }
      
      // A header with a name, such as the milestones header, shows that name and breaks out. Dated
      // headers have no name and go on to print their date in the month-year format.
      String headerTitle = moment.getName();
      if (headerTitle != null) {
        headerViewHolder.header.setText(headerTitle);
        break;
      }
      DateTime dateTime = moment.getDate();
      if (dateTime != null) {
        String header = DateTimeFormat.forPattern(LBUtil.MON_YEAR_FORMAT).print(dateTime);
        headerViewHolder.header.setText(header);
      }
      break;
    default:
      break;
    }
    
    // check moment item before load latest moment item
    int loadFrom = 0;
    // Only the last row triggers a load request. Each pass of the loop tests this row's moment, so
    // loadFrom becomes the last moment's id when it has an item type and stays 0 for a milestone.
    // The message, code 4 with loadFrom in arg1, goes to the messenger set through setMessenger,
    // which must be set before the last row is drawn.
    if (position + 1 == getCount()) {
      for (int i = position; i >= 0; i--) {
        if (moment.getItemType() != null) {
          loadFrom = moment.getId();
          break;
        }
      }
      Message msg = new Message();
      msg.what = 4;
      msg.arg1 = loadFrom;
      try {
        messenger.send(msg);
      } catch (RemoteException e) {
        Log.e(TAG, "getView", e);
      }
    }
    
    if (!moment.isShownBefore()) {    
      // A moment slides in with push_up_in over 500 ms the first time it is drawn. The shown flag
      // is set only when the animation ends, so later rebinds of the same moment skip it.
      Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_up_in);
      animation.setDuration(500);
      animation.setAnimationListener(new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation arg0) {
        }
        
        @Override
        public void onAnimationRepeat(Animation arg0) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
          moment.setShownBefore(true);          
        }
      });
      convertView.startAnimation(animation);
    }
    return convertView;
  }
  
  /**
   * Each dated moment goes through add(LBMoment), with its duplicate check, sorted placement,
   * header pass and refresh. Dateless ones are collected and appended afterwards in their given
   * order, without the id check. Headers are then fixed once more and the list is refreshed.
   */
  public void add(List<LBMoment> momentList) {
    
    // moments without dates are appended to the end of the list
    List<LBMoment> templateMoments = new ArrayList<LBMoment>();
    for (LBMoment moment : momentList) {
      if (moment.getDate() == null) {
        templateMoments.add(moment);
      } else {
        add(moment);
      }
    }
    if (!templateMoments.isEmpty()) {
      for (LBMoment moment : templateMoments) {
        mMomentList.add(moment);
        LBLog.v(TAG, "Added moment item wihtout dates to end of list ");
      }
    }
    
    manageHeader();
    notifyDataSetChanged();
  }
  
  public void setMomentList(List<LBMoment> momentList) {
    
    // This swaps in a new backing list and runs the header pass on it. No refresh is triggered
    // here, so the caller decides when the view updates.
    mMomentList = momentList;
    manageHeader();
    
  }
  
  @Override
  public void add(LBMoment newItem) {
    LBLog.v(TAG, "add new moment item id=" + newItem.getId());
    LBLog.v(TAG, "newItem.getItemType() = " + newItem.getItemType());
    
    // avoid duplicate moment item
    for (LBMoment item : mMomentList) {
      if (item.getId() == newItem.getId()) {
        LBLog.v(TAG, "item already exist.");
        return;
      }
    }
    
    // An empty list, or a moment without an item type (a milestone row), is simply appended.
    if (mMomentList.size() == 0) {
      mMomentList.add(newItem);
    } else if (newItem.getItemType() == null) {
      mMomentList.add(newItem);
      LBLog.v(TAG, "Added milestone item to end of list ");
    } else {

      // Dated items are kept newest first, so when the new date is before the last item's date,
      // appending keeps that order.
      LBMoment lastItem = mMomentList.get(mMomentList.size() - 1);
      LBLog.v(TAG, "lastItem.getItemType() = " + lastItem.getItemType());
      if (lastItem.getDate() != null && lastItem.getItemType() != null
          && newItem.getDate().isBefore(lastItem.getDate())) {
        mMomentList.add(newItem);
        LBLog.v(TAG, "Added moment item to end of list ");
      } else {
        // Otherwise the new item goes in front of the first entry it is newer than, or equal to in
        // date. For Header May 5, Photo May 5, Photo May 1, a photo of May 3 passes both May 5
        // entries and lands at index 2. A photo of May 7 lands at index 0, above the header.
        for (int i = 0; i < mMomentList.size(); i++) {
          LBMoment temp = mMomentList.get(i);
          LBLog.v(TAG, "temp.getItemType() = " + temp.getItemType());
          // A dated item always goes before the milestones header or the first milestone, so
          // milestones stay last.
          if (temp.getItemType() == null || temp.getDate() == null) {
            mMomentList.add(i, newItem);
            LBLog.v(TAG, "Added moment item to position =" + i);
            break;
          } else if (newItem.getDate().isAfter(temp.getDate())
              || (newItem.getDate().isEqual(temp.getDate()) && temp.getItemType() != "Header")) {
            mMomentList.add(i, newItem);
            LBLog.v(TAG, "Added moment item to position =" + i);
            break;
          }
        }
      } 
    }
    // Each path that inserts an item ends with the header pass and a refresh.
    manageHeader();
    notifyDataSetChanged();
  }
  
  public void addHeader(int position, LBMoment newItem) {
    // A dated, typed item gives the header its date, so the row prints month and year. A milestone
    // or undated item gives it the localized milestones name and no date, which add() later treats
    // as the start of the undated block.
    LBMoment header = new LBMoment();
    header.setItemType("Header");
    if (newItem.getItemType() != null && newItem.getDate() != null) {
      header.setDate(newItem.getDate());
      LBLog.v(TAG, "Added header moment item =" + newItem.getDate().toString());
    } else {
      header.setName(mContext.getResources().getString(R.string.milestones));
      LBLog.v(TAG, "Added header milestone");
    }
    
    mMomentList.add(position, header);
  }
  
  private void manageHeader() {
    LBLog.v(TAG, "manageHeader");
    // A one-entry list is either a lone header, which is dropped, or a single item, which gets a
    // header in front and becomes two entries for the checks below.
    if (mMomentList.size() == 1) {
      LBMoment firstItem = mMomentList.get(0);
      if (firstItem.getItemType() != null && firstItem.getItemType().equals("Header")) {
        mMomentList.remove(0);
        LBLog.v(TAG, "delete header...");
      } else {
        addHeader(0, firstItem);
      }
    }
    if (mMomentList.size() > 1) {
      LBLog.v(TAG, "mMomentList.size() =" + mMomentList.size());
      // An item placed above the first header gets a header of its own.
      if (!"Header".equals(mMomentList.get(0).getItemType())) {
        addHeader(0, mMomentList.get(0));
      }
      // Indexes 0 and 1 are skipped, since index 0 is a header by now and index 1 follows it
      // directly. From index 2 on, a dated item gets a header when the row before is a dated
      // non-header on another day; Header, Photo Mar 3, Photo Mar 1 gets a header at 2. That
      // shifts the item to i + 1, where its predecessor is now the header, so no second header is
      // added.
      for (int i = 0; i < mMomentList.size(); i++) {
        if (i > 1) {
          LBMoment currentItem = mMomentList.get(i);
          if (currentItem.getDate() != null) {
            if (currentItem.getItemType() != null && !currentItem.getItemType().equals("Header")) {
              LBMoment previousItem = mMomentList.get(i - 1);
              String previousItemType = previousItem.getItemType();
              if (previousItemType != null && !previousItemType.equals("Header")) {
                if (previousItem.getDate() != null) {
                  DateTime previousItemDateTime = previousItem.getDate();
                  DateTime currentItemDateTime = currentItem.getDate();
                  if (!isSameDayMonthYear(previousItemDateTime, currentItemDateTime)) {
                    addHeader(i, currentItem); 
                  }
                }
              }
            }
          } else if (currentItem.getItemType() != null){
            if (!currentItem.getItemType().equals("Header")) {
              LBMoment previousItem = mMomentList.get(i - 1);
              String previousItemType = previousItem.getItemType();
              if (previousItemType != null && !previousItemType.equals("Header")) {
                if (previousItem.getDate() != null) {
                  addHeader(i, currentItem); 
                }
              }
            } 
          } else {
            LBMoment previousItem = mMomentList.get(i - 1);
            String previousItemType = previousItem.getItemType();
            if (previousItemType != null && !previousItemType.equals("Header")) {
              if (previousItem.getDate() != null) {
                addHeader(i, currentItem); 
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Compares calendar fields in each DateTime's own zone and ignores the time, so 09:00 and 23:00
   * on Mar 3 of the same year match.
   */
  private boolean isSameDayMonthYear(DateTime previousItemDateTime, DateTime currentItemDateTime) {
    if (previousItemDateTime.getDayOfMonth() == currentItemDateTime.getDayOfMonth()
        && previousItemDateTime.getMonthOfYear() == currentItemDateTime.getMonthOfYear()
        && previousItemDateTime.getYear() == currentItemDateTime.getYear()) return true;
    return false;
  }
  
  public void updateItem(Object newObject) {
    // Only LBMemo and LBDate are handled. Each maps to the moment id and item type it belongs to,
    // and the first moment matching both gets its data map replaced, so the next getView rebuilds
    // the row. Any other object leaves the list untouched.
    int newObjectMomentId = 0;
    String newObjectItemType = null;
    Map<String, Object> data = null;
    if (newObject instanceof LBMemo) {
      LBMemo item = (LBMemo)newObject;
      newObjectMomentId = ((LBMemo) newObject).getMomentId();
      newObjectItemType = "Memo";
      data = LBMemo.getMap(item);
    } else if (newObject instanceof LBDate) {
      LBDate item = (LBDate)newObject;
      newObjectMomentId = ((LBDate) newObject).getMomentId();
      newObjectItemType = "Event";
      data = LBDate.getMap(item);
    } 
    
    if (newObjectItemType != null) {
      LBLog.v(TAG, "newObjectMomentId=" + newObjectMomentId);
      for (LBMoment moment : mMomentList) {
        LBLog.v(TAG, "moment.getId() =" + moment.getId());
        if (moment.getId() == newObjectMomentId && moment.getItemType().equals(newObjectItemType)) {
          LBLog.v(TAG, "update moment item moment.getId()=" + moment.getId());
          moment.setData(data);
          notifyDataSetChanged();
          break;
        }
      }
      notifyDataSetChanged();
    }
  }

  public void removeMomentById(int momentId) {
    // Only the first entry with the id is removed. Headers are pruned whether or not anything was
    // removed.
    LBMoment removeItem = null;
    for (LBMoment item : mMomentList) {
      if (item.getId() == momentId) {
        removeItem = item;
        break;
      }
    }
    
    if (removeItem != null) {
      mMomentList.remove(removeItem);
      notifyDataSetChanged();
    }
    removeHeader();
  }
  
  /**
   * A header left alone in the list is removed. Walking backwards, a header directly before another
   * header is removed. The backward walk keeps indexes not yet visited from shifting.
   */
  private void removeHeader() {
    if (mMomentList.size() == 0) return;
    if (mMomentList.size() == 1) {
      LBMoment currentItem = mMomentList.get(0);
      if (currentItem.getItemType() != null && currentItem.getItemType().equals("Header")) {
        mMomentList.remove(0);
        return;
      }
    }
    
    // For Header, Header, Photo, the walk at i = 1 sees two headers in a row and removes the
    // first, leaving Header, Photo.
    for (int i = mMomentList.size() - 1; i > 0; i--) {
      LBMoment previousItem = mMomentList.get(i - 1);
      if (previousItem.getItemType() != null && previousItem.getItemType().equals("Header")) {
        LBMoment currentItem = mMomentList.get(i);
        if (currentItem.getItemType() != null && currentItem.getItemType().equals("Header")) {
          mMomentList.remove(i - 1);
        } 
      }
    }
  }
  
  ////////////////////////////
  // VIEW HOLDER CLASS
  ///////////////////////////
  
  class PhotoViewHolder {
    /**
     * Holders are filled once at inflation and found again through the row's tag, so binding a
     * recycled row avoids repeated findViewById calls.
     */
    ImageView image;
    TextView caption;
  }
  
  class MemoViewHolder {
    TextView memoText;
    TextView memoOwnerName;
  }
  
  class EventViewHolder {
    TextView dayNumber;
    TextView dayName;
    TextView title;
    TextView place;
  }
  
  class PastMilestoneViewHolder {
    TextView text;
  }
  
  class HeaderViewHolder {
    TextView header;
    /**
     * The background of rootLayout is tinted by the user's gender, and header carries the date or
     * name text.
     */
    RelativeLayout rootLayout;
  }


  public void setMessenger(Messenger messenger) {
    // getView reads this field when it draws the last row, so replacing it sends later load
    // requests to the new target.
    this.messenger = messenger;
    
  }
  
}
