// Stand-in for Google Play services (not served for support-library apps): a marker on a GoogleMap; its info window is the view the map's InfoWindowAdapter gives.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private String snippet;
    private View infoWindow;

    /**
     * This stub takes only position, title and snippet; the real map also draws the icon and uses
     * the anchors.
     */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    // 本物と同じく、情報ウィンドウは地図に一つだけ。アダプターがビューを返さなければ出ない
    public void showInfoWindow() {
        for (Marker marker : map.getMarkers()) {
            marker.infoWindow = null;
        }
        View view = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        infoWindow = view;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    // 表示中の情報ウィンドウのビュー(テスト用)
    public View getInfoWindowView() {
        return infoWindow;
    }
}
