package us.calvofen.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import us.calvofen.fragment.TutorialViewPagerFragment;

public class TutorialViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "TutorialViewPagerAdapter";
    private List<String> tutorialList;
    
    public TutorialViewPagerAdapter(FragmentManager fm, List<String> tutorialList) {
        super(fm);
        this.tutorialList = tutorialList;
    }

    @Override
    public Fragment getItem(int position) {
    	
        // First, let's get the word that the fragment represents
        String word = tutorialList.get(position);
        
        // Then, we return a new instance of that fragment
        return TutorialViewPagerFragment.newInstance(word);
    }

    @Override
    public int getCount() {
        return tutorialList.size();
    }
}
