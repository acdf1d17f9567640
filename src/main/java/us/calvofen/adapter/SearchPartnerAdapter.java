package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.Progress;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import us.calvofen.R;
import us.calvofen.custom.LBCustomDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.InvitationSendPOSTRequest;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

 public class SearchPartnerAdapter extends BaseAdapter {
    
    @SuppressWarnings("unused")
    private static final String TAG = SearchPartnerAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<LBUser> mLBSearchPartnerDataArrayList;
    private AQuery aq;
    
    public SearchPartnerAdapter(Context context, ArrayList<LBUser> lbSearchPartnerDataArrayList) {
        mContext = context;
        mLBSearchPartnerDataArrayList = lbSearchPartnerDataArrayList;
        
        // Using the AndroidAQuery library
        aq = new AQuery(mContext);
    }
    
    @Override
    public int getCount() {
        return mLBSearchPartnerDataArrayList != null ? mLBSearchPartnerDataArrayList.size() : 0;
    }
 
    @Override
    public Object getItem(int position) {
        return mLBSearchPartnerDataArrayList != null ? mLBSearchPartnerDataArrayList.get(position) : null;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        ViewHolder viewHolder = null;
        
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutResourceId = R.layout.list_search_partner;
        
        if (convertView == null) {
            convertView = mInflater.inflate(layoutResourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.ListSearchPartnerLinearLayout = (LinearLayout) convertView.findViewById(R.id.list_search_partner_linearLayout);
            viewHolder.partnerProfileImageView = (CircleImageView) convertView.findViewById(R.id.partner_profile_imageView);
            viewHolder.partnerNameTextView = (TextView) convertView.findViewById(R.id.partner_name_textView);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(); 
        }
        
        // Set up partner public image asynchronously with AndroidAQuery's library 
        updatePartnerProfileImage(mLBSearchPartnerDataArrayList.get(position), viewHolder.partnerProfileImageView);
        
        viewHolder.partnerNameTextView.setText(mLBSearchPartnerDataArrayList.get(position).getName());
        
        viewHolder.ListSearchPartnerLinearLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (mLBSearchPartnerDataArrayList != null) {
                    
                    // Initiation - Add partner selected
                    FlurryLog.logEvent("Partner_Add_Select");
                    
                    showCustomDialog(mContext, R.style.CustomDialogTheme, LBCustomDialog.CUSTOM_DIALOG_SEND_REQUEST, mLBSearchPartnerDataArrayList.get(position));
                }
                
            }
        });
        
        return convertView;
    }
    
    private void showCustomDialog(Context context, int theme, int mode, final LBUser partner) {
        final LBCustomDialog lbCustomDialog = new LBCustomDialog(context, theme, mode, partner);
        
        lbCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {

            @Override
            public void onCancelClick() {
                lbCustomDialog.dismiss();
            }

            @Override
            public void onRightClick() {
                lbCustomDialog.dismiss();
                
                invite(partner);
            }

            @Override
            public void onDontRememberClick() {
            }

            @Override
            public void onPartnerEmailClick() {
            }
        });
        
        lbCustomDialog.show();
    }
    
    private void invite(LBUser partner) {
        
        // Initiation - Add request sent
        FlurryLog.logEvent("Partner_Add_Request_Sent");
        
        // Initiation complete for users that send requests
        FlurryLog.logEvent("Initiation_Complete");
        
        LBProgressDialog progressDialog = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.sign_up_inviting));

        InvitationSendPOSTRequest invitationSendPOSTRequest = new InvitationSendPOSTRequest(partner, mContext, progressDialog, true);
        invitationSendPOSTRequest.execute(LBUtil.getURL(mContext, LBUrl.POST_INVITATION));
    }
    
    private void updatePartnerProfileImage(LBUser partner, ImageView publicProfileImage) {
        
        if (mContext != null) {
            
            String publicImageUrl = partner.getPublicImageUrl();
            
            if (publicImageUrl != null) {
                // Using AndroidAQuery library to load image asynchronously
                ImageOptions options = new ImageOptions();
                options.round = (int) LBUtil.convertDpToPixel(100, mContext);
                
                ((AQuery)aq.id(publicProfileImage).progress(new Progress(mContext))).image(publicImageUrl, options);
                
            } else {
                if (partner.isMale()) {
                    publicProfileImage.setImageResource(R.drawable.dashboard_boy);
                } else { 
                    publicProfileImage.setImageResource(R.drawable.dashboard_girl);
                }
            }
        }
    }
    
    public class ViewHolder
    {
        LinearLayout ListSearchPartnerLinearLayout;
        
        CircleImageView partnerProfileImageView;
        TextView partnerNameTextView;
    }
 }
