/*
 * Binds memos into memo_list rows, showing each memo's text and whether it was written by the user
 * or the partner, going by user id. Binding the last row sends LOAD_MORE_MEMOS with that memo's id
 * through the Messenger, for a handler to load older memos. mList is the list also given to the
 * ArrayAdapter constructor, so the id-based helpers edit it in place and then call
 * notifyDataSetChanged.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.ViewMemoActivity;
import us.calvofen.model.LBMemo;
import us.calvofen.util.LBLog;

public class MemoAdapter extends ArrayAdapter<LBMemo> {

	private static final String TAG = "MemoAdapter";

	private Context context;

    private LBApplication mApp;

    private List<LBMemo> mList;
    private Messenger mMessenger;

	public MemoAdapter(Context context, int resource, int textViewResourceId,
			List<LBMemo> objects, Messenger messenger, LBApplication app) {
		super(context, resource, textViewResourceId, objects);
		
		this.context = context;
		this.mList = objects;
        this.mMessenger = messenger;
        // Supplies the current user's and partner's ids and names for the owner line.
        this.mApp = app;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		MemoViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			viewHolder = new MemoViewHolder();
			// A fresh row is inflated once and its holder is kept in the tag for reuse.
			convertView = inflater.inflate(R.layout.memo_list, null);
			viewHolder.memo = (TextView) convertView.findViewById(R.id.memo);
            viewHolder.ownerName = (TextView) convertView.findViewById(R.id.memo_owner_name);
			convertView.setTag(viewHolder);

		}
		else {
			viewHolder = (MemoViewHolder)convertView.getTag();
		}

		LBMemo memo = getItem(position);
		if (memo != null) {
			// getMemoContent() is turned to a String with toString before being shown.
			viewHolder.memo.setText(memo.getMemoContent().toString());

            // Owner ids are compared with ==, then the matching person's name gets a "- " prefix.
            // If the id is neither the user's nor the partner's, ownerName is not set.
            if (memo.getUserId() == mApp.getUserId())
                viewHolder.ownerName.setText("- " + mApp.getName());
            else if (memo.getUserId() == mApp.getPartnerId())
                viewHolder.ownerName.setText("- " + mApp.getPartnerName());
		}

		// Binding the last row signals the handler behind mMessenger. arg1 holds the last memo's
		// id, not its position.
		if (position + 1 == getCount()){
            int lastIndex = memo.getId();

            Message msg = new Message();
            msg.what = ViewMemoActivity.LOAD_MORE_MEMOS;
            msg.arg1 = lastIndex;
            try {
                mMessenger.send(msg);
            } catch (Exception e) {
                Log.e(TAG, "getView", e);
            }
		}

		return convertView;
	}

	public static class MemoViewHolder{
		TextView memo;
        TextView ownerName;
	}

	/**
	 * Finds the memo by id and copies only the content and date into the stored object. If no id
	 * matches, nothing changes, but the list still refreshes.
	 */
	public void updateItem(LBMemo item) {
		for (LBMemo tempMemo : mList) {
			if (tempMemo.getId() == item.getId()) {
				tempMemo.setMemo(item.getMemoContent());
                tempMemo.setDate(item.getDate());
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Looks the memo up by id, so the argument need not be the same object that is stored.
	 */
	public void removeItem(LBMemo memo) {
		LBMemo removedMemo = null;
		for (LBMemo tempMemo : mList) {
			if (tempMemo.getId() == memo.getId()) {
				removedMemo = tempMemo;
				break;
			}
		}
		remove(removedMemo);
		notifyDataSetChanged();
	}

    /**
     * Linear search by id; returns null when the id is absent.
     */
    public LBMemo getMemoById(int id) {
        for (int i = 0; i < mList.size(); i++) {
            if (id == mList.get(i).getId())
                return mList.get(i);
        }
        return null;
    }

    /**
     * Keeps the list in descending id order, as in the notification adapter. Example: with ids
     * [8,5,3], inserting 6 goes before 5 and gives [8,6,5,3]; inserting 1 is appended after 3.
     * Null or duplicate memos are skipped.
     */
    public void insertItem(LBMemo newItem) {
        if (newItem != null && !isDuplicate(newItem)) {
            if (mList.size() == 0) {
                mList.add(newItem);
            } else {
                LBMemo lastItem = mList.get(mList.size()-1);
                if (lastItem.getId() <= newItem.getId()) {
                    //move it to the right position after querying the array
                    for (int i = 0; i < mList.size(); i++) {
                        LBMemo temp = mList.get(i);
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
     * Uses LBMemo.equals, not an id comparison.
     */
    public boolean isDuplicate(LBMemo memo) {
        for (LBMemo temp : mList) {
            if (temp.equals(memo))
                return true;
        }
        return false;
    }

    /**
     * Links the memo with this id to a moment and stops at the first match.
     */
    public void updateMomentId(int id, int momentId) {
        for (LBMemo item : mList){
            if (item.getId() == id) {
                LBLog.v(TAG, "updateMomentId =" + momentId);
                item.setMomentId(momentId);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the link by setting the moment id to 0; the momentId argument is only logged.
     */
    public void removeMomentId(int id, int momentId) {
        for (LBMemo item : mList){
            if (item.getId() == id) {
                LBLog.v(TAG, "updateMomentId =" + momentId);
                item.setMomentId(0);
                break;
            }
        }
        notifyDataSetChanged();
    }

}
