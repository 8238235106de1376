// Stand-in for the Mapbox SDK's camera update (see Mapbox.java): where a camera move ends.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap map);
}
