/*
 * Opens the city and garbage FAQ screens, checks that questions are listed under category headers
 * with icons, and taps rows to open the answer modal. The answer is also reached from a link in a
 * garbage how-to page. Row positions count from the adapter, where each category header takes a
 * position of its own.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;

public class FAQTest extends AppTest {

    @Test
    public void faqShowsQuestionsByCategoryAndOpensTheAnswer() throws Exception {
        startHome();
        open("3/FAQ");
        View v = screen().getView();
        ListView list = (ListView) v.findViewById(R.id.faq_list_view);
        assertEquals(List.of("くらしのQ&A", "届出", "転入届の期限は？", "印鑑登録はできますか？", "税金", "納付書をなくしました"), texts(v).subList(0, 6));
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon_view)).getDrawable());
        // Position 0 is the 届出 header, which cannot be tapped, so position 4 below is the question
        // under the 税金 header.
        assertEquals(false, list.getAdapter().isEnabled(0));

        tapRow(list, 4);
        View answer = modal().getView();
        assertTrue(modal() instanceof FAQDetailFragment);
        assertEquals("納付書をなくしました", ((TextView) answer.findViewById(R.id.question_label)).getText().toString());
        TextView text = (TextView) answer.findViewById(R.id.answer_text_view);
        // The answer keeps the URL inline in its text, and the same address also comes back as a
        // link span.
        assertEquals("再発行します。 https://example.jp/tax", text.getText().toString());
        assertEquals("https://example.jp/tax", text.getUrls()[0].getURL());
        assertNotNull(((ImageView) answer.findViewById(R.id.question_image_view)).getDrawable());
        assertNotNull(((ImageView) answer.findViewById(R.id.answer_image_view)).getDrawable());

        // Going back leaves the FAQ list in place, so a second row can be tapped without reopening
        // the screen.
        click(answer.findViewById(R.id.back_button));
        tapRow(list, 1);
        assertTrue(texts(modal().getView()).containsAll(List.of("転入届の期限は？", "転入から14日以内です。問い合わせ：072-000-0000")));
    }

    @Test
    public void garbageFAQFromItsMenuRowAndFromTheHowToLink() throws Exception {
        startHome();
        View v = open("1/garbageFAQ").getView();
        ListView list = (ListView) v.findViewById(R.id.faq_list_view);
        assertEquals(List.of("ごみQ&A", "分け方", "びんのふたはどうしますか？", "スプレー缶はどう出しますか？", "出し方", "収集日に出し忘れたときは？"), texts(v).subList(0, 6));
        // The cast to BitmapDrawable checks that the icon is a decoded bitmap, not just any
        // drawable.
        assertNotNull(((BitmapDrawable) ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon_view)).getDrawable()).getBitmap());

        // the how-to of 資源ごみ（びん・缶） links to the first answer
        open("1/type");
        tapRow((ListView) screen().getView().findViewById(R.id.howto_list_view), 1);
        WebView web = (WebView) modal().getView().findViewById(R.id.howto_web_view);
        // The how-to page is loaded as data, and its HTML refers to the answer by that view code.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("1/garbageFAQ-1-1"));
        // The link is tried as a full URL under dataPath, and the client claims it instead of
        // letting the WebView load it; after the pause, the answer modal is on top.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, activity.parameters.get("dataPath") + "1/garbageFAQ-1-1"));
        Host.run(600);
        View answer = modal().getView();
        assertTrue(modal() instanceof FAQDetailFragment);
        assertTrue(texts(answer).containsAll(List.of("びんのふたはどうしますか？", "金属のふたは資源ごみ（びん・缶）、プラスチックのふたはプラスチックに出してください。")));
        assertNotNull(((BitmapDrawable) ((ImageView) answer.findViewById(R.id.answer_image_view)).getDrawable()).getBitmap());
    }
}
