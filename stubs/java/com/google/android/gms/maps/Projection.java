// Stand-in for Google Play services (not served for support-library apps): map to screen points, a linear mapping around the camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    // 世界全体(360度)がズーム0で256px
    public Point toScreenLocation(LatLng location) {
        double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        return new Point((int) Math.round(width / 2.0 + (location.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(height / 2.0 - (location.latitude - target.latitude) * pixelsPerDegree));
    }
}
