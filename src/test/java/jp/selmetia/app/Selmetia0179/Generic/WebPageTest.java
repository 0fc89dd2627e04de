/*
 * Opens the in-app web view screen and follows how it handles page links, mail and phone links,
 * load errors, the back key and the close button. It then checks that an external view code hands
 * its URL to the browser. A second test runs with activity checks on and expects a mail link that
 * no app can take to leave the page open.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class WebPageTest extends AppTest {

    @Test
    public void webviewCodeBrowsesInTheAppAndExternalCodeOpensTheBrowser() throws Exception {
        startHome();
        activity.changeMainFragment("3/webview");
        Host.run(1000);
        View v = modal().getView();
        WebView web = (WebView) v.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        WebViewClient client = page.getWebViewClient();
        assertEquals("https://example.jp/", page.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.back_button).getVisibility());

        // Returning false leaves the https link to the WebView, and the loading indicator stays up
        // until a title arrives.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.jp/a"));
        assertEquals(View.VISIBLE, activity.loading.getVisibility());
        // The shadow is told the history has a page before the title callback, after which the
        // back button shows and the forward button stays hidden.
        page.setCanGoBack(true);
        page.getWebChromeClient().onReceivedTitle(web, "市のホームページ");
        assertEquals("市のホームページ", ((TextView) v.findViewById(R.id.title_label)).getText().toString());
        assertEquals(View.INVISIBLE, activity.loading.getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.forward_button).getVisibility());
        click(v.findViewById(R.id.back_button));
        assertEquals(1, page.getGoBackInvocations());

        // Returning true claims mailto and tel links, which are sent out as intents instead of
        // being loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.jp"));
        assertEquals("mailto:info@example.jp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0720000000"));
        assertEquals("tel:0720000000", shadowOf(activity).getNextStartedActivity().getDataString());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "https://example.jp/b");
        assertEquals("通信エラーが発生しました", shadowOf(dialog()).getTitle().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button loads the failed URL again.
        assertEquals("https://example.jp/b", page.getLastLoadedUrl());

        // the device's back key goes back in the page history first
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key is used up by the page history, which raises the count from 1 to 2, and the
        // modal stays open.
        assertEquals(2, page.getGoBackInvocations());
        assertTrue(modal() instanceof WebViewFragment);
        Host.run(600);
        click(v.findViewById(R.id.close_button));
        assertNull(modal());

        activity.changeMainFragment("3/external");
        Host.run(600);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.jp/kanko", browser.getDataString());
    }

    @Test
    public void mailLinkOnADeviceWithoutAMailAppLeavesThePageOpen() throws Exception {
        startHome();
        activity.changeMainFragment("3/webview");
        Host.run(1000);
        WebView web = (WebView) modal().getView().findViewById(R.id.web_view);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, as on a device without a mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.jp"));
        // The link is still claimed, and the web page stays on top.
        assertTrue(modal() instanceof WebViewFragment);
    }
}
