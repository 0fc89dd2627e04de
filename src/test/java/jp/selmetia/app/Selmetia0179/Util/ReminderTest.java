/*
 * Tests the reminder path. MainActivity.setLocalNotifications schedules alarms whose
 * PendingIntents carry an int extra "id". AlarmReceiver.onReceive turns that id and the current
 * settings into a notification posted under the same id. alarmIds() reads the ids back from the
 * shadow AlarmManager, and notified() reads a notification's text from the shadow
 * NotificationManager. The last test edits a copy of the served content, then serves it before
 * starting the home screen, so the receiver sees the extra type and events.
 */
package jp.selmetia.app.Selmetia0179.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTest {

    private AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * A TreeSet makes the comparison ignore order and duplicate alarms. An intent without an id
     * counts as 0.
     */
    private TreeSet<Integer> alarmIds() {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
        }
        return ids;
    }

    private String notified(int id) {
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Gives null when nothing was posted under that id.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void alarmsPostTheDaysCollectionsAndScheduleAgain() throws Exception {
        // Alarm 1 is set for 19:00 and alarm 2 for 06:30. The texts checked below show that id 1
        // announces tomorrow's collection and id 2 today's.
        startHome("alarmSwitch1", "1", "alarmTime1", "19:00", "alarmSwitch2", "1", "alarmTime2", "06:30");
        activity.setLocalNotifications();
        assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2)), alarmIds());

        // the one-shot alarms go off
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // The list is taken first, then every alarm is cancelled before any fires. Any alarm
        // scheduled afterwards must therefore have been scheduled again by the receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) alarmManager().cancel(alarm.operation);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) alarm.operation.send();
        Host.run(100);

        assertEquals("明日は燃えるごみの収集日です", notified(1));
        assertEquals("今日はプラスチックの収集日です", notified(2));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Each fired alarm has put itself back on the schedule under the same id.
        assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2)), alarmIds());
    }

    @Test
    public void chosenTypesAndAreaDecideTheTextAndMemosShowAsTheyAre() throws Exception {
        // With areaID 2 and alarmSelect 2, id 1 names a different collection than in the first
        // test, and id 2 posts nothing.
        startHome("areaID", "2", "alarmSelect", "2");
        AlarmReceiver receiver = new AlarmReceiver();
        // onReceive is called directly, with no AlarmManager involved.
        receiver.onReceive(activity, new Intent(activity, AlarmReceiver.class).putExtra("id", 1));
        receiver.onReceive(activity, new Intent(activity, AlarmReceiver.class).putExtra("id", 2));
        // When the intent carries a memo, the notification text is that memo unchanged.
        receiver.onReceive(activity, new Intent(activity, AlarmReceiver.class).putExtra("id", 3).putExtra("memo", "健診の予約"));
        assertEquals("明日は資源ごみ（びん・缶）の収集日です", notified(1));
        assertNull(notified(2));
        assertEquals("健診の予約", notified(3));
    }

    @Test
    public void aTypeIsNamedOnceEvenWhenItsNameStandsInAnothers() throws Exception {
        // today in area 1: 容器包装プラスチック (4), then プラスチック (3) twice
        Path content = copyContent();
        // The edit appends type 4 to area 1's type list. It also puts two events dated today
        // ({{date+0}}) at the front of the event list, one of type 4 and one of type 3.
        Path types = content.resolve("files/1/type.plist"), events = content.resolve("files/event.plist");
        Files.writeString(types, Files.readString(types).replace("</array>", "<dict><key>typeID</key><string>4</string><key>name</key><string>容器包装プラスチック</string><key>legend</key><string>1</string></dict></array>"));
        Files.writeString(events, Files.readString(events).replace("<array>", "<array>"
                + "<dict><key>itemID</key><string>904</string><key>date</key><string>{{date+0}}</string><key>category</key><string>1</string><key>typeID</key><string>4</string><key>areaID</key><string>1</string></dict>"
                + "<dict><key>itemID</key><string>905</string><key>date</key><string>{{date+0}}</string><key>category</key><string>1</string><key>typeID</key><string>3</string><key>areaID</key><string>1</string></dict>"));
        // The edited copy is served before startHome, so the home screen and the receiver read it.
        Host.serve(content.toFile());
        startHome();
        new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class).putExtra("id", 2));
        // The name of type 4 contains the name of type 3, yet each type is named once, in event
        // order, joined by 、.
        assertEquals("今日は容器包装プラスチック、プラスチックの収集日です", notified(2));
    }
}
