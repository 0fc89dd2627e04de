/*
 * Shared helpers for the child screen tests. Children are written to childConfig.plist with the
 * app's PlistWriter before a screen reads them, and parsed back with PlistParser after the screens
 * have changed them. The list helpers build rows through each adapter, and alarmMemos reads the
 * memo extras of the alarms scheduled through the system AlarmManager.
 */
package jp.selmetia.app.Selmetia0179.Child;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.app.Selmetia0179.Util.PlistWriter;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The children of childConfig.plist as the app's own screens write them, and the rows of the child lists. */
public abstract class ChildTest extends AppTest {

    /**
     * Builds a child map with the keys the app stores: name, sex as an int and birthday as a Date.
     */
    protected static HashMap<String, Object> child(String name, int sex, Date birthday) {
        HashMap<String, Object> child = new HashMap<String, Object>();
        child.put("name", name);
        child.put("sex", sex);
        child.put("birthday", birthday);
        return child;
    }

    /**
     * month is one-based here and is shifted for Calendar, whose months start at 0. clear() zeroes
     * the seconds and milliseconds, so date(2024, 4, 1) is exactly 2024/04/01 10:00 in the default
     * time zone.
     */
    protected static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 10, 0);
        return calendar.getTime();
    }

    /**
     * Formats in the default time zone, the same one date() builds in, so date(2024, 4, 1) reads
     * back as 2024/04/01.
     */
    protected static String ymd(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd").format(date);
    }

    /** Writes childConfig.plist as an earlier session of the app would have. */
    @SafeVarargs
    protected static void writeChildren(HashMap<String, Object>... children) {
        ArrayList<Object> array = new ArrayList<Object>();
        for (HashMap<String, Object> child : children) array.add(child);
        new PlistWriter().write(RuntimeEnvironment.getApplication(), array, "childConfig.plist");
    }

    @SuppressWarnings("unchecked")
    protected static ArrayList<HashMap<String, Object>> children() throws Exception {
        return (ArrayList<HashMap<String, Object>>) new PlistParser().parse(RuntimeEnvironment.getApplication().openFileInput("childConfig.plist"));
    }

    /** The row at the position as the list's adapter makes it. */
    protected static View row(ListView list, int position) {
        // Passing null as the convert view makes the adapter build a fresh row, so rows scrolled
        // out of sight can be read as well.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of every row of the list. */
    protected static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(row(list, i)));
        return rows;
    }

    /** The memo texts of the scheduled local notifications. */
    protected static List<String> alarmMemos() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<String> memos = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm's PendingIntent is unwrapped to the intent it was made from, and its memo
            // extra is read. An alarm without that extra adds null.
            memos.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("memo"));
        }
        return memos;
    }
}
