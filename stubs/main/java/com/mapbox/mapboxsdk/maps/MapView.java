// Stand-in for the Mapbox SDK's MapView (see Mapbox.java): the map is ready at once, and the view
// draws a plain background, the camera's target at its centre, each line in its colour and each
// marker as a titled dot, placed around it by the camera's zoom.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends View {
    private final MapboxMap map = new MapboxMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The callback runs before getMapAsync returns, whereas the SDK calls it later, once the map
     * has loaded.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        CameraPosition camera = map.getCameraPosition();
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(0f);
        paint.setTextSize(32f);
        canvas.drawLine(cx - 20, cy, cx + 20, cy, paint);
        canvas.drawLine(cx, cy - 20, cx, cy + 20, paint);
        if (camera.target == null) {
            return;
        }
        canvas.drawText(String.format(java.util.Locale.US, "%.4f, %.4f  z%.0f",
                camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom), 16f, 40f, paint);
        // Pixels per degree at this zoom (256 px tiles).
        double scale = 256 * Math.pow(2, camera.zoom) / 360.0;
        for (Polyline line : map.getPolylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * getResources().getDisplayMetrics().density);
            for (int i = 1; i < line.getPoints().size(); i++) {
                LatLng a = line.getPoints().get(i - 1);
                LatLng b = line.getPoints().get(i);
                canvas.drawLine(x(a, camera, cx, scale), y(a, camera, cy, scale), x(b, camera, cx, scale), y(b, camera, cy, scale), paint);
            }
        }
        for (Marker marker : map.getMarkers()) {
            float x = x(marker.getPosition(), camera, cx, scale);
            float y = y(marker.getPosition(), camera, cy, scale);
            paint.setColor(Color.rgb(0xD9, 0x27, 0x2E));
            canvas.drawCircle(x, y, 16f, paint);
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x + 22f, y + 10f, paint);
            }
        }
    }

    private static float x(LatLng point, CameraPosition camera, float cx, double scale) {
        return (float) (cx + (point.getLongitude() - camera.target.getLongitude()) * scale);
    }

    /**
     * Latitude maps to pixels linearly, like longitude, whereas the SDK draws in Mercator
     * projection, so shapes far from the equator come out flatter here than on the SDK's map.
     */
    private static float y(LatLng point, CameraPosition camera, float cy, double scale) {
        return (float) (cy - (point.getLatitude() - camera.target.getLatitude()) * scale);
    }
}
