/*
 * Robolectric tests for the alert-time and alert-type configuration screens. Each test starts the
 * home screen with given settings and opens a screen by its code. It then drives that screen's
 * widgets, presses the menu button, and checks the stored preferences and the alarms held by the
 * AlarmManager shadow. alarms() turns the scheduled alarms into an id-to-time map so a whole
 * schedule can be compared at once. checked() reads a list's check state as marked labels. Alarms
 * are expected only after the menu button saves, never while the screen is merely changed.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmConfigTest extends AppTest {

    /** Scheduled alarms by id, as "HH:mm" of their time. */
    private Map<Integer, String> alarms() {
        // A TreeMap keeps ids sorted, so comparing it with an expected TreeMap ignores scheduling
        // order; a second alarm with the same id would replace the first.
        Map<Integer, String> alarms = new TreeMap<Integer, String>();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.getTriggerAtMs());
            // Each alarm must fire after now and at most one day ahead, that is at the next
            // occurrence of its clock time; at 20:00, for example, a 19:30 alarm must fall on
            // tomorrow's 19:30.
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            // The id comes from the intent's "id" extra, or 0 if it is absent. The time is
            // formatted in the default time zone as zero-padded hours and minutes, so 7:05 becomes
            // "07:05".
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0),
                    String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
        }
        return alarms;
    }

    @Test
    public void alarmTimesArePresetThenSavedAndScheduled() throws Exception {
        // Alarm 1 starts switched on at 19:30, and alarm 2 starts switched off at 07:05.
        startHome("alarmSwitch1", "1", "alarmTime1", "19:30", "alarmSwitch2", "0", "alarmTime2", "07:05");
        open("1/alertTime");
        assertTrue(screen() instanceof ConfigAlertTimeFragment);
        View view = screen().getView();
        assertEquals("通知時刻", ((TextView) view.findViewById(R.id.title_label)).getText().toString());
        ToggleButton switch1 = (ToggleButton) view.findViewById(R.id.switch1), switch2 = (ToggleButton) view.findViewById(R.id.switch2);
        TimePicker picker1 = (TimePicker) view.findViewById(R.id.date_picker1), picker2 = (TimePicker) view.findViewById(R.id.date_picker2);
        assertTrue(switch1.isChecked());
        assertFalse(switch2.isChecked());
        assertTrue(picker1.is24HourView());
        // The stored "07:05" must show as hour 7 and minute 5, not as text.
        assertEquals(Arrays.asList(19, 30, 7, 5), Arrays.asList(picker1.getHour(), picker1.getMinute(), picker2.getHour(), picker2.getMinute()));
        // Opening the screen alone schedules nothing.
        assertTrue(alarms().isEmpty());

        switch2.setChecked(true);
        picker2.setHour(6);
        picker2.setMinute(45);
        // The menu button saves: switch 2 is now on with 06:45, alarm 1 keeps its untouched time,
        // and both switched-on alarms are scheduled.
        click(view.findViewById(R.id.menu_button));
        assertEquals("1", prefs().getString("alarmSwitch2", ""));
        assertEquals("06:45", prefs().getString("alarmTime2", ""));
        assertEquals("19:30", prefs().getString("alarmTime1", ""));
        Map<Integer, String> expected = new TreeMap<Integer, String>();
        expected.put(1, "19:30");
        expected.put(2, "06:45");
        assertEquals(expected, alarms());
    }

    private List<String> checked(ListView list) {
        List<String> checked = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position gets a fresh row view with no convertView, so the check state comes
            // from the adapter's data and not from a reused view.
            CheckedTextView label = (CheckedTextView) list.getAdapter().getView(i, null, list).findViewById(R.id.type_label);
            // Prefixing ☑ or ☐ lets one list comparison check both the names and their state.
            checked.add((label.isChecked() ? "☑" : "☐") + label.getText());
        }
        return checked;
    }

    @Test
    public void alarmTypesAreTheLegendTypesAllChosenUntilSaved() throws Exception {
        startHome("alarmSwitch1", "1", "alarmTime1", "19:30");
        open("1/typeAlert");
        assertTrue(screen() instanceof ConfigTypeAlertFragment);
        assertEquals("通知するごみ", ((TextView) screen().getView().findViewById(R.id.title_label)).getText().toString());
        ListView list = (ListView) screen().getView().findViewById(R.id.alert_select_list_view);
        // With nothing stored in alarmSelect, all three listed types start checked.
        assertEquals(Arrays.asList("☑燃えるごみ", "☑資源ごみ（びん・缶）", "☑プラスチック"), checked(list));

        // Clicking position 1 unchecks the second type on screen only.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Arrays.asList("☑燃えるごみ", "☐資源ごみ（びん・缶）", "☑プラスチック"), checked(list));
        // Toggling neither saves nor schedules.
        assertTrue(alarms().isEmpty());
        click(screen().getView().findViewById(R.id.menu_button));
        // Saving stores the still-checked types as comma-separated ids: rows 0 and 2 give "1,3".
        assertEquals("1,3", prefs().getString("alarmSelect", ""));
        assertEquals("19:30", alarms().get(1));

        // Leaving for another screen and reopening rebuilds the list from the stored selection, so
        // the unchecked type stays off.
        open("1/type");
        open("1/typeAlert");
        list = (ListView) screen().getView().findViewById(R.id.alert_select_list_view);
        assertEquals(Arrays.asList("☑燃えるごみ", "☐資源ごみ（びん・缶）", "☑プラスチック"), checked(list));
    }

    @Test
    public void withoutTheTypeFileTheMenuButtonKeepsTheChosenTypes() throws Exception {
        // With the type data not served, the list has nothing to show, yet saving must leave the
        // stored selection as it was.
        serveWithout("data:1/type");
        startHome("alarmSelect", "1,3");
        open("1/typeAlert");
        assertTrue(screen() instanceof ConfigTypeAlertFragment);
        click(screen().getView().findViewById(R.id.menu_button));
        assertEquals("1,3", prefs().getString("alarmSelect", ""));
    }
}
