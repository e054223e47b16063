// Part of the Google Maps stand-in (no real counterpart): the view a SupportMapFragment shows. It
// places each marker's view at its Web Mercator position relative to the camera, and the open info
// window just above its marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;
import java.util.Map;

final class MapSurface extends FrameLayout {
    private final GoogleMap map;
    private final Map<Marker, View> markerViews = new LinkedHashMap<>();
    private Marker infoWindowMarker;
    private View infoWindow;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    void addMarkerView(Marker marker, View view) {
        markerViews.put(marker, view);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void setInfoWindow(Marker marker, View window) {
        infoWindowMarker = marker;
        infoWindow = window;
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void removeAllViews() {
        markerViews.clear();
        infoWindowMarker = null;
        infoWindow = null;
        super.removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        double originX = worldX(camera.target) * scale - (right - left) / 2.0;
        double originY = worldY(camera.target) * scale - (bottom - top) / 2.0;

        for (Map.Entry<Marker, View> entry : markerViews.entrySet()) {
            LatLng p = entry.getKey().getPosition();
            int x = (int) Math.round(worldX(p) * scale - originX);
            int y = (int) Math.round(worldY(p) * scale - originY);
            View view = entry.getValue();
            // The marker's image stands on its point, bottom centre.
            placeAbove(view, x, y);
            if (entry.getKey() == infoWindowMarker && infoWindow != null) {
                placeAbove(infoWindow, x, y - view.getMeasuredHeight());
            }
        }
    }

    private static void placeAbove(View view, int x, int y) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        view.layout(x - w / 2, y - h, x - w / 2 + w, y);
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    private static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the Mercator world's height, 0 at the top. */
    private static double worldY(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
