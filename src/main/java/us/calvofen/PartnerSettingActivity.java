/*
 * Hosts two pages, partner and invitation, in a ViewPager with matching action-bar tabs. Selecting
 * a tab moves the pager to the tab's tag. Swiping the pager selects the tab at the same position
 * and hides the soft keyboard, so tab order must match the adapter's FRAGMENT_ constants. An
 * intent extra under FLIP_TO_PAGE_NUMBER_KEY picks the starting page.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import us.calvofen.fragment.InvitationFragment;
import us.calvofen.fragment.LBFragment;
import us.calvofen.fragment.PartnerFragment;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class PartnerSettingActivity extends LBActivity {

    private static final String TAG = "PartnerSettingActivity";

	/**
	 * Its value is expected to be VIEW_PARTNER (0) or VIEW_INVITATION (1), the same positions as
	 * the adapter's constants.
	 */
	public static final String FLIP_TO_PAGE_NUMBER_KEY = "flipToPageNumber";

	public static final int VIEW_PARTNER = 0;
	public static final int VIEW_INVITATION = 1;

	private ActionBar.TabListener mTabListener;
	private LBPagerAdapter mLBPagerAdapter;
	private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_setting);

    	ActionBar actionBar = getActionBar();
    	if (actionBar != null) {
        	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            mTabListener = new ActionBar.TabListener() {

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }

                // The tag holds the tab's index. The null check matters because adding the first
                // tab selects it at once, before mViewPager is assigned further down.
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Integer tag = (Integer) tab.getTag();
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(tag);
                    }
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
            };

        	// Tab i gets tag i, so "Partner" is 0 and "Invitation" is 1, matching the adapter
        	// positions.
        	String[] tabNameArray = { "Partner", "Invitation" };
            for (int i = 0; i < tabNameArray.length; i++) {
                actionBar.addTab(actionBar.newTab().setText(tabNameArray[i]).setTag(i).setTabListener(mTabListener));
            }
        }

    	mViewPager = (ViewPager) findViewById(R.id.pager);
    	mLBPagerAdapter = new LBPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mLBPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Keeps the tab bar in step with swipes, so both controls always show the same page.
            public void onPageSelected(int position) {
                ActionBar actionBar = getActionBar();
                actionBar.setSelectedNavigationItem(position);
                LBUtil.hideSoftKeyboard(PartnerSettingActivity.this);
                LBLog.v(TAG, "onPageSelected =" + position);
                switch(position){
                case LBPagerAdapter.FRAGMENT_PARTNER:
                    break;
                case LBPagerAdapter.FRAGMENT_INVITATION:
                    break;
                }
            }

        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
        	// getInt returns 0 when the key is missing, so an extras bundle without it opens the
        	// partner page.
        	int pageNumber = bundle.getInt(FLIP_TO_PAGE_NUMBER_KEY);
            mViewPager.setCurrentItem(pageNumber);
        }
    }

	@Override
	public boolean isBackable() {
		return true;
	}

	/**
	 * Serves the two fragments created with the adapter instead of making new ones per call.
	 * Positions other than 0 and 1 would give null, and a getCount of 2 keeps the pager from
	 * asking for them.
	 */
	public class LBPagerAdapter extends FragmentPagerAdapter {


        public static final int FRAGMENT_PARTNER = 0;
        public static final int FRAGMENT_INVITATION = 1;

        private PartnerFragment mPartnerFragment = new PartnerFragment();
        private InvitationFragment mInvitationFragment = new InvitationFragment();

        public LBPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            LBFragment fragment = null;
            switch (position) {
            case FRAGMENT_PARTNER:
                fragment = mPartnerFragment;
                break;

            case FRAGMENT_INVITATION:
            	fragment = mInvitationFragment;
                break;
            }
            return fragment;
        }

		public PartnerFragment getmPartnerFragment() {
			return mPartnerFragment;
		}

		/**
		 * The setters swap the held instance, but FragmentPagerAdapter asks getItem only for
		 * positions its FragmentManager has not already created, so a swap shows up only for such
		 * a page.
		 */
		public void setmPartnerFragment(PartnerFragment mPartnerFragment) {
			this.mPartnerFragment = mPartnerFragment;
		}

		public InvitationFragment getmInvitationFragment() {
			return mInvitationFragment;
		}

		public void setmInvitationFragment(InvitationFragment mInvitationFragment) {
			this.mInvitationFragment = mInvitationFragment;
		}



    }



}
