/*
 * Reads the user's filter settings from default SharedPreferences once, when constructed: the area
 * ID, the attribute and category choices, the current time and the stored birthdays.
 * checkAttribute then tests one item's conditions against those settings. An item passes only if
 * every condition it states is met. Each condition left null or empty counts as met, except that
 * an item with birthday bounds needs at least one stored birthday.
 */
package jp.selmetia.app.Selmetia0179.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemCondition {

    private String areaID0;
    /**
     * The current time as "yyyy.MM.dd HH:mm", captured at construction. Expiry is checked by
     * string comparison, so pubEndTime must use the same layout to order by time.
     */
    private String today;

    private HashMap<String, String> attributeDictionary, categoryDictionary;

    private ArrayList<String> birthdays;


    public ItemCondition(final Context context) {

        attributeDictionary = new HashMap<String, String>();
        categoryDictionary  = new HashMap<String, String>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // 地域
        areaID0 = sp.getString("areaID", "0");


        // 属性
        String attributeStr = sp.getString("attribute", "");
        // Preferences hold "&"-joined pairs like attribute3=2. Pairs that do not match the pattern
        // are skipped, and a later duplicate key overwrites an earlier one.
        String[] pairArray = attributeStr.split("&");

        Pattern r1 = Pattern.compile("^(attribute[0-9]+)=([0-9]+)$");

        for(int i = 0; i < pairArray.length; i++){
            Matcher match1 = r1.matcher(pairArray[i]);

            if(match1.find()){
                String key   = match1.group(1);
                String value = match1.group(2);

                attributeDictionary.put(key, value);
            }
        }


        // カテゴリー
        String categoryStr = sp.getString("category", "");
        String[] pairArray2 = categoryStr.split("&");

        Pattern r2 = Pattern.compile("^(category[0-9]+)=([0-9]+)$");

        for(int i = 0; i < pairArray2.length; i++){
            Matcher match2 = r2.matcher(pairArray2[i]);

            if(match2.find()){
                String key   = match2.group(1);
                String value = match2.group(2);

                categoryDictionary.put(key, value);
            }
        }


        final SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());


        // 現時刻
        today = df.format(cal.getTime());


        birthdays = new ArrayList<String>();


        // 誕生日
        String birthdayStr0 = sp.getString("birthday0", "");
        // birthday0 is added as stored, with no format check.
        if(!birthdayStr0.equals("")) birthdays.add(sp.getString("birthday0", ""));

        String birthdayStr = sp.getString("birthday", "");

        // Every yyyy/MM/dd found anywhere in the string is collected.
        Pattern r3 = Pattern.compile("([0-9]{4}/[0-9]{2}/[0-9]{2})");
        Matcher match3 = r3.matcher(birthdayStr);

        while(match3.find()){
            String value = match3.group(1);

            birthdays.add(value);
        }
    }


    public boolean checkAttribute(final String attributeStr, final String categoryID, final String pubEndTime, final String birthdayFrom, final String birthdayTo, final String areaIDs) {

        boolean flag = true;


        if(attributeStr != null && !attributeStr.equals("")) {
            // Item attributes are space-separated entries like attribute3=1,4.
            String attributeArray[] = attributeStr.split(" ");

            Pattern r = Pattern.compile("^(attribute[0-9]+)=([0-9,]+)$");

            for(int i = 0; i < attributeArray.length; i++){
                Matcher match = r.matcher(attributeArray[i]);

                if(match.find()){

                    String key   = match.group(1);
                    String value = match.group(2);

                    String array[] = value.split(",");

                    // An item fails only if the user has a value for that key, the value is not
                    // "0", and it is not listed: user 2 against 1,4 fails, and user 0 always
                    // passes.
                    if(attributeDictionary.get(key) != null         &&
                       !attributeDictionary.get(key).equals("0")    &&
                       !Arrays.asList(array).contains(attributeDictionary.get(key)))
                        flag = false;
                }
            }
        }



        // A category fails only when the user stored "0" for it; a category the user has not set
        // passes.
        if(categoryID != null && !categoryID.equals("")) {

            // ユーザがカテゴリーを選択しているのに、該当カテゴリーがremoveだった場合は弾く
            if(categoryDictionary.get("category" + categoryID) != null &&
               categoryDictionary.get("category" + categoryID).equals("0"))
                flag = false;
        }



        // 地域
        if(areaIDs != null && !areaIDs.equals("")) {
            // The user's area, "0" when unset, must appear in the item's comma-separated list.
            if(areaID0 != null && !areaID0.equals("")) {
                String areaIDArray[] = areaIDs.split(",");

                if(!Arrays.asList(areaIDArray).contains(areaID0))
                    flag = false;

            }
        }


        // 有効期限
        if(pubEndTime != null && !pubEndTime.equals("")) {

            if(today.compareTo(pubEndTime) > 0)
                flag = false;
        }


        // 誕生日の条件がないものは表示する
        boolean includesBirthday = false;


        if((birthdayFrom == null || birthdayFrom.equals("")) && (birthdayTo == null || birthdayTo.equals("")))
            includesBirthday = true;


        // If the item has birthday bounds but no birthday is stored, includesBirthday stays false
        // and the item fails.
        if(!includesBirthday && birthdays.size() > 0) {


            for(int i = 0; i < birthdays.size(); i++) {

                String birthHere = birthdays.get(i);


                // 誕生日
                // 有効な誕生日が保存されている場合のみ適用
                // 1つでも当てはまるものがあれば全表示とする
                String from = "0000/00/00", to = "9999/99/99";


                // A missing bound is widened to the lowest or highest string, so a single bound
                // works alone; the zero-padded yyyy/MM/dd form keeps string order equal to date
                // order.
                if(birthdayFrom != null && !birthdayFrom.equals("")) from = birthdayFrom;

                if(birthdayTo != null && !birthdayTo.equals(""))     to   = birthdayTo;


                // A single stored birthday inside the range is enough.
                if(from.compareTo(birthHere) <= 0 && birthHere.compareTo(to) <= 0)
                    includesBirthday = true;
            }
        }


        if(!includesBirthday) flag = false;


        return flag;
    }
}
