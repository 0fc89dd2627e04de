/*
 * Checks the generic item lists: news order, row layout, read marks, kana search and opening an
 * article, then the mail, information and FAQ lists reached from the menu, and a list whose data
 * file is not served. list() and row() look up the shown screen's ListView on each call, so they
 * stay valid after open() replaces the screen.
 */
package jp.selmetia.app.Selmetia0179.Global;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0179.R;

import org.junit.Test;

public class ItemListTest extends AppTest {

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.item_list_view);
    }

    private View row(String subject) {
        // Asks the adapter for a new row view rather than a child of the ListView, so rows
        // scrolled off screen can be checked too; the subject must be present.
        return list().getAdapter().getView(subjects(list()).indexOf(subject), null, list());
    }

    @Test
    public void newsListShowsItemsNewestFirstMarksThemReadSearchesAndOpensAnArticle() throws Exception {
        startHome();
        open("news");
        List<String> s = subjects(list());
        // date descending; on one date the menu order of category (1/ before 3/), then itemID descending; area 2 only: hidden
        assertTrue(s.indexOf("プラスチックごみの出し方が変わります") < s.indexOf("資源ごみ回収日のお知らせ"));
        assertTrue(s.indexOf("資源ごみ回収日のお知らせ") < s.indexOf("粗大ごみ受付時間の変更"));
        assertTrue(s.indexOf("粗大ごみ受付時間の変更") < s.indexOf("リサイクル講座のお知らせ"));
        assertTrue(s.indexOf("リサイクル講座のお知らせ") < s.indexOf("アプリをリニューアルしました"));
        assertFalse(s.contains("B地区の道路工事"));

        View thumbnailed = row("リサイクル講座のお知らせ");
        // A row with a thumbnail shows the attached view and gives its labels a weight of 149,
        // against 217 for a row without one.
        assertEquals(View.VISIBLE, thumbnailed.findViewById(R.id.attached_view).getVisibility());
        assertEquals(149f, ((LinearLayout.LayoutParams) thumbnailed.findViewById(R.id.labels_view).getLayoutParams()).weight, 0);
        assertNotNull(((ImageView) thumbnailed.findViewById(R.id.icon_image_view)).getDrawable());
        View plain = row("粗大ごみ受付時間の変更");
        assertEquals(View.GONE, plain.findViewById(R.id.attached_view).getVisibility());
        assertEquals(217f, ((LinearLayout.LayoutParams) plain.findViewById(R.id.labels_view).getLayoutParams()).weight, 0);

        // Opening the list records news rows as read in read.plist in the files directory: items
        // 11 and 13 are there, 14 is not.
        String read = new String(Files.readAllBytes(new File(activity.getFilesDir(), "read.plist").toPath()), "UTF-8");
        assertTrue(read.contains("<string>news:11</string>") && read.contains("<string>news:13</string>"));
        assertFalse(read.contains("news:14"));

        ((EditText) screen().getView().findViewById(R.id.keyword_search_bar)).setText("りさいくる");
        assertEquals(List.of("リサイクル講座のお知らせ"), subjects(list()));
        tapRow(list(), 0);
        assertTrue(modal() instanceof ArticleFragment);
        assertTrue(texts(modal().getView()).contains("申込はお電話で。"));
    }

    @Test
    public void mailInformationAndFAQListsFromTheMenu() throws Exception {
        // Starts as a user of area 2; the mail list below is what that user sees, in this order.
        startHome("areaID", "2");
        open("mail");
        assertEquals(List.of("大雨警報が発表されました", "不審者情報"), subjects(list()));
        tapRow(list(), 1);
        assertTrue(texts(modal().getView()).contains("不審者情報"));
        click(modal().getView().findViewById(R.id.back_button));

        open("information");
        // An empty list shows no_data_view instead of rows.
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.no_data_view).getVisibility());

        open("globalFAQ");
        assertEquals(List.of("粗大ごみの出し方は？", "住民票はどこで取れますか？"), subjects(list()));
        tapRow(list(), 1);
        assertTrue(modal() instanceof FAQDetailFragment);
        assertTrue(texts(modal().getView()).contains("市役所1階の市民課です。 https://example.jp/juminhyo"));
    }

    @Test
    public void aListWithoutItsFileTakesASearch() throws Exception {
        // The list's file is left out of what is served, so the screen opens with no data and the
        // search still has to run.
        serveWithout("data:information");
        startHome();
        open("information");
        ((EditText) screen().getView().findViewById(R.id.keyword_search_bar)).setText("ごみ");
        assertEquals(0, list().getCount());
    }
}
