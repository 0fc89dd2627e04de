// Stand-in for android.support.v7.widget.GridLayout (gridlayout-v7 is not served): hands on to the platform's android.widget.GridLayout, whose LayoutParams, Spec and spec() it inherits.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
