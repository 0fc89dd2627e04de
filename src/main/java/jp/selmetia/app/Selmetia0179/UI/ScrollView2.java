/*
 * A vertical ScrollView that passes each change of scroll position to one optional listener, along
 * with itself and the new and old offsets.
 */
package jp.selmetia.app.Selmetia0179.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollView2 extends ScrollView {

    /**
     * Null until set; a later call replaces the listener.
     */
    private ScrollViewListener scrollViewListener = null;

    public ScrollView2(Context context) {
        super(context);
    }

    public ScrollView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public interface ScrollViewListener {
        public void onScrollChanged(
                ScrollView2 scrollView, int x, int y, int oldx, int oldy);
    }

    public void setOnScrollViewListener(final ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }


    /**
     * super runs first, and the listener is then told.
     */
    protected void onScrollChanged(final int x, final int y, final int oldx, final int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        if(scrollViewListener != null) scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
    }


}
