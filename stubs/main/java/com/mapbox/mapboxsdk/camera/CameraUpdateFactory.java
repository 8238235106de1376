// Stand-in for the Mapbox SDK's camera update factory (see Mapbox.java): a point and zoom, or the
// zoom that fits a box in the map view (256-pixel tiles) less the padding on each side.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder().target(latLng).zoom(zoom).build();
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            double width = Math.max(map.getWidth() - 2 * padding, 1);
            double height = Math.max(map.getHeight() - 2 * padding, 1);
            double lon = Math.max(bounds.longitudeEast - bounds.longitudeWest, 1e-6);
            double lat = Math.max(bounds.latitudeNorth - bounds.latitudeSouth, 1e-6);
            // Latitude is scaled linearly, like longitude, whereas the SDK fits the box in its
            // Mercator projection.
            double zoom = Math.log(Math.min(width / lon, height / lat) * 360 / 256) / Math.log(2);
            return new CameraPosition.Builder().target(bounds.getCenter()).zoom(Math.min(zoom, 18)).build();
        };
    }
}
