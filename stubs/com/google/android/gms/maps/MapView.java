// Stands in for Google Maps' MapView: a plain view that hands out a GoogleMap once laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Readiness here waits only for the first layout, while Google Maps' MapView also needs
        // the host's lifecycle calls forwarded to it, which do nothing here.
        if (isLaidOut()) {
            post(() -> callback.onMapReady(map));
        } else {
            pending.add(callback);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (final OnMapReadyCallback callback : pending) {
            post(() -> callback.onMapReady(map));
        }
        pending.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    // nothing is fetched or animated, so the lifecycle only drops what is left at the end
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        pending.clear();
        map.clear();
    }
}
