/*
 * Stand-in for Google Maps' SupportMapFragment (a support library Fragment): its view is the
 * stand-in map view, and each view comes with a new GoogleMap, handed to the callbacks of
 * getMapAsync on the UI thread once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap();
		handler.post(this::deliverMap);
		return new MapStandInView(inflater.getContext(), map);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map = null;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callbacks.add(callback);
		handler.post(this::deliverMap);
	}

	private void deliverMap() {
		if (map != null) {
			List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
			callbacks.clear();
			for (OnMapReadyCallback callback : ready) {
				callback.onMapReady(map);
			}
		}
	}
}
