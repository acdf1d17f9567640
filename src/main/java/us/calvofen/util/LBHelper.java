/*
 * Opens the activity that shows an item. The (itemType, JSONObject) overload maps each type name
 * to an activity and its extras. The notification and moment overloads resolve a type and JSON
 * data and then call it. Type names matching no branch open nothing.
 */
package us.calvofen.util;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import us.calvofen.AddListItemActivity;
import us.calvofen.AddMemoActivity;
import us.calvofen.CouponPageActivity;
import us.calvofen.DatePageActivity;
import us.calvofen.PhotoSingleViewActivity;
import us.calvofen.PhotoViewPagerActivity;
import us.calvofen.ViewListItemActivity;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBMoment;
import us.calvofen.model.LBNotification;
import us.calvofen.model.LBPhoto;

public class LBHelper {
    private static final String TAG = "LBHelper";

    public static void navigateToPageActivity(Context context,
            String itemType, JSONObject jsonObject) {

        LBLog.v(TAG, "itemType = " + itemType);

        // Event and Event_Comment both open the date page with an LBDate built from the JSON,
        // under the extra "date".
        if (itemType.equals("Event")
                || itemType.equals("Event_Comment")
                || itemType.equals("Event")) {
            LBDate date = LBDate.JSONInstantiate(jsonObject);
            Intent intent = new Intent(context, DatePageActivity.class);
            intent.putExtra("date", date);
            context.startActivity(intent);

        } else if (itemType.equals("Memo")
                || itemType.equals("Memo_Comment")
                || itemType.equals("Memo")) {
            LBMemo memo = LBMemo.JSONInstantiate(jsonObject);
            Intent intent = new Intent(context, AddMemoActivity.class);
            intent.putExtra("memo", memo);
            // The memo's user id is passed separately, next to the memo itself.
            intent.putExtra("user_id", memo.getUserId());
            context.startActivity(intent);

        } else if (itemType.equals("Photo")
                || itemType.equals("Photo_Comment")
                || itemType.equals("Photo")) {
            LBPhoto photo = LBPhoto.JSONInstantiate(jsonObject);
            Intent intent = new Intent(context, PhotoViewPagerActivity.class);
            intent.putExtra("photo", photo);
            context.startActivity(intent);
        }else if(itemType.equals("StatusPhoto")){
            LBPhoto photo = LBPhoto.JSONInstantiate(jsonObject);
            Intent intent = new Intent(context, PhotoSingleViewActivity.class);
            intent.putExtra("image_url",photo.getImageURL() );
            context.startActivity(intent);
        }
        else if(itemType.equals("Coupon")
                || itemType.equals("Coupon_Comment")){
            Coupon coupon = Coupon.JSONInstantiate(jsonObject);
            Intent intent = new Intent(context, CouponPageActivity.class);
            intent.putExtra("coupon", coupon);
            context.startActivity(intent);
        }

    }

    public static void navigateToPageActivity(Context context, LBNotification notification)  {
        String itemType = notification.getItemType();
        JSONObject jsonObject = null;
        // A Moment wraps another item. Its data string is read with Jackson into an LBMoment,
        // itemType becomes the moment's own type, and the moment's data becomes the JSON. If any
        // step throws, the error is logged and jsonObject stays null, so nothing opens.
        if (itemType.equals("Moment")) {
            try{
                LBLog.v(TAG, "item.getDataString() ="+notification.getDataString());
                ObjectMapper om = new ObjectMapper();
                LBMoment moment = om.readValue(notification.getDataString(), LBMoment.class);
                itemType = moment.getItemType();
                LBLog.v(TAG, "moment itemType"+moment.getItemType());
                LBLog.v(TAG, "moment data"+moment.getData());

                jsonObject = new JSONObject(moment.getData());

            }catch (Exception e){
                LBLog.e(TAG, "navigateToPageActivity LBmoment parsing error", e);
            }

        }
        else if (itemType.equals("List")){
            Intent intent = new Intent(context, ViewListItemActivity.class);
            intent.putExtra("listId", notification.getItemId());
            context.startActivity(intent);
        }
        else if (itemType.equals("ListItem")){
            Intent intent = new Intent(context, AddListItemActivity.class);
            intent.putExtra("listItemId",notification.getItemId());
            context.startActivity(intent);
        }
        else if (! itemType.equals("User"))
            jsonObject = new JSONObject(notification.getData());

        if (jsonObject != null) {
            navigateToPageActivity(context, itemType, jsonObject);
        }
    }

    /**
     * Unlike the Moment path in the notification overload, parsing here has no catch, so a failure
     * reaches the caller.
     */
    public static void navigateToPageActivity(Context context, LBMoment moment) {

        String itemType = moment.getItemType();
        JSONObject jsonObject = new JSONObject(moment.getData());

        navigateToPageActivity(context, itemType, jsonObject);
    }
}
