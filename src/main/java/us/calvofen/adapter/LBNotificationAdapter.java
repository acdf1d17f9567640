/*
 * Binds notification records into rows of the notification_list layout. Each row's message is
 * picked from the record's item type and, for most types, whether its action is "update". Unread
 * rows are shaded, and photo-related types get a thumbnail. Binding the last row sends
 * LOAD_MORE_ACTIVITIES with that row's id through the Messenger. mList is the same list object
 * given to the ArrayAdapter constructor, so the mutators edit it and getItem and getCount see the
 * change. Each mutator then calls notifyDataSetChanged so the list redraws.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;

import org.json.JSONObject;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.fragment.NotificationFragment;
import us.calvofen.model.AdapterTypeItem;
import us.calvofen.model.LBNotification;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class LBNotificationAdapter extends ArrayAdapter<LBNotification> {

    private static final String TAG  = "LBNotificationAdapter";

    private Context context;
    /**
     * The application object, used to learn the current user's id and the partner's gender when
     * wording StatusPhoto rows.
     */
    private LBApplication mApp;

    private List<LBNotification> mList;
    /**
     * Receives the load-more message when the last row is bound.
     */
    private Messenger mMessenger;

    /**
     * Bound to the adapter's context and used only to load thumbnails into photoPic.
     */
    AQuery aq;

    /**
     * resource and textViewResourceId only reach the superclass; getView inflates
     * notification_list itself.
     */
    public LBNotificationAdapter(Context context, int resource, int textViewResourceId,
                                 List<LBNotification> objects, Messenger messenger) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.mApp = (LBApplication)context.getApplicationContext();
        this.mList = objects;
        this.mMessenger = messenger;
        aq = new AQuery(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LBNotificationViewHolder viewHolder;
        // reuse views
        if (convertView == null) {
            // Only a fresh row pays for inflation and the findViewById lookups; recycled rows take
            // their holder from the tag instead.
            convertView = inflater.inflate(R.layout.notification_list, null);
            viewHolder = new LBNotificationViewHolder();
            viewHolder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.notification_list_layout);
            viewHolder.message = (TextView) convertView.findViewById(R.id.notification_message);
            viewHolder.timeAgo = (TextView) convertView.findViewById(R.id.notification_time_ago);
            viewHolder.arrowImageView =(ImageView)convertView.findViewById(R.id.arrow_imageView);
            viewHolder.photoPic = (ImageView)convertView.findViewById(R.id.notification_photo_preview);

            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (LBNotificationViewHolder) convertView.getTag();
        }

        LBNotification item = getItem(position);

        LBLog.v(TAG, "item.getItemType() = "+item.getItemType());

        // Hidden first because a recycled row may still show the previous item's thumbnail; it is
        // made visible again only after a thumbnail request is made.
        viewHolder.photoPic.setVisibility(View.INVISIBLE);
        // Stays null when the type matches no branch or the try fails before assignment; the row
        // then shows no message text.
        String message = null;

        // The try covers the JSON parse for StatusPhoto and any getAction() that returns null, so
        // one bad record does not stop the row from binding.
        try {

            if(item.getItemType().equals("Coupon")){
                message = context.getResources().getString(R.string.notification_list_item_coupon);

            }else if(item.getItemType().equals("Moment")){
                message = context.getResources().getString(R.string.notification_list_item_moment);

            }else if(item.getItemType().equals("Event")){
                // Only the exact action "update" picks the edited wording; any other action gets
                // the created wording.
                if(item.getAction().equals("update")){
                    message = context.getResources().getString(R.string.notification_list_item_date_update);
                }else{
                    message = context.getResources().getString(R.string.notification_list_item_date);
                }
            }else if(item.getItemType().equals("Memo")){
                if(item.getAction().equals("update")){
                    message = context.getResources().getString(R.string.notification_list_item_memo_update);
                }else{
                    message = context.getResources().getString(R.string.notification_list_item_memo);
                }
            }else if(item.getItemType().equals("Photo")){
                if(item.getAction().equals("update")){
                    message = context.getResources().getString(R.string.notification_list_item_photo_update);
                }else{
                    message = context.getResources().getString(R.string.notification_list_item_photo);
                }
            }else if(item.getItemType().equals("List")){
                if(item.getAction().equals("update")){
                    message = context.getResources().getString(R.string.notification_list_item_list_update);
                }else{
                    message = context.getResources().getString(R.string.notification_list_item_list);
                }
            }else if(item.getItemType().equals("ListItem")){
                if(item.getAction().equals("update")){
                    message = context.getResources().getString(R.string.notification_list_item_list_item_update);
                }else{
                    message = context.getResources().getString(R.string.notification_list_item_list_item);
                }
            }else if(item.getItemType().equals("StatusPhoto")){
                // The data field holds the photo's JSON; it is parsed only to learn who owns the
                // photo.
                LBPhoto statusPhoto = LBPhoto.JSONInstantiate(new JSONObject(item.getData()));
                String userId =  statusPhoto.getUserId();//user id
                // This default is always replaced below, by "your" or by the partner's his or her.
                String zhehe = context.getResources().getString(R.string.notification_list_item_hisher);
                // The owner id is a String and the app's user id is a number, so the number is
                // turned into text first. Example: owner "42" with getUserId() 42 gives "your";
                // owner "17" gives his or her from the partner's gender.
                if(userId!= null && userId.equals(String.valueOf(mApp.getUserId()))){
                    zhehe = context.getResources().getString(R.string.notification_list_item_your);
                }else{
                    if (mApp.isPartnerMale()) {
                        zhehe = context.getResources().getString(R.string.notification_list_item_his);
                    } else {
                        zhehe = context.getResources().getString(R.string.notification_list_item_her);
                    }
                }

                // The chosen possessive fills the placeholder in the status-photo string.
                message = context.getResources().getString(R.string.notification_list_item_status_photo,zhehe);

            }else if(item.getItemType().equals("User")){
                message = context.getResources().getString(R.string.notification_list_item_join);

            }else if(item.getItemType().equals("Photo_Comment")){
                message = context.getResources().getString(R.string.notification_list_item_photo_comment);

            }else if(item.getItemType().equals("Memo_Comment")){
                message = context.getResources().getString(R.string.notification_list_item_memo_comment);

            }else if(item.getItemType().equals("Event_Comment")){
                message = context.getResources().getString(R.string.notification_list_item_date_comment);

            }else if(item.getItemType().equals("Coupon_Comment")){
                message = context.getResources().getString(R.string.notification_list_item_coupon_comment);

            }

        }catch(Exception e){
            // The exception is logged and message keeps whatever was set before the failure.
            LBLog.e(TAG,"", e);

        }

        if(item.getItemType().equals("User")){
            // INVISIBLE rather than GONE, so join rows keep the arrow's space and line up with the
            // other rows.
            viewHolder.arrowImageView.setVisibility(View.INVISIBLE);
        }else{
            viewHolder .arrowImageView.setVisibility(View.VISIBLE);
        }

        // isPushed() true means read and gets a white background; false gets the unread colour.
        // setAsRead and setAllAsRead flip this flag.
        if(item.isPushed()){//已读
            viewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.White));
        }else{
            viewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.ActivitiesUnReadColor));
        }

        viewHolder.message.setText(message);

        String timeAgo = LBUtil.getTimeAgoLabelByDateTime(context, item.getCreateDate());
        viewHolder.timeAgo.setText(timeAgo);

        // Binding the last row signals the handler behind mMessenger. arg1 holds the last item's
        // id, not its position. This fires again every time the last row is rebound.
        if (position + 1 == getCount()){
            int lastIndex = item.getId();

            Message msg = new Message();
            msg.what = NotificationFragment.LOAD_MORE_ACTIVITIES;
            msg.arg1 = lastIndex;
            // A failing send, including one on a null messenger, is logged and the row still
            // binds.
            try {
                mMessenger.send(msg);
            } catch (Exception e) {
                LBLog.e(TAG, "last position", e);
            }
        }

        // The item's JSON is parsed again here because the earlier parse only ran for StatusPhoto
        // and sits in a separate try.
        if(item.getItemType().equals("Photo") || item.getItemType().equals("Photo_Comment") || item.getItemType().equals("StatusPhoto") ){
            try {
                LBPhoto photo = LBPhoto.JSONInstantiate(new JSONObject(item.getData()));
                // AQuery fetches the image into photoPic; visibility is switched on straight after
                // the request is made.
                aq.id(viewHolder.photoPic).image(photo.getThumbnailURL()); //get thumbnail
                viewHolder.photoPic.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LBLog.e(TAG, "", e);
            }
        }

        return convertView;
    }

    /**
     * Caches the five child views found when a row is inflated, so rebinding needs no lookups.
     */
    class LBNotificationViewHolder{
        RelativeLayout rootLayout;
        TextView message;
        TextView timeAgo;
        ImageView photoPic;
        ImageView arrowImageView;
    }


    /**
     * Keeps mList ordered by descending id. If the new id is at least the last id, the list is
     * scanned from the front and the item goes before the first smaller id. Otherwise it is
     * appended. Example: with [9,7,4], inserting 6 gives [9,7,6,4], and inserting 2 gives
     * [9,7,4,2]. Null or duplicate items are ignored, but notifyDataSetChanged still runs.
     */
    public void insertItem(LBNotification newItem) {
        if (newItem != null && !isDuplicate(newItem)) {
            if (mList.size() == 0) {
                mList.add(newItem);
            } else {
                LBNotification lastItem = mList.get(mList.size()-1);
                if (lastItem.getId() <= newItem.getId()) {
                    //move it to the right position after querying the array
                    for (int i = 0; i < mList.size(); i++) {
                        LBNotification temp = mList.get(i);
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

    /**
     * Linear scan that relies on LBNotification.equals.
     */
    public boolean isDuplicate(LBNotification act) {
        for (LBNotification temp : mList) {
            if (temp.equals(act))
                return true;
        }
        return false;
    }

    /**
     * Matches the given item's id against each notification's getItemId(), the item it refers to,
     * not the notification's own id. Only the first match is removed, through ArrayAdapter.remove.
     * When nothing matches, the list is left as it was.
     */
    public void removeItem(AdapterTypeItem item){

        LBNotification itemToBeDeleted = null;

        for(int i=0;i<getCount();i++){
            LBNotification tempItem = getItem(i);
            if(item.getId() == tempItem.getItemId()){
                itemToBeDeleted = tempItem;
                break;
            }
        }
        if(itemToBeDeleted!=null){

            LBLog.v(TAG,"removeItem id = "+itemToBeDeleted.getId());

            remove(itemToBeDeleted);

        }

        notifyDataSetChanged();
    }

    /**
     * pos must be a valid index, because getItem reads the list directly. The refresh repaints
     * that row with the read background.
     */
    public void setAsRead(int pos){

        LBNotification ln = getItem(pos);

        ln.setPushed(true);

        notifyDataSetChanged();

    }

    /**
     * Marks every loaded notification read in one pass, with a single refresh at the end.
     */
    public void setAllAsRead(){

        for(LBNotification ln:mList){
            ln.setPushed(true);
        }

        notifyDataSetChanged();

    }

    /**
     * Returns the adapter's live list, not a copy; changes made through it need
     * notifyDataSetChanged to show.
     */
    public List<LBNotification> getItems(){
        return mList;
    }

}
