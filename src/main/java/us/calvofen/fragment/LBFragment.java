/*
 * Base fragment that, on attach, keeps the host activity as mContext and its application cast to
 * LBApplication as mApp for subclasses.
 */
package us.calvofen.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import us.calvofen.LBApplication;

public class LBFragment extends Fragment {
	protected Context mContext;

	protected LBApplication mApp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = getActivity();
		mApp = (LBApplication) getActivity().getApplication();
	}
}
