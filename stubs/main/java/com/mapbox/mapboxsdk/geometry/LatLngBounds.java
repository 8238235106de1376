// Stand-in for the Mapbox SDK's bounds (see Mapbox.java): the smallest box holding the points it is given.
package com.mapbox.mapboxsdk.geometry;

import java.util.List;

public class LatLngBounds {
    public final double latitudeNorth;
    public final double latitudeSouth;
    public final double longitudeEast;
    public final double longitudeWest;

    private LatLngBounds(double north, double south, double east, double west) {
        latitudeNorth = north;
        latitudeSouth = south;
        longitudeEast = east;
        longitudeWest = west;
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public static class Builder {
        private double north = -90, south = 90, east = -180, west = 180;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            return this;
        }

        public Builder includes(List<LatLng> points) {
            for (LatLng point : points) {
                include(point);
            }
            return this;
        }

        public LatLngBounds build() {
            // One point gives a zero-size box here, whereas the SDK's builder throws unless it has
            // at least two points.
            if (north < south) {
                throw new IllegalStateException("no points in the bounds");
            }
            return new LatLngBounds(north, south, east, west);
        }
    }
}
