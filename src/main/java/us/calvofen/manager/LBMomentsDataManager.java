/*
 * Keeps one shared list of moments that grows across successive LBMomentsData pages.
 * setMomentsData stores a page and adds its moments, clearLBMoments starts the list over, and
 * getNextMomentId reads from the latest stored page.
 */
package us.calvofen.manager;

import java.util.List;

import us.calvofen.model.LBMoments;
import us.calvofen.model.LBMomentsData;

public class LBMomentsDataManager {
	private static final String TAG = "LBMomentsDataManager";
	private LBMomentsData mMomentsData;
	private List<LBMoments> mLBMomentsList;
	
	/**
	 * The holder class creates the single instance the first time getInstance touches it.
	 */
	private static class LBMomentsDataManagerSingletonHolder { 
        private static LBMomentsDataManager instance = new LBMomentsDataManager();
	}

	private LBMomentsDataManager(){}
	
	public static LBMomentsDataManager getInstance() {
		return LBMomentsDataManagerSingletonHolder.instance;
	}
	
	public void setMomentsData(LBMomentsData momentsData) {
		mMomentsData = momentsData;
		setLBMoments();
	}
	
	public void clearLBMoments() {
		mLBMomentsList = null;
	}
	
	/**
	 * mMomentsData must be set first. The first page's list becomes the stored list, and later
	 * pages are appended to it.
	 */
	public void setLBMoments() {
		if (mLBMomentsList == null) {
			mLBMomentsList = mMomentsData.getMoments();
		}
		else
			mLBMomentsList.addAll(mMomentsData.getMoments());
		
	}
	public List<LBMoments> getLBMoments() {
		return mLBMomentsList;
	}
	
	public String getNextMomentId() {
		return mMomentsData.getNextMomentId();
	}
}
