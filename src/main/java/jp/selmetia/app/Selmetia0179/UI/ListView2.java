/*
 * A ListView whose context is wrapped with the ListView2 style, so its default attributes come
 * from that style.
 */
package jp.selmetia.app.Selmetia0179.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import jp.selmetia.app.Selmetia0179.R;

public class ListView2 extends ListView {

    public ListView2(final Context context, final AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ListView2), attrs);
    }

}
