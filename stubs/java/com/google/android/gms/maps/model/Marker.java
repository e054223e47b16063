// Stand-in for Google Maps' Marker: a titled, tagged point drawn on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * What the map drawing this marker does for it. Not part of the real API: the map supplies it
     * when it makes the marker in addMarker.
     */
    public interface Renderer {
        /** Draws the marker with the icon; false when the marker is no longer on the map. */
        boolean setIcon(Marker marker, BitmapDescriptor icon);

        void showInfoWindow(Marker marker);
    }

    private final Renderer renderer;
    private final String title;
    private final LatLng position;
    private Object tag;

    /** Made by the map in addMarker. */
    public Marker(MarkerOptions options, Renderer renderer) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.renderer = renderer;
        this.title = options.getTitle();
        this.position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Redraws the marker with the icon (null for the default one).
     *
     * @throws IllegalArgumentException when the marker was removed from its map
     */
    public void setIcon(BitmapDescriptor icon) {
        if (!renderer.setIcon(this, icon)) {
            throw new IllegalArgumentException("Marker " + title + " is no longer on the map");
        }
    }

    /** Opens this marker's info window, closing any other one on the map. */
    public void showInfoWindow() {
        renderer.showInfoWindow(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + "}";
    }
}
