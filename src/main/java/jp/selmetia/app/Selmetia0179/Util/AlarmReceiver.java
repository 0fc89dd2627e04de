/*
 * Turns each scheduled alarm broadcast into a notification. Ids 3 and above post the memo text
 * carried in the intent. Ids 1 and 2 build a garbage collection message for tomorrow or today from
 * the downloaded plist files and the user's chosen types. The id serves as both the pending intent
 * request code and the notification id, so a later alarm with the same id replaces the earlier
 * notification. LocalNotificationManager is constructed again after every broadcast, even when
 * nothing is posted.
 */
package jp.selmetia.app.Selmetia0179.Util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;

/**
 * ローカル通知の受信
 * id 1: 翌日のごみ収集、id 2: 当日のごみ収集、id 3以降: メモ
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an id gives 0, which garbageText treats like 2: today's collection.
        int id = intent.getIntExtra("id", 0);
        String text = id >= 3 ? intent.getStringExtra("memo") : garbageText(context, id);

        // Nothing is posted when garbageText finds nothing or the memo extra is missing.
        if (text != null) {
            // FLAG_UPDATE_CURRENT with the id as request code keeps one pending intent per id,
            // refreshed on each alarm.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        }

        // API 23以降は一度きりのアラームなので再設定する
        new LocalNotificationManager(context);
    }

    /**
     * その日(1: 翌日、2: 当日)に収集される、選択された種類のごみ
     */
    private String garbageText(Context context, int id) {
        try {
            HashMap<String, String> fileNames = new HashMap<String, String>();
            // list.plist maps each data name (code) to the file name it was saved under; the type
            // and event files are found through this map.
            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) new PlistParser().parse(context.openFileInput("list.plist"));
            for (HashMap<String, String> file : list) {
                fileNames.put(file.get("code"), file.get("name"));
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference holds comma-separated typeIDs. The default -1, or a -1 among the ids,
            // selects every type whose legend is 1 instead.
            List<String> selected = Arrays.asList(sp.getString("alarmSelect", "-1").split(","));
            HashMap<String, String> typeNames = new HashMap<String, String>();
            // If data:1/type is not in the list, the path ends in null and opening it throws
            // FileNotFoundException, caught below.
            ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(context.getFilesDir() + "/" + fileNames.get("data:1/type")));
            for (HashMap<String, String> type : types) {
                if (selected.contains("-1") ? "1".equals(type.get("legend")) : selected.contains(type.get("typeID"))) {
                    typeNames.put(type.get("typeID"), type.get("name"));
                }
            }

            Calendar calendar = Calendar.getInstance();
            if (id == 1) calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Dates are compared as zero-padded yyyy.MM.dd strings, whose text order equals date
            // order.
            String day = new SimpleDateFormat("yyyy.MM.dd").format(calendar.getTime());

            ItemCondition itemCondition = new ItemCondition(context);
            StringBuilder names = new StringBuilder();
            ArrayList<HashMap<String, String>> events = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(context.getFilesDir() + "/" + fileNames.get("data:event")));
            for (HashMap<String, String> event : events) {
                // A missing or empty date2 makes the event a one-day event ending on its date.
                String date2 = event.get("date2") == null || event.get("date2").equals("") ? event.get("date") : event.get("date2");
                String name = typeNames.get(event.get("typeID"));
                // An event counts when it is category 1, its type is selected and not yet named,
                // the day lies within date..date2 inclusive, and ItemCondition accepts its
                // attribute, date3, birthday and area fields. Example: two matching events of type
                // A and one of type B give the names of A and B once each, joined by 、.
                if ("1".equals(event.get("category")) && name != null
                        && event.get("date").compareTo(day) <= 0 && day.compareTo(date2) <= 0
                        && itemCondition.checkAttribute(event.get("attribute"), event.get("category"), event.get("date3"), event.get("birthday1"), event.get("birthday2"), event.get("areaID"))) {
                    if (names.length() > 0) names.append("、");
                    names.append(name);
                    typeNames.remove(event.get("typeID")); // 同じ種類は一度だけ
                }
            }

            if (names.length() > 0) {
                // Example: id 1 with types named A and B gives 明日はA、Bの収集日です; any other id gives
                // 今日は instead.
                return (id == 1 ? "明日は" : "今日は") + names + "の収集日です";
            }
        } catch (FileNotFoundException e) {}

        return null;
    }
}
