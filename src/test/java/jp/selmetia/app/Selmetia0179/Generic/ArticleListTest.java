/*
 * Robolectric test for the article list screen, which groups entries under category headers and
 * opens each kind its own way. A text article opens in a modal. A PDF is saved to the downloads
 * folder and opened with a viewer intent. An in-app page opens in a web view modal, and an outside
 * link goes to the browser.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class ArticleListTest extends AppTest {

    @Test
    public void articleListShowsCategoriesAndOpensEachTypeOfArticle() throws Exception {
        // Saving the PDF into public storage needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        startHome();
        open("3/articleList");
        View v = screen().getView();
        ListView list = (ListView) v.findViewById(R.id.article_list_view);
        // After the screen title come the rows in order: a header, two entries, a header, two
        // links. So list positions 0 and 3 are headers, and 1, 2, 4 and 5 are entries.
        assertEquals(List.of("手続き・届出", "届出", "転入・転出の手続き", "届出の様式（PDF）", "リンク", "電子申請", "県のホームページ"), texts(v).subList(0, 7));
        View first = list.getAdapter().getView(1, null, list);
        // Only the first entry shows an attached view; its labels view is laid out with weight
        // 204.
        assertEquals(View.VISIBLE, first.findViewById(R.id.attached_view).getVisibility());
        assertEquals(204f, ((LinearLayout.LayoutParams) first.findViewById(R.id.labels_view).getLayoutParams()).weight, 0);
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.attached_view).getVisibility());

        tapRow(list, 1);
        assertTrue(modal() instanceof ArticleFragment);
        assertTrue(texts(modal().getView()).contains("市民課の窓口で手続きしてください。"));
        // Back closes the article so the list is on top again for the next tap.
        click(modal().getView().findViewById(R.id.back_button));

        tapRow(list, 2);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        // The PDF must already be saved under the downloads folder when the viewer intent is sent.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Gomisuke0179/pdf/form.pdf").exists());

        tapRow(list, 4);
        assertTrue(modal() instanceof WebViewFragment);
        assertEquals("https://example.jp/shinsei", shadowOf((WebView) modal().getView().findViewById(R.id.web_view)).getLastLoadedUrl());
        // Closing the web view returns to the list for the last tap.
        click(modal().getView().findViewById(R.id.close_button));

        tapRow(list, 5);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.jp/ken", external.getDataString());
    }
}
