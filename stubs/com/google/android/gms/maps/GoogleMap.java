// Stands in for Google Maps' GoogleMap: no tiles; draws its polylines and markers on a plain MapView.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnCameraIdleListener idleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // the camera settles at once: the idle listener hears of it after this pass
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        // The zoom is kept as given, while Google Maps clamps it between the map's minimum and
        // maximum zoom levels.
        zoom = update.zoom;
        view.invalidate();
        view.post(() -> {
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(() -> callback.onMapLoaded());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view::invalidate);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.post(() -> callback.onSnapshotReady(bitmap));
    }

    // Web Mercator at 256 px per tile, the camera target at the view's centre
    private PointF project(LatLng p) {
        double scale = 256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
        return new PointF((float) ((x(p) - x(target)) * scale + view.getWidth() / 2.0),
                (float) ((y(p) - y(target)) * scale + view.getHeight() / 2.0));
    }

    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : polylines) {
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width);
            for (int i = 1; i < line.points.size(); i++) {
                // Segments are straight lines in this projection and the geodesic option is never
                // read, while Google Maps draws a geodesic polyline along great circles.
                PointF a = project(line.points.get(i - 1)), b = project(line.points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd32f2f);
        paint.setTextSize(14 * view.getResources().getDisplayMetrics().density);
        for (Marker marker : markers) {
            PointF p = project(marker.position);
            canvas.drawCircle(p.x, p.y, paint.getTextSize() / 2, paint);
            // The title is always drawn here, while Google Maps shows it only in the marker's info
            // window, as when the marker is tapped.
            if (marker.title != null) {
                canvas.drawText(marker.title, p.x + paint.getTextSize(), p.y, paint);
            }
        }
    }
}
