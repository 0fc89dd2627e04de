/*
 * Walks through the maternity screen for a child stored with sex 0, whose birthday serves as the
 * due date. It covers the lead text and its detail, the dated list of check-up and
 * birth-registration periods, one entry's detail, and a reminder that is added and then removed.
 * The reminder is checked both in childConfig.plist and in the AlarmManager.
 */
package jp.selmetia.app.Selmetia0179.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.R;
import org.junit.Test;

public class MaternityTest extends ChildTest {

    @Test
    public void periodsFromTheDueDateWithReminders() throws Exception {
        // The due date 2026/01/20 fixes every date shown in the list below.
        writeChildren(child("あかちゃん", 0, date(2026, 1, 20)));
        startHome();
        View screen = open("2/maternity").getView();
        assertEquals("妊娠がわかったら母子健康手帳を受け取りましょう。", text(screen, R.id.lead_label));

        // the lead's detail
        click(screen.findViewById(R.id.to_detail_control));
        View detail = modal().getView();
        assertEquals("妊娠がわかったら母子健康手帳を受け取りましょう。", text(detail, R.id.subject_label));
        assertTrue(text(detail, R.id.text_view).startsWith("市役所の子育て支援課で妊娠届を出すと"));
        click(detail.findViewById(R.id.back_button));

        // the periods dated from the due date: 24 and 40 weeks, 42 weeks
        tapRow((ListView) screen.findViewById(R.id.child_list_view), 0);
        ListView list = modal().getView().findViewById(R.id.maternity_list_view);
        // 24 weeks is 16 weeks (112 days) before the 40-week due date, which gives 2025/09/30. The
        // birth-registration date 2026/02/03 is 14 days after the due date. Header rows hold a
        // single text.
        assertEquals(Arrays.asList(
                Arrays.asList("妊婦健康診査"), Arrays.asList("妊娠24週の健診時期です", "2025/09/30"), Arrays.asList("出産予定日です", "2026/01/20"),
                Arrays.asList("出生届"), Arrays.asList("出生届の期限が近づいています", "2026/02/03")), rows(list));

        // an entry's detail
        tapRow(list, 3);
        // Row 3, tapped above, is the 出生届 header row, and its detail opens here.
        detail = modal().getView();
        assertEquals("出生届", text(detail, R.id.vaccine_label));
        assertEquals("生まれた日から14日以内に市役所へ届け出てください。", text(detail, R.id.text_view));
        click(detail.findViewById(R.id.back_button));

        // an own reminder, scheduled, then removed
        View view = modal().getView();
        list = view.findViewById(R.id.maternity_list_view);
        click(view.findViewById(R.id.add_alert_button));
        ((EditText) view.findViewById(R.id.memoTextField)).setText("母親学級に参加する");
        click(view.findViewById(R.id.saveButton));
        // Own reminders are stored in the child's m0 list.
        assertEquals("母親学級に参加する", ((List<HashMap<String, Object>>) children().get(0).get("m0")).get(0).get("memo"));
        // Once a reminder exists, a 通知メモ header and the reminder rows sit above the periods.
        assertEquals(Arrays.asList("通知メモ"), rows(list).get(0));
        assertEquals("母親学級に参加する", rows(list).get(1).get(0));
        assertEquals(Arrays.asList("母親学級に参加する"), alarmMemos());
        click(row(list, 1).findViewById(R.id.remove_button));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(((List<?>) children().get(0).get("m0")).isEmpty());
        assertTrue(alarmMemos().isEmpty());
        // With the reminder gone, its header goes too, leaving the five period rows.
        assertEquals(5, list.getAdapter().getCount());
    }
}
