/*
 * Robolectric tests for the dictionary screen, which lists items under kana section headers,
 * filters them by a search keyword and opens an item's detail. rows() flattens the adapter's row
 * maps into strings, with headers in brackets, so whole lists compare in one assertion. search()
 * types a keyword and waits until the rows match. The second test serves a generated dictionary to
 * check section indexing for a long result whose first rows come before any header.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;

public class DictionaryTest extends AppTest {

    /**
     * The full unfiltered list of the served content: each bracketed header is followed by its
     * items.
     */
    private static final List<String> ALL = Arrays.asList("[あ]", "空き缶", "アルミホイル", "[か]", "傘", "ガラスびん", "[さ]", "皿", "CD",
            "[た]", "段ボール", "[は]", "歯ブラシ", "ペットボトル");

    private ListView list() {
        return (ListView) screen().getView().findViewById(R.id.dictionary_list_view);
    }

    /** The rows of the list: headers as they show, items by name. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        // While no adapter is set the loop does not run and rows() returns an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(i);
            // A row with an isIndex key is a header, shown by its index value; any other row is
            // shown by its name.
            rows.add(row.get("isIndex") != null ? "[" + row.get("index") + "]" : row.get("name"));
        }
        return rows;
    }

    private void search(String keyword, List<String> expected) throws Exception {
        ((EditText) screen().getView().findViewById(R.id.keyword_search_bar)).setText(keyword);
        // An empty expectation would also match while no adapter is set, so time is let pass
        // first: twenty rounds of a 10 ms sleep and 100 ms of host time.
        if (expected.isEmpty()) for (int i = 0; i < 20; i++) { Thread.sleep(10); Host.run(100); }
        Host.runUntil(() -> rows().equals(expected));
    }

    @Test
    public void dictionaryListsItemsUnderKanaHeadersAndFilters() throws Exception {
        startHome();
        open("1/dictionary");
        assertTrue(screen() instanceof DictionaryFragment);
        assertEquals("ごみ分別辞典", ((TextView) screen().getView().findViewById(R.id.title_label)).getText().toString());
        assertEquals(ALL, rows());
        SectionIndexer indexer = (SectionIndexer) list().getAdapter();
        // The sections are the five header letters, in list order.
        assertArrayEquals(new Object[]{"あ", "か", "さ", "た", "は"}, indexer.getSections());
        // Section 1, か, starts at position 3, its header row.
        assertEquals(3, indexer.getPositionForSection(1));
        // each row belongs to its own header's section
        assertEquals(1, indexer.getSectionForPosition(3));
        // Position 5, ガラスびん, lies in か's section 1, and the last row, 13, lies in は's section 4.
        assertEquals(1, indexer.getSectionForPosition(5));
        assertEquals(4, indexer.getSectionForPosition(13));

        // upper case, hiragana to katakana, half-width to full-width letters; name_reduced or index
        search("cd", Arrays.asList("CD"));
        // A hiragana keyword finds the item, and the item's header comes back with it.
        search("さら", Arrays.asList("[さ]", "皿"));
        search("ガラス", Arrays.asList("[か]", "ガラスびん"));
        // No match leaves no rows, not even headers.
        search("zz", Arrays.asList());
        assertEquals(Arrays.asList(), rows());
        // An empty keyword restores the full list.
        search("", ALL);

        // a row opens its detail: name, linked comment, its type with icon; the type opens its how-to
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        // 600 ms of host time lets the detail modal appear before it is inspected.
        Host.run(600);
        assertTrue(modal() instanceof DictionaryDetailFragment);
        View detail = modal().getView();
        // The detail shows the screen title, the item name, its type name, and the comment with
        // its address kept inline.
        assertTrue(texts(detail).containsAll(Arrays.asList("ごみ分別辞典", "空き缶", "資源ごみ（びん・缶）", "中をすすいで出してください。https://www.city.example.jp/gomi/")));
        // The address inside the comment becomes a link span.
        assertEquals("https://www.city.example.jp/gomi/", ((TextView) detail.findViewById(R.id.comment_text_view)).getUrls()[0].getURL());
        // The icon shown is the 44 px image served for this item's type.
        assertEquals(44, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.icon_view)).getDrawable()).getBitmap().getWidth());
        click(detail.findViewById(R.id.to_type_detail_control));
        assertTrue(modal() instanceof TypeDetailFragment);
        // The how-to opens for type id 2, under the type screen's code.
        assertEquals("2", ((HashMap<String, String>) modal().getArguments().getSerializable("typeItem")).get("typeID"));
        assertEquals("1/type", modal().getArguments().getString("viewCode"));
    }

    @Test
    public void aLongSearchResultBeforeItsFirstHeaderScrollsFast() throws Exception {
        // アルミ under あ, 42 words that begin with イ, which has no header of its own, then カイロ and サイフ under か and さ, and 6 without イ
        List<String> words = new ArrayList<String>(Arrays.asList("アルミ"));
        // These are the 42 words イ0 to イ41.
        for (int i = 0; i < 42; i++) words.add("イ" + i);
        words.addAll(Arrays.asList("カイロ", "サイフ", "タオル", "ハサミ", "ホウキ", "マクラ", "ヤカン", "ロウソク"));
        // Each dict sets index, name and name_reduced to the word itself and gives every word type
        // 1.
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
        for (String word : words) {
            plist.append("<dict><key>index</key><string>" + word + "</string><key>name</key><string>" + word
                    + "</string><key>name_reduced</key><string>" + word + "</string><key>typeID</key><string>1</string></dict>");
        }
        // copyContent gives a writable copy of the test content; its dictionary is overwritten and
        // the copy is served instead.
        Path content = copyContent();
        Files.writeString(content.resolve("files/1/dictionary.plist"), plist + "</array></plist>");
        Host.serve(content.toFile());
        startHome();
        open("1/dictionary");

        // Expected: the 42 イ words with no header, then the か and さ headers with one match each;
        // アルミ and the six words without イ drop out.
        List<String> found = new ArrayList<String>(words.subList(1, 43));
        found.addAll(Arrays.asList("[か]", "カイロ", "[さ]", "サイフ"));
        search("イ", found);
        // Row 20 lies inside the headerless stretch.
        list().setSelection(20);
        Host.run(600);
        SectionIndexer indexer = (SectionIndexer) list().getAdapter();
        // Rows before the first header are counted in section 0.
        assertEquals(0, indexer.getSectionForPosition(0));
        // That section starts at position 42, the [か] header, right after the 42 headerless rows.
        assertEquals(42, indexer.getPositionForSection(indexer.getSectionForPosition(20)));
        // Position 45, サイフ, belongs to section 1, whose header [さ] is at 44.
        assertEquals(1, indexer.getSectionForPosition(45));
    }
}
