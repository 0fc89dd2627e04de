/*
 * Robolectric tests for the garbage-type screen, which lists each type with its icon. Tapping a
 * row opens that type's how-to in a modal, whose web view shows HTML loaded against the data path.
 * The first test reads the how-to's links and checks how the web view client routes them: outside
 * addresses go to a browser intent, and in-app paths open their screen with anchor arguments. The
 * second test checks that a phone link no app can handle leaves the how-to open.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Generic.ContactFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class TypeTest extends AppTest {

    private static int iconWidth(View view) {
        // Returns the width in px of the bitmap in a view's icon_view; the icon must be a
        // BitmapDrawable or the cast fails.
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.icon_view)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void typesListWithIconsAndOpenTheirHowTo() throws Exception {
        startHome();
        open("1/type");
        assertTrue(screen() instanceof TypeFragment);
        assertEquals("ごみの種類と出し方", ((TextView) screen().getView().findViewById(R.id.title_label)).getText().toString());
        ListView list = (ListView) screen().getView().findViewById(R.id.howto_list_view);
        List<String> names = new ArrayList<String>();
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh, with no convertView, from the adapter's data.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.type_label)).getText().toString());
            icons.add(iconWidth(row));
        }
        assertEquals(Arrays.asList("燃えるごみ", "資源ごみ（びん・缶）", "プラスチック", "粗大ごみ"), names);
        // image:1/type1 and 2 are 44 px wide; the others fall back to image:1/type_default (320 px)
        assertEquals(Arrays.asList(44, 44, 320, 320), icons);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // 600 ms of host time lets the how-to modal open.
        Host.run(600);
        assertTrue(modal() instanceof TypeDetailFragment);
        // The how-to keeps the type screen's code in its arguments.
        assertEquals("1/type", modal().getArguments().getString("viewCode"));
        View detail = modal().getView();
        assertTrue(texts(detail).containsAll(Arrays.asList("燃えるごみ", "生ごみ、紙くず、衣類")));
        assertEquals(44, iconWidth(detail));
        WebView web = (WebView) detail.findViewById(R.id.howto_web_view);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        String dataPath = activity.parameters.get("dataPath");
        // Relative links in the page resolve against the data path, which is the base URL.
        assertEquals(dataPath, page.baseUrl);
        // the {label} slots become the links, in order
        Spanned html = Html.fromHtml(page.data.replaceAll("(?s).*<body>", ""));
        // The full text is the failure message, so a mismatch shows what was rendered.
        assertTrue(html.toString(), html.toString().contains("出せる場所はお問い合わせ先で、詳しくは市のホームページをご覧ください。"));
        List<String> links = new ArrayList<String>();
        for (URLSpan span : html.getSpans(0, html.length(), URLSpan.class)) {
            // Each link is recorded as its shown text plus its address, in span order.
            links.add(html.subSequence(html.getSpanStart(span), html.getSpanEnd(span)) + " " + span.getURL());
        }
        assertEquals(Arrays.asList("お問い合わせ先 3/contact-1-1", "市のホームページ https://www.city.example.jp/gomi/"), links);

        // an outside link opens the browser, an in-app link its screen
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.city.example.jp/gomi/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.city.example.jp/gomi/", browser.getDataString());
        // An in-app link is the data path plus a view path. Here 3/contact-1-1 opens the contact
        // screen with anchor 1 and sub-anchor 1, marked as pushed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, dataPath + "3/contact-1-1"));
        Host.run(600);
        assertTrue(modal() instanceof ContactFragment);
        assertEquals("3/contact", modal().getArguments().getString("viewCode"));
        assertEquals(1, modal().getArguments().getInt("anchor"));
        assertEquals(1, modal().getArguments().getInt("subAnchor"));
        assertTrue(modal().getArguments().getBoolean("pushed"));
    }

    @Test
    public void aPhoneLinkWithNoDialerLeavesTheHowToOpen() throws Exception {
        startHome();
        open("1/type");
        // Row 3 is the fourth type.
        tapRow((ListView) screen().getView().findViewById(R.id.howto_list_view), 3);
        WebView web = (WebView) modal().getView().findViewById(R.id.howto_web_view);
        // With checkActivities(true), starting an activity that nothing resolves throws, as on a
        // device with no dialer.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The phone link is still reported as handled, and the failure must not close the how-to.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0720000001"));
        assertTrue(modal() instanceof TypeDetailFragment);
    }
}
