package us.calvofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.Progress;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.custom.LBCustomAcceptRequestDialog;
import us.calvofen.custom.LBCustomRequestListDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class RequestsListAdapter extends PagerAdapter {

    private static final String TAG = "RequestsListAdapter";
    
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<LBInvitation> mLBInvitations;
    private AQuery aq;
    private LBApplication mApp;
    private LBCustomRequestListDialog mRequestsListDialog;
    private RelativeLayout dashboardPrefRequests;
    private TextView dashboardPrefRequestsTitle;
    private TextView dashboardPrefRequestsCount;
    
    private ImageView partnerCoverImageView;
    private CircleImageView partnerProfileImageView;
    private TextView partnerNameTextView;
    private TextView partnerEmailTextView;
    private Button acceptButton;
    private Button declineButton;
    
    private LBCustomAcceptRequestDialog mLBCustomAcceptRequestDialog;
    
    public RequestsListAdapter(Context context, LBCustomRequestListDialog requestsListDialog, 
            RelativeLayout dashboardPrefRequests, TextView dashboardPrefRequestsTitle, 
            TextView dashboardPrefRequestsCount, ArrayList<LBInvitation> lbInvitations) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mLBInvitations = lbInvitations;
        aq = new AQuery(context);
        mApp = (LBApplication) context.getApplicationContext();
        mRequestsListDialog = requestsListDialog;
        this.dashboardPrefRequests = dashboardPrefRequests;
        this.dashboardPrefRequestsTitle = dashboardPrefRequestsTitle;
        this.dashboardPrefRequestsCount = dashboardPrefRequestsCount;
    }
    
    public RequestsListAdapter(Context context, LBCustomRequestListDialog requestsListDialog, 
            ArrayList<LBInvitation> lbInvitations) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mLBInvitations = lbInvitations;
        aq = new AQuery(context);
        mApp = (LBApplication) context.getApplicationContext();
        mRequestsListDialog = requestsListDialog;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        
        RelativeLayout requestListLayout = (RelativeLayout) inflater.inflate(R.layout.dashboard_settings_requests_list, container, false);
        
        // Get all the layout views
        partnerCoverImageView = (ImageView) requestListLayout.findViewById(R.id.imageView_new_request_cover);
        partnerProfileImageView = (CircleImageView) requestListLayout.findViewById(R.id.imageView_new_request_profile);
        partnerNameTextView = (TextView) requestListLayout.findViewById(R.id.textView_new_request_partner_name);
        partnerEmailTextView = (TextView) requestListLayout.findViewById(R.id.textView_new_request_partner_email);
        acceptButton = (Button) requestListLayout.findViewById(R.id.button_dialog_accept);
        declineButton = (Button) requestListLayout.findViewById(R.id.button_dialog_decline);
        
        partnerNameTextView.setText(mLBInvitations.get(position).getFromUserName());
        partnerEmailTextView.setText(mLBInvitations.get(position).getFromUserEmail());
        
        // Set up public images asynchronously with AndroidAQuery's library
        updatePartnerCoverImage(partnerCoverImageView, mLBInvitations.get(position));
        updatePartnerProfileImage(partnerProfileImageView, mLBInvitations.get(position));
        
        // Accept pending invitation
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                acceptInvitation(mLBInvitations.get(position));
            }
        });
        
        // Decline pending invitation
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                declineInvitation(mLBInvitations.get(position), position);
            }
        });
        
        container.addView(requestListLayout);
        
        return requestListLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
    
    @Override
    public int getCount() {
        return mLBInvitations != null ? mLBInvitations.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
    
    private void updatePartnerCoverImage(ImageView partnerCoverImageView, LBInvitation lbInvitation) {
        
        if (mContext != null) {
            
            String userPublicCoverUrl = lbInvitation.getFromUserPublicCoverUrl();
            
            if (userPublicCoverUrl != null) {
                // Using AndroidAQuery library to load the cover image asynchronously
                ((AQuery)aq.id(partnerCoverImageView).progress(new Progress(mContext))).image(userPublicCoverUrl);
            } else {
                BitmapDrawable coverPhotoBitmapDrawable = null;
                if (lbInvitation.isFromUserIsMale()) {
                    coverPhotoBitmapDrawable = new BitmapDrawable(mContext.getResources(), getRoundedCornerBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_cover_boy), 30));
                } else { 
                    coverPhotoBitmapDrawable = new BitmapDrawable(mContext.getResources(), getRoundedCornerBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_cover_girl), 30));
                }
                
                partnerCoverImageView.setBackgroundDrawable(coverPhotoBitmapDrawable);
            }
        }
    }
    
    private void updatePartnerProfileImage(ImageView partnerProfileImage, LBInvitation lbInvitation) {
        
        if (mContext != null) {
            
            String userPublicImageUrl = lbInvitation.getFromUserPublicImageUrl();
            
            if (userPublicImageUrl != null) {
                // Using AndroidAQuery library to load profile images asynchronously
                ((AQuery)aq.id(partnerProfileImage).progress(new Progress(mContext))).image(userPublicImageUrl);
            } else {
                if (lbInvitation.isFromUserIsMale()) {
                    partnerProfileImage.setImageResource(R.drawable.dashboard_boy);
                } else { 
                    partnerProfileImage.setImageResource(R.drawable.dashboard_girl);
                }
            }
        }
    }
    
    /**
     * 
     * Obtain image with rounded top corners, used for the default cover image
     * 
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect bottomRect = new Rect(0, bitmap.getHeight()/2, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        canvas.drawRect(bottomRect, paint);
        
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return output;
    }
    
    /**
     * 
     * Accept pending partner invitation request and PUT onto server
     * 
     */
    private void acceptInvitation(final LBInvitation lbInvitation) {
     
        if (lbInvitation != null) {
            mLBCustomAcceptRequestDialog = new LBCustomAcceptRequestDialog(mContext, R.style.CustomDialogTheme);
            
            mLBCustomAcceptRequestDialog.setDialogClickListener(new LBCustomAcceptRequestDialog.DialogClickListener() {
    
                @Override
                public void onAccept() {
                    
                    FlurryLog.logEventWithDataParam("Request_Accept", "merge");
                    
                    // Initiation complete for users that accepted requests
                    FlurryLog.logEvent("Initiation_Complete");
                    
                    LBProgressDialog progressDialog1 = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.item_lovebyting));
                    
                    InvitationAcceptPUTRequest invitationAcceptPUTRequest = new InvitationAcceptPUTRequest(mContext, progressDialog1);
                    invitationAcceptPUTRequest.execute(LBUtil.getURL(mContext, 
                            LBUrl.ACCEPT_INVITATION.setIdAndAuthToken(String.valueOf(lbInvitation.getId()), mApp.getAuthToken())));
                    
                    // For updating accept partner status in dashboard
                    Intent intent = new Intent();
                    intent.setAction("us.calvofen.action.refresh.dashboard");
                    mContext.sendBroadcast(intent);
                    
                    mLBCustomAcceptRequestDialog.dismiss();
                }
                
                @Override
                public void onArchive() {
                    
                    FlurryLog.logEventWithDataParam("Request_Accept", "archive");
                    
                    // Initiation complete for users that accepted requests
                    FlurryLog.logEvent("Initiation_Complete");
                    
                    LBProgressDialog progressDialog2 = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.item_lovebyting));
                    
                    InvitationAcceptPUTRequest invitationAcceptPUTRequest = new InvitationAcceptPUTRequest(mContext, progressDialog2);
                    invitationAcceptPUTRequest.execute(LBUtil.getURL(mContext, 
                            LBUrl.ACCEPT_INVITATION.setIdAndAuthTokenAndArchive(String.valueOf(lbInvitation.getId()), mApp.getAuthToken(), true)));
                    
                    // For updating accept partner status in dashboard
                    Intent intent = new Intent();
                    intent.setAction("us.calvofen.action.refresh.dashboard");
                    mContext.sendBroadcast(intent);
                    
                    mLBCustomAcceptRequestDialog.dismiss();
                }
            });
            
            mLBCustomAcceptRequestDialog.show();
        }
    }
    
    /**
     * 
     * Decline pending partner invitation request with a PUT to the server
     * 
     */
    private void declineInvitation(LBInvitation lbInvitation, int position) {
        if (lbInvitation != null) {
            
            FlurryLog.logEvent("Request_Decline");
            
            LBProgressDialog progressDialog = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.item_lovebyting));
            
            InvitationDeclinePUTRequest invitationDeclinePUTRequest = new InvitationDeclinePUTRequest(mContext, progressDialog, position);
            invitationDeclinePUTRequest.execute(LBUtil.getURL(mContext, 
                    LBUrl.DECLINE_INVITATION.setIdAndAuthToken(String.valueOf(lbInvitation.getId()), mApp.getAuthToken())));
        }
    }
    
    /**
     * 
     * Put a new information to the server and receive response in JSON format
     *
     */
    private class InvitationAcceptPUTRequest extends NetworkRequestFactory {
        
        public InvitationAcceptPUTRequest(Context context, LBProgressDialog progressDialog) {
            super(context, progressDialog, true);
    
        }
    
        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException,
                UnsupportedEncodingException {
            return getHttpPut(url);
        }
    
        @Override
        public void parseResponseFromServer(String response) {
            if (response != null) {
                
                LBLog.v(TAG, "PARTNER - Accept Invitation Success");
                LBLog.v(TAG, "PARTNER - Accept Invitation = " + response);
    
                mLBInvitations.clear();
                
                mRequestsListDialog.dismiss();
                
                if (dashboardPrefRequests != null) {
                    dashboardPrefRequests.setEnabled(false);
                    dashboardPrefRequestsCount.setText("0");
                }
            }
        }
        
        @Override
        public void additionalExceptionHandling(int statusCode) {
            LBLog.v(TAG, "PARTNER - Accept Invitation Failed");
        }
    }
    
    /**
     * 
     * Put a new information to the server and receive response in JSON format
     *
     */
    private class InvitationDeclinePUTRequest extends NetworkRequestFactory {
        
        private int position;
        
        public InvitationDeclinePUTRequest(Context context, LBProgressDialog progressDialog, int partnerPosition) {
            super(context, progressDialog, true);
            position = partnerPosition;
        }
    
        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException,
                UnsupportedEncodingException {
            return getHttpPut(url);
        }
    
        @Override
        public void parseResponseFromServer(String response) {
            if (response != null) {
                
                LBLog.v(TAG, "PARTNER - Decline Invitation Success");
                LBLog.v(TAG, "PARTNER - Decline Invitation = " + response);
    
                mLBInvitations.remove(position);
                refreshAdapter();
                
                // To refresh adapter in case of no more pending requests
                if (mLBInvitations.isEmpty()) {
                    mRequestsListDialog.dismiss();
                    if (dashboardPrefRequests != null) {
                        dashboardPrefRequests.setEnabled(false);
                        dashboardPrefRequestsCount.setText("0");
                    }
                }
            }
        }
        
        @Override
        public void additionalExceptionHandling(int statusCode) {
            LBLog.v(TAG, "PARTNER - Decline Invitation Failed");
        }
    }
    
    public void refreshAdapter() {
        notifyDataSetChanged();
    }
}
