package jp.selmetia.app.Selmetia0179.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.selmetia.app.Selmetia0179.R;
import org.junit.Test;

public class ChildNewsTest extends ChildTest {

    @Test
    public void pushedPeriodsOfTheLast100DaysAreNews() throws Exception {
        // born two months before three days ago: Hib's first period (2 months, push "1") fell three days ago,
        // B型肝炎's (push "0") too; the due date (40 weeks) 64 days ago, the 24-week check-up 176 days ago
        Calendar birthday = Calendar.getInstance();
        // Three days ago first, then two months back from there, so the 2-month period falls
        // exactly three days ago.
        birthday.add(Calendar.DATE, -3);
        birthday.add(Calendar.MONTH, -2);
        writeChildren(child("たろう", 1, birthday.getTime()));
        // child care shown, garbage and living (categories 1 and 3) off
        startHome("category", "category1=0&category2=1&category3=0&category4=1&category5=1");

        assertEquals("ヒブ1回目の接種時期です", ((TextView) screen().getView().findViewById(R.id.top_news_label)).getText().toString());

        List<String> news = new ArrayList<String>();
        for (List<String> row : rows((ListView) open("news").getView().findViewById(R.id.item_list_view))) news.addAll(row);
        assertTrue(news.toString(), news.contains("ヒブ1回目の接種時期です"));
        assertTrue(news.toString(), news.contains("出産予定日です"));
        // These are either not pushed, not yet due, or dated more than 100 days ago.
        for (String out : new String[]{"B型肝炎1回目の接種時期です", "ヒブ2回目の接種時期です", "妊娠24週の健診時期です", "出生届の期限が近づいています"}) {
            assertFalse(out, news.contains(out));
        }
    }
}
