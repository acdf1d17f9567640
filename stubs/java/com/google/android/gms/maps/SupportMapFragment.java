// Stand-in for Google Maps' SupportMapFragment (not served by any registry): shows a plain view instead
// of a map and hands out a stand-in GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		return view;
	}

	/**
	 * The callback runs on the main thread after this call returns.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		final Context context = getActivity().getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mMap == null) {
					mMap = new GoogleMap(context);
				}
				callback.onMapReady(mMap);
			}
		});
	}
}
