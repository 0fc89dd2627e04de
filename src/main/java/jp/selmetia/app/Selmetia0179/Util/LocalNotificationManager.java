/*
 * Rebuilds every scheduled alarm when constructed. It reads list.plist to map data codes to file
 * names, then cancels all IDs from 1 to the saved maxId. If the user has not switched off category
 * 2, it schedules future vaccine alerts for each child from childConfig.plist and the vaccine data
 * file, and memo alerts from each child's m0 and v0 lists. Last, it schedules up to two wake-up
 * alarms from preferences. Wake-up alarms use fixed IDs 1 and 2, and text alerts take IDs from 3
 * upward. The highest ID used is saved under "maxId" so that a later instance can cancel them all.
 */
package jp.selmetia.app.Selmetia0179.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class LocalNotificationManager {

    /**
     * The application context, kept so the object holds no activity.
     */
    private Context context;
    /**
     * Highest notification ID in use; IDs 1 and 2 belong to the wake-up alarms.
     */
    private int maxId;


    public LocalNotificationManager(final Context context) {


        /**
         * コンストラクタ
         * @param context
         *    Application の Context
         */

        this.context = context.getApplicationContext();


        ArrayList<HashMap<String, Object>> list;

        try {
            // Without list.plist the constructor returns before cancelling or scheduling anything,
            // so earlier alarms stay registered.
            list = (ArrayList<HashMap<String, Object>>)(new PlistParser().parse(context.openFileInput("list.plist")));
        }
        catch(FileNotFoundException exception) {return;}


        HashMap<Object, Object> fileNames;

        fileNames = new HashMap<Object, Object>();

        for(int i = 0; i < list.size(); i++)
            fileNames.put(list.get(i).get("code"),
                    list.get(i).get("name"));


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to 2, meaning no text alerts are registered yet.
        maxId = sp.getInt("maxId", 2);

        // Cancelling first removes every old ID and resets maxId to 2, so the text alerts below
        // are numbered from 3 again.
        cancelLocalNotifications();

        Date today = new Date();


        // 予防接種アラート
        final ItemCondition itemCondition = new ItemCondition(context);
        // Only a category-2 condition is given, so this is false only when the user stored
        // category2=0.
        boolean cond = itemCondition.checkAttribute("", "2", "", "", "", "");

        if(cond) {
            String name;

            // A missing childConfig or vaccine file ends all vaccine and memo scheduling, but the
            // wake-up alarms below still run.
            try {

                Log.e("hoge", "予防接種");

                // Stays empty without childConfig.plist, so no child alerts are made.
                ArrayList<HashMap<String, Object>> childs = new ArrayList<HashMap<String, Object>>();


                // 子供構成情報取得
                if(context.getFileStreamPath("childConfig.plist").exists())
                    childs = (ArrayList<HashMap<String, Object>>)(new PlistParser().parse(context.openFileInput("childConfig.plist")));


                // ワクチン（予防接種）のリスト
                ArrayList<HashMap<String, Object>> vaccines = (ArrayList<HashMap<String, Object>>)(new PlistParser().parse(new FileInputStream(context.getFilesDir() + "/" + (String)fileNames.get("data:2/vaccine"))));


                String vaccineID, vaccineName, periodID, periodName;

                for(int i = 0; i < vaccines.size(); i++) {

                    vaccineID = (String)(vaccines.get(i)).get("vaccineID");             // ワクチン種

                    vaccineName = (String)(vaccines.get(i)).get("vaccine");             // ワクチン種（日本語）


                    // Vaccines with no periods produce no alerts.
                    if((vaccines.get(i)).get("periods") != null) {

                        ArrayList<HashMap<String, Object>> periods = ((ArrayList<HashMap<String, Object>>)(vaccines.get(i)).get("periods"));

                        for(int k = 0; k < periods.size(); k++) {
                            periodID = (String)(periods.get(k)).get("periodID");        // 種別ID

                            periodName = (String)(periods.get(k)).get("name");          // 種別名


                            // 個々人の通知情報に変換
                            for(int h = 0; h < childs.size(); h++) {
                                HashMap<String, Object> child = childs.get(h);

                                name = (String)child.get("name");               // 子供の名前


                                // An alert is a Date at child.alert[vaccineID][periodID], and each
                                // level must exist.
                                if(child.get("alert") != null &&
                                   ((HashMap<String, Object>)child.get("alert")).get(vaccineID) != null &&
                                   ((HashMap<String, Object>)((HashMap<String, Object>)child.get("alert")).get(vaccineID)).get(periodID) != null) {

                                    Date alert = (Date)((HashMap<String, Object>)((HashMap<String, Object>)child.get("alert")).get(vaccineID)).get(periodID);

                                    // Only alerts after the current time are scheduled; past ones
                                    // are dropped.
                                    if(alert.compareTo(today) > 0) {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeZone(TimeZone.getDefault());
                                        calendar.setTime(alert);

                                        setLocalNotification(calendar, name + "さんの「" + vaccineName + " " + periodName + "」が近づいています");
                                    }
                                }
                            }
                        }
                    }
                }


                for(int h = 0; h < childs.size(); h++) {

                    HashMap<String, Object> child = childs.get(h);

                    // "m0" と "v0" の各リストのアラート
                    for(int k = 0; k < 2; k++) {
                        // k = 0 reads the m0 list and k = 1 the v0 list.
                        String key = "m0";
                        if(k == 1) key = "v0";


                        if(child.get(key) != null) {

                            for(int j = 0; j < ((ArrayList<HashMap<String, Object>>)child.get(key)).size(); j++) {

                                if(((ArrayList<HashMap<String, Object>>)child.get(key)).get(j).get("alert") != null) {
                                    Date alert = ((Date)((ArrayList<HashMap<String, Object>>)child.get(key)).get(j).get("alert"));

                                    String text = ((String)((ArrayList<HashMap<String, Object>>)child.get(key)).get(j).get("memo"));

                                    // Each memo alert in the future gets its own ID and carries
                                    // the memo text.
                                    if(alert.compareTo(today) > 0) {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeZone(TimeZone.getDefault());
                                        calendar.setTime(alert);

                                        setLocalNotification(calendar, text);
                                    }
                                }
                            }

                        }
                    }
                }
            }


            catch (FileNotFoundException e) {}

        }


        // Times are read as "HH:mm": "07:30" gives hour 07 and minute 30 from substrings 0-2 and
        // 3-5.
        String sWakeUpTime1 = sp.getString("alarmTime1", "");
        String sWakeUpTime2 = sp.getString("alarmTime2", "");

        boolean wakeUpFlag1 = false;
        boolean wakeUpFlag2 = false;

        // An alarm is set only when its time is stored and its switch is exactly "1".
        if(!sWakeUpTime1.equals("") && sp.getString("alarmSwitch1", "").equals("1")) wakeUpFlag1 = true;
        if(!sWakeUpTime2.equals("") && sp.getString("alarmSwitch2", "").equals("1")) wakeUpFlag2 = true;

        Calendar sysCal = Calendar.getInstance();
        sysCal.setTimeInMillis(System.currentTimeMillis());
        sysCal.setTimeZone(TimeZone.getDefault());



        // 1つ目のアラーム
        if(wakeUpFlag1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.setTimeZone(TimeZone.getDefault());

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sWakeUpTime1.substring(0, 2), 10));
            calendar.set(Calendar.MINUTE,      Integer.parseInt(sWakeUpTime1.substring(3, 5), 10));
            calendar.set(Calendar.SECOND, 0);


            // A time at or before now moves to tomorrow: at 08:00 an alarm for 07:30 is set for
            // tomorrow's 07:30.
            if(calendar.compareTo(sysCal) <= 0) calendar.add(Calendar.DAY_OF_MONTH, 1);


            // Fixed ID 1, so each rebuild replaces the same alarm.
            setLocalNotification(calendar, 1);
        }


        // 2つ目のアラーム
        if(wakeUpFlag2) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.setTimeZone(TimeZone.getDefault());

            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sWakeUpTime2.substring(0, 2), 10));
            calendar.set(Calendar.MINUTE,      Integer.parseInt(sWakeUpTime2.substring(3, 5), 10));
            calendar.set(Calendar.SECOND, 0);


            if(calendar.compareTo(sysCal) <= 0) calendar.add(Calendar.DAY_OF_MONTH, 1);


            setLocalNotification(calendar, 2);
        }

    }


    /**
     * The ID is used as both the extra and the request code, and FLAG_UPDATE_CURRENT makes
     * registering the same ID again replace the earlier alarm.
     */
    private void setLocalNotification(final Calendar calendar, final int id) {


        /**
         * ローカル通知の設定
         * @param calendar
         *    設定する年月日時分秒が格納されたCalendarクラスのインスタンス
         * @param id
         *    通知ID
         */

        // ブロードキャストを発行
        Intent intent = new Intent(this.context, AlarmReceiver.class);


        // ローカル通知のIDをIntentに持たせておく
        intent.putExtra("id", id);


        // REQUEST_CODEは通知IDと同じにしておく
        PendingIntent contentIntent = PendingIntent.getBroadcast(this.context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // 通知を登録し、任意に通知させる
        AlarmManager as = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From Android M the alarm fires once, even while the device is idle; on older versions it
        // repeats every day.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            as.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), contentIntent);

        else
            as.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, contentIntent);


    }


    /**
     * Each call takes the next ID after maxId and carries the text as "memo".
     */
    private void setLocalNotification(final Calendar calendar, final String text) {


        /**
         * ToDo 通知の設定
         * @param calendar
         *    設定する年月日時分秒が格納されたCalendarクラスのインスタンス
         * @param text
         *    内容
         */

        // ブロードキャストを発行
        Intent intent = new Intent(this.context, AlarmReceiver.class);


        // 通知IDをカウントアップし、通知IDをIntentに持たせておく
        maxId += 1;
        intent.putExtra("id", maxId);
        intent.putExtra("memo", text);


        // REQUEST_CODEは通知IDと同じにしておく
        PendingIntent contentIntent = PendingIntent.getBroadcast(this.context, maxId, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // 通知を登録し、任意に通知させる
        AlarmManager as = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            as.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), contentIntent);

        else
            as.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, contentIntent);


        // Saved after every alert, so the stored maxId always covers each registered ID.
        setMaxId(maxId);

    }


    /**
     * Cancels both wake-up alarms and every text alert up to maxId, then resets the count to 2.
     */
    public void cancelLocalNotifications() {


        /**
         * 登録したローカル通知をキャンセルする関数
         */

        for (int id = 1; id <= maxId; id++)
            cancelLocalNotification(id);


        // 通知IDをアラーム用の2に戻す
        setMaxId(2);
    }


    private void setMaxId(final int maxId) {

        this.maxId = maxId;


        // Preferenceに保存する
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor Pref = sp.edit();
        Pref.putInt("maxId", this.maxId);
        // commit writes the preference synchronously before returning.
        Pref.commit();

    }


    /**
     * Extras do not count when pending intents are matched, so the request code equal to id is
     * what picks out the alarm to cancel.
     */
    private void cancelLocalNotification(final int id) {


        /**
         * 引数で送られたIDのローカル通知をキャンセルする関数
         * @param id
         *     通知ID
         */

        // ブロードキャストを発行
        Intent intent = new Intent(context, AlarmReceiver.class);


        // ローカル通知のIDをIntentに持たせておく
        intent.putExtra("id", id);


        // REQUEST_CODEは通知IDと同じにしておく
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, intent, 0);


        // 通知を取り消す
        AlarmManager as = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        as.cancel(contentIntent);

    }

}
