// Stands in for Google Maps' Polyline: a line the stand-in map draws until it is removed.
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.List;

public final class Polyline {
    public final List<LatLng> points;
    public final float width;
    public final int color;
    private final Collection<Polyline> owner;
    private final Runnable redraw;

    public Polyline(PolylineOptions options, Collection<Polyline> owner, Runnable redraw) {
        points = options.points;
        width = options.width;
        color = options.color;
        this.owner = owner;
        this.redraw = redraw;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
