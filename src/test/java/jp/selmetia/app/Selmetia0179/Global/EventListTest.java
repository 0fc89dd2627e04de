/*
 * Checks the event list screen three ways: opened from the menu, opened for a day as the home
 * calendar does, and searched when one event lacks a subject. The list field is re-read after each
 * screen opens so it names the shown list before the background helper uses it. Rows of the day
 * the list opens at carry a light grey background, and the list scrolls so that day's first row is
 * on top.
 */
package jp.selmetia.app.Selmetia0179.Global;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A short screen in touch mode, so that the list scrolls as on a device. */
@Config(qualifiers = "h200dp")
public class EventListTest extends AppTest {

    private ListView list;

    /**
     * Builds a fresh row view for the subject through the adapter and reads its ColorDrawable
     * colour; the subject must be in the list, since indexOf gives -1 otherwise.
     */
    private int background(String subject) {
        return ((ColorDrawable) list.getAdapter().getView(subjects(list).indexOf(subject), null, list).getBackground()).getColor();
    }

    @Test
    public void eventsFromTheMenuStartAtTodayAndOpenAnArticle() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        startHome();
        open("event");
        list = (ListView) screen().getView().findViewById(R.id.item_list_view);
        List<String> s = subjects(list);
        // the festival spans today, so it sorts as today (before today's プラスチック by itemID); child events (category 2) and area 2 events are left out
        assertEquals(List.of("春の清掃活動", "市民まつり", "プラスチック", "燃えるごみ"), s.subList(0, 4));
        assertFalse(s.contains("赤ちゃん広場") || s.contains("B地区夏まつり"));
        // Row 1 is 市民まつり, the first row sorted as today, so the one earlier row is scrolled off.
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(Color.rgb(242, 242, 242), background("市民まつり"));
        // Rows of other days stay transparent.
        assertEquals(Color.TRANSPARENT, background("燃えるごみ"));

        EditText search = (EditText) screen().getView().findViewById(R.id.keyword_search_bar);
        // Setting the text alone filters the list; no key press or clock run comes before
        // subjects() is read.
        search.setText("まつり");
        assertEquals(List.of("市民まつり", "春の花まつり"), subjects(list));
        tapRow(list, 0);
        assertTrue(modal() instanceof ArticleFragment);
        assertTrue(texts(modal().getView()).contains("市民まつり"));

        click(modal().getView().findViewById(R.id.back_button));
        open("2/childEvent");
        list = (ListView) screen().getView().findViewById(R.id.item_list_view);
        assertEquals(List.of("子育て相談", "赤ちゃん広場", "離乳食教室", "親子体操教室"), subjects(list));
    }

    @Test
    public void aDayOfTheHomeCalendarOpensTheListAtThatDay() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        startHome();
        // as the home screen's calendar does for a tapped day
        String day = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        Bundle args = new Bundle();
        args.putBoolean("pushed", true);
        args.putString("viewCode", "event");
        args.putSerializable("day", day);
        EventFragment fragment = new EventFragment();
        fragment.setArguments(args);
        // Added as a modal, so the list is read from modal() rather than screen().
        activity.addModal(fragment);
        Host.run(1000);
        list = (ListView) modal().getView().findViewById(R.id.item_list_view);
        // the festival spans the day, so it sorts as that day, after the day's 資源ごみ by itemID
        assertEquals(List.of("春の清掃活動", "プラスチック", "燃えるごみ", "粗大ごみ", "資源ごみ（びん・缶）", "市民まつり"), subjects(list).subList(0, 6));
        // Row 4 is 資源ごみ（びん・缶）, the chosen day's first row: rows 0 to 3 fall before it and are
        // scrolled off.
        assertEquals(4, list.getFirstVisiblePosition());
        assertEquals(Color.rgb(242, 242, 242), background("市民まつり"));
        assertEquals(Color.rgb(242, 242, 242), background("資源ごみ（びん・缶）"));
        assertEquals(Color.TRANSPARENT, background("燃えるごみ"));
    }

    @Test
    public void anEventWithoutSubjectLeavesASearchHarmless() throws Exception {
        Path content = copyContent();
        // Deletes the subject key and value of the 燃えるごみ event in a private copy of the content,
        // then serves that copy before the app starts, so the app downloads the edited file.
        Files.writeString(content.resolve("files/event.plist"), Files.readString(content.resolve("files/event.plist"))
                .replace("<key>subject</key><string>燃えるごみ</string><key>text</key>", "<key>text</key>"));
        Host.serve(content.toFile());
        startHome();
        open("event");
        ((EditText) screen().getView().findViewById(R.id.keyword_search_bar)).setText("まつり");
        // The search must finish without throwing, and the test expects no rows to be left.
        assertEquals(0, ((ListView) screen().getView().findViewById(R.id.item_list_view)).getCount());
    }
}
