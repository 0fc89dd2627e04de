/*
 * Checks the vaccine screen for a boy born on the 15th of last month. It covers the vaccine list
 * with periods dated from the birthday, a vaccine's detail, the HTML schedule, a period reminder
 * stored in the child's alert map, and an own reminder stored in v0. Each reminder's alarm is read
 * through alarmMemos, and both kinds are removed again at the end.
 */
package jp.selmetia.app.Selmetia0179.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.R;
import org.junit.Test;

public class VaccineTest extends ChildTest {

    /**
     * Adds months to a copy of the birthday, then steps back daysBefore days. For a birthday of
     * 2024/05/15, inMonths(birthday, 3, 7) gives 2024/08/08. Working on the clone leaves the
     * caller's calendar unchanged.
     */
    private static String inMonths(Calendar birthday, int months, int daysBefore) {
        Calendar calendar = (Calendar) birthday.clone();
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DATE, -daysBefore);
        return ymd(calendar.getTime());
    }

    @Test
    public void vaccinesOfABoyWithReminders() throws Exception {
        // a boy born on the 15th of last month
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.MONTH, -1);
        // With day 15, adding any number of months never has to clamp to the end of a shorter
        // month.
        birthday.set(Calendar.DAY_OF_MONTH, 15);
        writeChildren(child("たろう", 1, birthday.getTime()));
        startHome();
        View screen = open("2/vaccine").getView();
        assertEquals("お子さまを選ぶと、予防接種の推奨時期を確認できます。", ((TextView) screen.findViewById(R.id.lead_text_view)).getText().toString());
        tapRow((ListView) screen.findViewById(R.id.child_list_view), 0);

        // the vaccines for boys and for all, each period with its date
        ListView list = modal().getView().findViewById(R.id.vaccine_list_view);
        String first = inMonths(birthday, 2, 0);
        // A boy also gets the HPV entry. Each dated period row shows its date and 通知, while the
        // B型肝炎 追加接種 row has no date. Header rows hold one text.
        assertEquals(Arrays.asList(
                Arrays.asList("ヒブ"), Arrays.asList("1回目", first, "通知"), Arrays.asList("2回目", inMonths(birthday, 3, 7), "通知"),
                Arrays.asList("B型肝炎"), Arrays.asList("1回目", first, "通知"), Arrays.asList("追加接種"),
                Arrays.asList("HPV（男の子・任意接種）"), Arrays.asList("小学6年生", inMonths(birthday, 144, 0), "通知")), rows(list));

        // the detail of a vaccine
        tapRow(list, 0);
        View detail = modal().getView();
        assertEquals("ヒブ", ((TextView) detail.findViewById(R.id.vaccine_label)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.text_view)).getText().toString().startsWith("ヒブ（インフルエンザ菌b型）"));
        click(detail.findViewById(R.id.back_button));

        // the schedule, formatted with the birthday and M
        click(modal().getView().findViewById(R.id.schedule_button));
        View schedule = modal().getView();
        String html = shadowOf((WebView) schedule.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(new SimpleDateFormat("yyyy年M月d日").format(birthday.getTime()) + "生まれ（M）"));
        click(schedule.findViewById(R.id.back_button));

        // a period reminder: stored as the period's date and scheduled
        list = modal().getView().findViewById(R.id.vaccine_list_view);
        // Row 1 is ヒブ 1回目; ticking its alert check stores the period's date and schedules an
        // alarm.
        click(row(list, 1).findViewById(R.id.alert_check));
        HashMap<String, Object> alert = (HashMap<String, Object>) children().get(0).get("alert");
        // The period reminder sits in the inner map under key 1 of the alert map, dated with the
        // two-month date computed above.
        assertEquals(first, ymd((Date) ((HashMap<String, Object>) alert.get("1")).get("1")));
        assertEquals(Arrays.asList("たろうさんの「ヒブ 1回目」が近づいています"), alarmMemos());

        // an own reminder in the next hour
        View view = modal().getView();
        click(view.findViewById(R.id.add_alert_button));
        assertEquals(View.VISIBLE, view.findViewById(R.id.date_picker_view).getVisibility());
        assertFalse(view.findViewById(R.id.saveButton).isEnabled());
        ((EditText) view.findViewById(R.id.memoTextField)).setText("予防接種の予約をする");
        // The expected row text joins the editor's default date and time with a space.
        String when = ((TextView) view.findViewById(R.id.dateButton)).getText() + " " + ((TextView) view.findViewById(R.id.timeButton)).getText();
        click(view.findViewById(R.id.saveButton));
        List<HashMap<String, Object>> v0 = (List<HashMap<String, Object>>) children().get(0).get("v0");
        assertEquals("予防接種の予約をする", v0.get(0).get("memo"));
        // Adding an own reminder inserts a 通知メモ header and the reminder above the vaccines. ヒブ 1回目
        // therefore moves from row 1 to row 3 and keeps its tick.
        assertEquals(Arrays.asList("通知メモ"), rows(list).get(0));
        assertEquals(Arrays.asList("予防接種の予約をする", when, "削除"), rows(list).get(1));
        assertTrue(alarmMemos().contains("予防接種の予約をする"));
        assertTrue(((android.widget.CheckBox) row(list, 3).findViewById(R.id.alert_check)).isChecked());

        // both removed again
        click(row(list, 1).findViewById(R.id.remove_button));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // After the own reminder is removed, its header goes too and row 1 is ヒブ 1回目 again, so
        // this click clears the period reminder.
        click(row(list, 1).findViewById(R.id.alert_check));
        assertTrue(((List<?>) children().get(0).get("v0")).isEmpty());
        // The period reminder's key is gone, while the inner map that held it remains.
        assertNull(((HashMap<String, Object>) ((HashMap<String, Object>) children().get(0).get("alert")).get("1")).get("1"));
        assertTrue(alarmMemos().isEmpty());
    }
}
