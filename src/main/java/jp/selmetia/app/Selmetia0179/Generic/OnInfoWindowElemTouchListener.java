/*
 * Tracks a press on one view inside an info window. A down inside the view's bounds marks it
 * pressed and swaps in the pressed background. Moving outside, or a cancel, restores the normal
 * background. An up inside while still pressed fires onClickConfirmed. Bounds are checked against
 * the view's own size, so events must arrive in that view's frame.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * 情報ウィンドウの中のボタン用タッチリスナー
 * 押すと bgPressed、ボタンの上で離すと bgNormal に戻して onClickConfirmed を呼ぶ
 * 呼び出し側は自分のマーカーを使うので、渡すマーカーは null
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View view;
    private final Drawable bgNormal;
    private final Drawable bgPressed;
    /**
     * Set only by a down inside the view; release() clears it, so one press confirms at most one
     * click.
     */
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view, Drawable bgNormal, Drawable bgPressed) {
        this.view = view;
        this.bgNormal = bgNormal;
        this.bgPressed = bgPressed;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The right and bottom edges are exclusive.
        boolean inside = event.getX() >= 0 && event.getX() < view.getWidth() && event.getY() >= 0 && event.getY() < view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) {
                    pressed = true;
                    view.setBackgroundDrawable(bgPressed);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    release();
                }
                break;
            case MotionEvent.ACTION_UP:
                // release() runs first so the background is restored even when the finger lifts
                // outside; only then is inside checked.
                if (release() && inside) {
                    onClickConfirmed(view, null);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still runs
        // after this listener.
        return false;
    }

    // 押されていたら元に戻して true を返す
    private boolean release() {
        if (!pressed) {
            return false;
        }
        pressed = false;
        view.setBackgroundDrawable(bgNormal);
        return true;
    }

    /**
     * Receives the view this listener was built with, and always a null marker.
     */
    protected abstract void onClickConfirmed(View v, Marker marker);
}
