/*
 * Shows a three-page tutorial in a ViewPager, with a circle indicator tracking the current page.
 * The pages come from a fragment adapter given the names tutorial1, tutorial2 and setupProfile.
 * Back does not close the screen; it moves the whole task to the background.
 */
package us.calvofen;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import us.calvofen.adapter.TutorialViewPagerAdapter;

public class TutorialViewPagerActivity extends LBActivity {
	
	private ViewPager tutorialViewPager;
	private TutorialViewPagerAdapter tutorialViewPagerAdapter;
	private List<String> tutorialList;
	
	private static final String TAG = "TutorialViewPagerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_view_pager);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		tutorialViewPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
		setupTutorialViewPager();
	}

	private void setupTutorialViewPager() {
		// The adapter receives these names in this order, which sets the page order.
		tutorialList = new ArrayList<String>();
		tutorialList.add("tutorial1");
		tutorialList.add("tutorial2");
		tutorialList.add("setupProfile");
		
		tutorialViewPagerAdapter = new TutorialViewPagerAdapter(getSupportFragmentManager(), tutorialList);
		tutorialViewPager.setAdapter(tutorialViewPagerAdapter);

		CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(tutorialViewPager);
		pageIndicator.setPageColor(getResources().getColor(
				R.color.LoginTransparentWhite));
		pageIndicator.setStrokeColor(getResources().getColor(
				R.color.Transparent));
		pageIndicator.setFillColor(getResources().getColor(R.color.White));
		pageIndicator.setCurrentItem(0);
	}
	
	/**
	 * Back never finishes this activity, so the previous screen cannot be reached from the
	 * tutorial; passing true lets moveTaskToBack work even when this is not the task's root
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		
		// Send the task to the background instead of going back
		moveTaskToBack(true);		
	}
}
