/*
 * Drives activity.pushMainFragment once per deep link and checks the modal screen each link opens.
 * The link helper pushes a view code with its two anchors and runs the host clock for a second. It
 * then asserts the modal's fragment class, that its collected texts hold an expected phrase, that
 * its back button is visible and, when a list id is given, which row the list starts at. Last it
 * taps back and runs 600 ms, so each call leaves no modal open for the next one, and the single
 * test relies on that order of calls. The external link is checked by the activity it starts
 * instead of a modal.
 */
package jp.selmetia.app.Selmetia0179.Global;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0179.Generic.ContactFragment;
import jp.selmetia.app.Selmetia0179.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0179.Generic.FAQFragment;
import jp.selmetia.app.Selmetia0179.Generic.PresentFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Links <code>-<n>-<n> of the how-to pages; a short screen in touch mode, so that anchored lists scroll as on a device. */
@Config(qualifiers = "h200dp")
public class DeepLinkTest extends AppTest {

    /** Follows the link, checks the modal it opens shows the text (and the list starts at the row), then closes it. */
    private void link(String code, int anchor1, int anchor2, Class<? extends Fragment> type, String text, int list, int firstRow) {
        activity.pushMainFragment(code, anchor1, anchor2);
        Host.run(1000);
        View v = modal().getView();
        assertTrue(code, type.isInstance(modal()));
        // The message carries all collected texts, so a failure shows what the screen held
        // instead.
        assertTrue(code + texts(v), texts(v).contains(text));
        assertEquals(View.VISIBLE, v.findViewById(R.id.back_button).getVisibility());
        // A list id of 0 skips the scroll check; for example "3/FAQ" with anchor 2 must leave
        // faq_list_view with row 3 at its top.
        if (list != 0) assertEquals(code, firstRow, ((ListView) v.findViewById(list)).getFirstVisiblePosition());
        click(v.findViewById(R.id.back_button));
        // Waiting out the close keeps the next link from opening over this modal.
        Host.run(600);
    }

    @Test
    public void eachLinkOpensItsScreenAtItsAnchor() throws Exception {
        // Set before startHome so every screen is built in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        startHome();
        link("news", 0, 0, ItemFragment.class, "お知らせ", 0, 0);
        link("news", 12, 0, ArticleFragment.class, "粗大ごみ受付時間の変更", 0, 0);
        link("mail", 21, 0, ArticleFragment.class, "河川に近づかないでください。", 0, 0);
        link("event", 0, 0, EventFragment.class, "イベント", 0, 0);
        link("event", 103, 0, ArticleFragment.class, "市民まつり", 0, 0);
        link("globalFAQ", 0, 0, ItemFragment.class, "住民票はどこで取れますか？", 0, 0);
        link("globalFAQ", 41, 0, FAQDetailFragment.class, "住民票はどこで取れますか？", 0, 0);
        link("3/article", 0, 0, ArticleFragment.class, "海と山に囲まれたまちです。 https://example.jp/about", 0, 0);
        link("3/FAQ", 2, 0, FAQFragment.class, "税金", R.id.faq_list_view, 3);
        link("3/FAQ", 1, 2, FAQDetailFragment.class, "市民課でできます。", 0, 0);
        link("3/contact", 2, 0, ContactFragment.class, "病院", R.id.contact_list_view, 3);
        link("3/contact", 1, 2, ContactFragment.class, "税務課", R.id.contact_list_view, 2);
        link("3/trader", 0, 0, ContactFragment.class, "みどり環境", 0, 0);
        link("3/articleList", 2, 0, ArticleListFragment.class, "リンク", R.id.article_list_view, 3);
        link("3/articleList", 1, 1, ArticleFragment.class, "市民課の窓口で手続きしてください。", 0, 0);
        link("3/present", 0, 0, PresentFragment.class, "ごみ袋プレゼント", 0, 0);

        // An external link opens no modal: the test reads the URI of the activity it started, with
        // no clock run in between.
        activity.pushMainFragment("3/external", 0, 0);
        assertEquals("https://example.jp/kanko", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
