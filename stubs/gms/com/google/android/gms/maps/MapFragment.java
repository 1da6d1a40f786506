// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

/** Shows the map's markers as a list; tapping a row acts like tapping the marker. */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private ArrayAdapter<Marker> adapter;

    public MapFragment() {
        map.onChange = this::refresh;
    }

    /**
     * Unlike the real fragment, whose getMap() gives null until its view is ready, this stub
     * returns the same map as soon as the fragment is built.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                map.markers);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Marker marker = adapter.getItem(position);
            GoogleMap.OnMarkerClickListener listener = map.onMarkerClickListener;
            if (listener == null || !listener.onMarkerClick(marker)) {
                marker.showInfoWindow();
            }
        });
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    private void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(this::refresh);
        }
    }
}
