// Stand-in for Google Maps' GoogleMap: a plain map that keeps its markers, camera, listeners and
// info-window adapter, and draws markers and the open info window as views on its fragment's view.
// Tapping a marker's view opens its info window; tapping the info window calls the
// OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Supplies a marker's info window: getInfoWindow for the whole window, or, when that returns
     * null, getInfoContents for what goes inside the default frame.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    /** Markers on the map, in drawing order, with their icons (null for the default). */
    private final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<>();
    private final Marker.Renderer renderer = new MarkerRenderer();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private MapSurface surface;

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * Shows or hides the own-location layer.
     *
     * @throws SecurityException when enabling without a location permission
     */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        if (surface != null) {
            surface.requestLayout();
        }
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, renderer);
        markers.put(marker, options.getIcon());
        redraw();
        return marker;
    }

    /** Removes every marker (and closes the info window). */
    public final void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
        redraw();
    }

    /* Drawing */

    void attach(MapSurface surface) {
        this.surface = surface;
        redraw();
    }

    void detach() {
        if (surface != null) {
            surface.removeAllViews();
        }
        surface = null;
    }

    /** Rebuilds the surface's views from the markers and the open info window. */
    private void redraw() {
        if (surface == null) {
            return;
        }
        surface.removeAllViews();
        for (Map.Entry<Marker, BitmapDescriptor> entry : markers.entrySet()) {
            final Marker marker = entry.getKey();
            ImageView view = new ImageView(surface.getContext());
            Bitmap bitmap = entry.getValue() != null ? entry.getValue().getBitmap() : null;
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                // This stub's default marker is the platform's location icon, unlike the Maps pin.
                view.setImageResource(android.R.drawable.ic_menu_mylocation);
            }
            view.setContentDescription(marker.getTitle());
            // This stub only opens the info window, unlike Maps, which by default also centres the
            // camera on the marker.
            view.setOnClickListener(v -> marker.showInfoWindow());
            surface.addMarkerView(marker, view);
        }
        if (infoWindow != null) {
            surface.setInfoWindow(infoWindowMarker, infoWindow);
        }
    }

    private View makeInfoWindow(final Marker marker) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents =
                    infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            Context ctx = surface != null ? surface.getContext() : context;
            if (contents == null) {
                // Without an adapter's view, a marker with no title has no info window.
                if (marker.getTitle() == null) {
                    return null;
                }
                TextView title = new TextView(ctx);
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(ctx);
            int pad = Math.round(8 * ctx.getResources().getDisplayMetrics().density);
            frame.setPadding(pad, pad, pad, pad);
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        // In this stub the window stays a live view, unlike Maps, which draws it as a still image
        // whose inner views take no taps.
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        return window;
    }

    /** What the map does for its markers. */
    private final class MarkerRenderer implements Marker.Renderer {
        @Override
        public boolean setIcon(Marker marker, BitmapDescriptor icon) {
            if (!markers.containsKey(marker)) {
                return false;
            }
            markers.put(marker, icon);
            redraw();
            return true;
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.containsKey(marker)) {
                return;
            }
            View window = makeInfoWindow(marker);
            infoWindowMarker = window != null ? marker : null;
            infoWindow = window;
            redraw();
        }
    }
}
