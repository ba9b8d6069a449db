package com.brivolio.qibilivraison;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window content of a map marker: its title only.
 */
public class MarkerTitleAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater mInflater;

    public MarkerTitleAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    // Null keeps the map's own window frame around getInfoContents
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // With no parent, the root's layout params are dropped and the map sizes the view itself.
        TextView titleView = (TextView) mInflater.inflate(R.layout.marker_title, null);
        titleView.setText(marker.getTitle());
        return titleView;
    }
}
