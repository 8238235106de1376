// Stand-in for the Mapbox SDK entry point: the real SDK's native renderer cannot load on the JVM.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static Mapbox instance;

    /**
     * Both arguments are ignored here, whereas the SDK stores the context and the access token.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }
}
