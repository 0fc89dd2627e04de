/*
 * Wraps the map so that, while a marker's info window is shown, each touch is first offered to
 * that window's view, shifted into the view's own coordinates. init supplies the map and the
 * offset, and setMarkerWithInfoWindow supplies the current marker and view. Until all three are
 * set, or while the window is hidden, touches go to the map as usual.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * 地図を入れるレイアウト
 * 情報ウィンドウは地図に画像として描かれるだけなので、表示中はタッチを情報ウィンドウのビューへ渡して中のボタンを押せるようにする
 */
public class MapWrapperLayout extends FrameLayout {

    private GoogleMap map;
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (map != null && marker != null && infoWindow != null && marker.isInfoWindowShown()) {
            // 情報ウィンドウはマーカーの上(下端がマーカーから bottomOffsetPixels 上)に左右中央で出る
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            // A copy is shifted so that the original event still reaches the map unchanged; the
            // copy is recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(ev);
            // Example: a 200x100 window, an offset of 40 and the marker at (500,800) give a shift
            // of (100-500, 140-800) = (-400,-660). A touch at (450,700) then arrives at (50,40),
            // inside the window.
            event.offsetLocation(infoWindow.getWidth() / 2 - point.x, infoWindow.getHeight() + bottomOffsetPixels - point.y);
            handled = infoWindow.dispatchTouchEvent(event);
            event.recycle();
        }
        // When the window's view consumes the touch, the map never sees it.
        return handled || super.dispatchTouchEvent(ev);
    }
}
