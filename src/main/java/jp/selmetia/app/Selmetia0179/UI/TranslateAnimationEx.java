/*
 * A TranslateAnimation that moves a view and then sets the view's real layout to the end position,
 * so the view does not jump back when the animation ends. It registers itself as its own listener.
 * Any other listener given to setAnimationListener is stored and called after this class's own
 * start, repeat and end handling. While the animation runs, the view is not clickable, enabled or
 * focusable. The first constructor takes deltas from the current position, and the second takes
 * absolute positions in the parent.
 */
package jp.selmetia.app.Selmetia0179.UI;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationEx extends TranslateAnimation implements Animation.AnimationListener {

    private View mView;
    private int mFromX, mFromY;
    private int mToX, mToY;
    private AnimationListener mListener;



    /**
     * <p>view をアニメーションさせます.</p>
     * @param view
     * @param duration
     * @param toXDelta
     * @param toYDelta
     */
    public TranslateAnimationEx(final View view, final int duration, final int toXDelta, final int toYDelta) {
        super(0, toXDelta, 0, toYDelta);
        this.setDuration(duration);
        this.mView = view;
        // The end position is the current left/top plus the delta.
        this.mFromX = this.mView.getLeft();
        this.mFromY = this.mView.getTop();
        this.mToX = toXDelta;
        this.mToY = toYDelta;

        // アニメーション終了時にレイアウトをアニメーション適用後の状態に変更するリスナ
        this.setAnimationListener(this);
    }


    public TranslateAnimationEx(final View view, final int duration, final int fromXDelta, final int toXDelta, final int fromYDelta, final int toYDelta) {
        // Absolute positions are turned into deltas from the current layout: if left is 100,
        // moving from 0 to 200 animates -100 to 100, and mToX = 200 ends at left 0 + 200 = 200.
        super(fromXDelta - view.getLeft(), toXDelta - view.getLeft(), fromYDelta - view.getTop(), toYDelta - view.getTop());
        this.setDuration(duration);
        this.mView = view;
        this.mFromX = fromXDelta;
        this.mFromY = fromYDelta;
        this.mToX = toXDelta - this.mFromX;
        this.mToY = toYDelta - this.mFromY;

        // アニメーション終了時にレイアウトをアニメーション適用後の状態に変更するリスナ
        this.setAnimationListener(this);
    }


    /**
     * <p>アニメーションのスタート地点-エンド地点間のコンポーネントを動かし、アニメーションを実行します。</p>
     */
    public void animate() {
        this.mView.startAnimation(this);
    }


    /**
     * <p>通常のアニメーションリスナと異なり、内部的にリスナを保持して、パラメータをアニメーション後にViewコンポーネントのレイアウトに関する処理を行っています。</p>
     */
    @Override
    public void setAnimationListener(final AnimationListener listener) {
        // Only registering this instance reaches the base class; any other listener is kept in
        // mListener and called from the callbacks below.
        if (listener.equals(this)) super.setAnimationListener(listener);
        else                       mListener = listener;
    }


    @Override
    public void onAnimationEnd(final Animation animation) {
        // アニメーション終了時のコンポーネントレイアウト計算
        final int left = this.mFromX + this.mToX;
        final int top  = this.mFromY + this.mToY;
        final int right  = left + this.mView.getWidth();
        final int bottom = top  + this.mView.getHeight();
        // Sets the view's real bounds to the end position, with its size unchanged.
        this.mView.layout(left, top, right, bottom);

        // アニメーションを解除
        this.mView.setAnimation(null);

        // View の状態を戻す
        this.mView.setClickable(true);
        this.mView.setEnabled(true);
        this.mView.setFocusable(true);

        if (this.mListener != null) this.mListener.onAnimationEnd(animation);
    }


    @Override
    public void onAnimationRepeat(final Animation animation) {
        if (this.mListener != null) this.mListener.onAnimationRepeat(animation);
    }


    @Override
    public void onAnimationStart(final Animation animation) {

        // アニメーション開始時点にアニメーションに入る Visibility.Visible にする
        this.mView.setVisibility(View.VISIBLE);

        // アニメーション開始地点のレイアウトでのコンポーネントレイアウトに再計算
        final int left = this.mFromX;
        final int top  = this.mFromY;
        final int right  = left + this.mView.getWidth();
        final int bottom = top  + this.mView.getHeight();
        // Puts the view at the start position before the translation is drawn relative to it.
        this.mView.layout(left, top, right, bottom);

        // アニメーション中の Clickable などの設定
        this.mView.setClickable(false);
        this.mView.setEnabled(false);
        this.mView.setFocusable(false);

        if (this.mListener != null) this.mListener.onAnimationStart(animation);
    }
}
