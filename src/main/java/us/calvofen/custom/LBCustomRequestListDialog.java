/*
 * Shows a centered, full-width dialog with a transparent background whose view pager pages through
 * a list of invitations, with a circle indicator following the current page. The constructors only
 * store the invitations and, optionally, three dashboard views. onCreate hands these to a
 * RequestsListAdapter together with this dialog. Which adapter constructor is used depends on
 * whether the dashboard layout was supplied.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import us.calvofen.R;
import us.calvofen.adapter.RequestsListAdapter;
import us.calvofen.model.LBInvitation;

public class LBCustomRequestListDialog extends Dialog {

	private LBWrapHeightViewPager mRequestsListViewPager;

	public interface DialogClickListener {
		void onClick();
	}

	private RequestsListAdapter mRequestsListAdapter;
	private int mStyle;
	private Context mContext;
	public static final int CUSTOM_DIALOG_INVITE_SENT = 0;
	private CirclePageIndicator mCirclePageIndicator;
	private ArrayList<LBInvitation> invitations;
	private TextView dashboardPrefRequestsCount;
	private TextView dashboardPrefRequestsTitle;
	private RelativeLayout dashboardPrefRequests;

	/**
	 * Keeps the dashboard layout, title and count views so onCreate can pass them on to the
	 * adapter.
	 */
	public LBCustomRequestListDialog(final Context context, final int theme, final RelativeLayout dashboardPrefRequests, final TextView dashboardPrefRequestsTitle, final TextView dashboardPrefRequestsCount, final ArrayList<LBInvitation> invitations) {
		super(context, theme);
		this.mContext = context;
		this.dashboardPrefRequests = dashboardPrefRequests;
		this.dashboardPrefRequestsTitle = dashboardPrefRequestsTitle;
		this.dashboardPrefRequestsCount = dashboardPrefRequestsCount;
		this.invitations = invitations;
	}
	
	/**
	 * Leaves the dashboard fields null, which makes onCreate choose the shorter adapter
	 * constructor.
	 */
	public LBCustomRequestListDialog(final Context context, final int theme, final ArrayList<LBInvitation> invitations) {
		super(context, theme);
		this.mContext = context;
		this.invitations = invitations;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dashboard_settings_requests_dialog);
		// The transparent window background leaves only the layout's own drawing visible, and the
		// MATCH_PARENT width replaces the window's default width.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		mRequestsListViewPager = (LBWrapHeightViewPager) findViewById(R.id.requests_list_viewPager);
		// The branch tests only the layout view, so the title and count are passed exactly as
		// stored, even if they are null.
		if (dashboardPrefRequests != null){
			mRequestsListAdapter = new RequestsListAdapter(mContext, this, dashboardPrefRequests, dashboardPrefRequestsTitle, dashboardPrefRequestsCount, invitations);
		} else {
			mRequestsListAdapter = new RequestsListAdapter(mContext, this, invitations);
		}
		mRequestsListViewPager.setAdapter(mRequestsListAdapter);
		// A negative page margin makes neighbouring pages overlap by 125 pixels instead of being
		// spaced apart.
		mRequestsListViewPager.setPageMargin(-125);
		
		mRequestsListViewPager.setHorizontalFadingEdgeEnabled(true);
		mRequestsListViewPager.setFadingEdgeLength(10);
		
		mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.requests_list_indicator);
		// The indicator is attached after setAdapter because it reads the pager's adapter when it
		// is bound.
		mCirclePageIndicator.setViewPager(mRequestsListViewPager);
	}

}
