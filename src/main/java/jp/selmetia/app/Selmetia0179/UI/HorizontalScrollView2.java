/*
 * A HorizontalScrollView that passes each change of scroll position to one optional listener,
 * along with itself and the new and old offsets.
 */
package jp.selmetia.app.Selmetia0179.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollView2 extends HorizontalScrollView {

    /**
     * Stays null until set. Each call replaces the previous listener, and passing null stops the
     * callbacks.
     */
    private HorizontalScrollViewListener scrollViewListener = null;

    public HorizontalScrollView2(Context context) {
        super(context);
    }

    public HorizontalScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public interface HorizontalScrollViewListener {
        public void onHorizontalScrollChanged(
                HorizontalScrollView2 scrollView, int x, int y, int oldx, int oldy);
    }

    public void setOnScrollViewListener(final HorizontalScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }


    /**
     * super runs first, so the view has finished its own scroll handling before the listener is
     * told.
     */
    protected void onScrollChanged(final int x, final int y, final int oldx, final int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        if(scrollViewListener != null) scrollViewListener.onHorizontalScrollChanged(this, x, y, oldx, oldy);
    }
}
