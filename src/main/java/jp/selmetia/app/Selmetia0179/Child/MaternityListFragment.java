/*
 * Reuses the vaccine list screen for maternity items. The constructor points the inherited list at
 * its own layout, data file and keys, and every item is shown. Each item's date is counted from
 * the birthday, taken as the due date. Per-period alerts are switched off, and the detail passed
 * on holds only the title and the text.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.view.View;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.R;

// 予防接種の一覧と同じ画面で、data:2/maternity2 の項目と通知メモ child.m0 を扱う
public class MaternityListFragment extends VaccineListFragment {

    public MaternityListFragment() {
        layout = R.layout.fragment_maternity_list;
        listViewID = R.id.maternity_list_view;
        dataName = "data:2/maternity2";
        titleKey = "maternity";
        periodTitleKey = "subject";
        memoKey = "m0";
    }

    @Override
    boolean isShown(HashMap<String, Object> maternity) {
        return true;
    }

    // 誕生日を出産予定日として + week3週 - 280日 - before日（TopFragment と同じ）
    @Override
    Date periodDate(Calendar birthday, HashMap<String, Object> period) {
        // A missing or empty week3 or before gives null, so the item has no date. Any other
        // non-numeric text makes parseInt throw NumberFormatException.
        if (period.get("week3") == null || period.get("before") == null || period.get("week3").equals("") || period.get("before").equals("")) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight of the computed day.
        calendar.clear();
        calendar.set(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        // Example: week3 12 and before 7 give 12*7 - 280 - 7 = -203, so the date falls 203 days
        // before the birthday.
        calendar.add(Calendar.DATE, Integer.parseInt((String) period.get("week3")) * 7 - 280 - Integer.parseInt((String) period.get("before")));
        return calendar.getTime();
    }

    // 期間ごとの通知はない（LocalNotificationManager が読まない）
    @Override
    void showAlertCheck(View cell, String vaccineID, HashMap<String, Object> period, Date date) {
    }

    // VaccineDetailFragment が読む maternity（題）と text
    @Override
    Serializable detail(HashMap<String, Object> maternity) {
        // Both values are cast to String, so a non-string value throws ClassCastException; a
        // missing key puts null.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("maternity", (String) maternity.get("maternity"));
        map.put("text", (String) maternity.get("text"));
        return map;
    }
}
