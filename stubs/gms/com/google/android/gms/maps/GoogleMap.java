// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** A map without tiles: it keeps its markers, camera and listeners; MapFragment lists the markers. */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    CameraPosition camera = new CameraPosition(null, 0);
    int mapType = MAP_TYPE_NORMAL;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMarkerClickListener onMarkerClickListener;
    OnMarkerDragListener onMarkerDragListener;
    OnCameraChangeListener onCameraChangeListener;
    /** Set by MapFragment; run whenever the marker list needs redrawing. */
    Runnable onChange = () -> { };

    GoogleMap() {
    }

    /**
     * The type is only stored; unlike the real map, which draws a different kind of map for each
     * type, nothing here changes with it.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options, () -> onChange.run());
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public void clear() {
        markers.clear();
        onChange.run();
    }

    /**
     * The real map reports a camera move to its OnCameraChangeListener; this stub sets the new
     * position but never calls the stored listener.
     */
    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                update.zoom != null ? update.zoom : camera.zoom);
    }

    /**
     * Unlike the real map, which moves the camera smoothly over time, this stub jumps straight to
     * the new position, as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }
}
