/*
 * Exercises the growth-record screen. With no children it shows a notice. For a registered child,
 * records are added, edited and deleted through the editor inside the child's modal, and pixels
 * are read from the growth charts drawn for a girl. Records are checked both in the list rows and
 * in the health list stored in childConfig.plist, which health() reads back.
 */
package jp.selmetia.app.Selmetia0179.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes the charts draw real pixels into their bitmaps, which pixel() then
 * reads back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChildHealthTest extends ChildTest {

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /**
     * Returns the health records of the first stored child. The unchecked cast relies on the plist
     * holding a list of maps under health.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<HashMap<String, Object>> health() throws Exception {
        return (ArrayList<HashMap<String, Object>>) children().get(0).get("health");
    }

    @Test
    public void addEditAndDeleteGrowthRecords() throws Exception {
        startHome();
        View screen = open("2/childHealth").getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_child_data).getVisibility());
        assertEquals("子どもが登録されていません。「子どもの登録」から登録してください。", text(screen, R.id.no_child_label));

        writeChildren(child("はなこ", 2, date(2023, 5, 10)));
        open("2/childConfig");
        screen = open("2/childHealth").getView();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.no_child_data).getVisibility());
        ListView children = screen.findViewById(R.id.child_list_view);
        assertEquals(Arrays.asList(Arrays.asList("はなこ")), rows(children));
        tapRow(children, 0);
        View record = modal().getView();
        assertEquals("はなこ　女の子", text(record, R.id.name_label));
        assertEquals("2023/05/10生まれ", text(record, R.id.birthday_label));

        // the editor: Save needs numbers and something filled in
        click(record.findViewById(R.id.add_alert_button));
        assertEquals(View.VISIBLE, record.findViewById(R.id.date_picker_view).getVisibility());
        View save = record.findViewById(R.id.saveButton);
        // Save stays disabled until the number fields hold numbers and something is filled in. 約68
        // is not a number, so Save is still off after it.
        assertFalse(save.isEnabled());
        type(record, R.id.weightTextField, "7.5");
        type(record, R.id.heightTextField, "約68");
        assertFalse(save.isEnabled());
        type(record, R.id.heightTextField, "68.2");
        type(record, R.id.memoTextField, "10か月健診");
        assertTrue(save.isEnabled());
        click(record.findViewById(R.id.dateButton));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here: 2 is March, which shows as 2024/03/10.
        picker.updateDate(2024, 2, 10);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("2024/03/10", text(record, R.id.dateButton));
        click(save);
        assertEquals("7.5", health().get(0).get("weight"));
        assertEquals("2024/03/10", ymd((Date) health().get(0).get("date")));

        // a record of the next hour (the editor's default), weight only: newest first
        click(record.findViewById(R.id.add_alert_button));
        // The editor's default date depends on the current time, so it is captured for the row
        // check below.
        String next = text(record, R.id.dateButton);
        type(record, R.id.weightTextField, "9");
        click(save);
        ListView list = record.findViewById(R.id.child_health_list_view);
        // Rows list the newest record first, so the default-dated record is row 0, and an empty
        // height shows as 未記入. Only the leading texts of each row are compared.
        assertEquals(Arrays.asList(
                Arrays.asList(next, "体重: 9kg", "身長: 未記入"),
                Arrays.asList("2024/03/10", "10か月健診", "体重: 7.5kg", "身長: 68.2cm")),
                Arrays.asList(rows(list).get(0).subList(0, 3), rows(list).get(1).subList(0, 4)));

        // edit the older one, then delete the newer one after confirmRemove
        click(row(list, 1).findViewById(R.id.set_button));
        // Row 1 is the older record, and its set button has loaded that record into the editor.
        assertEquals("68.2", ((EditText) record.findViewById(R.id.heightTextField)).getText().toString());
        type(record, R.id.memoTextField, "1歳前の健診");
        click(save);
        // The stored list keeps the same order as the rows, so the edited record is at health
        // index 1.
        assertEquals("1歳前の健診", health().get(1).get("memo"));
        click(row(list, 0).findViewById(R.id.remove_button));
        assertEquals("削除しますか？", org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Deleting row 0 removes the newer record. The edited one moves to index 0, and the
        // adapter drops to one row.
        assertEquals(1, health().size());
        assertEquals("1歳前の健診", health().get(0).get("memo"));
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Builds a stored record dated a whole number of days plus one hour after the birthday; for
     * 183 days that is 183 × 86400000 + 3600000 ms. Weight and height are strings, with an empty
     * string meaning no value, and the memo is empty.
     */
    private static HashMap<String, Object> record(Date birthday, int days, String weight, String height) {
        HashMap<String, Object> record = new HashMap<String, Object>();
        record.put("date", new Date(birthday.getTime() + days * 86400000L + 3600000L));
        record.put("weight", weight);
        record.put("height", height);
        record.put("memo", "");
        return record;
    }

    /**
     * Reads one pixel of the bitmap behind the ImageView with the given id. x and y are truncated
     * to int, so 183 / 730.5 * 264 ≈ 66.1 reads column 66.
     */
    private static int pixel(View view, int id, double x, double y) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
        return bitmap.getPixel((int) x, (int) y);
    }

    @Test
    public void growthChartOfAGirl() throws Exception {
        Date birthday = date(2021, 4, 1);
        HashMap<String, Object> child = child("はなこ", 2, birthday);
        child.put("health", new ArrayList<Object>(Arrays.asList(
                record(birthday, 1461, "16", "100"), record(birthday, 548, "11", "79"), record(birthday, 183, "8", ""))));
        // The records go in out of date order, at 1461, 548 and 183 days, and the 183-day record
        // has no height.
        writeChildren(child);
        startHome();
        tapRow((ListView) open("2/childHealth").getView().findViewById(R.id.child_list_view), 0);
        click(modal().getView().findViewById(R.id.graph_button));
        View graph = modal().getView();

        // the girls' sheets
        assertEquals(0xFFFFEEEE, pixel(graph, R.id.sheet1, 10, 10));
        assertEquals(0xFFFFDDDD, pixel(graph, R.id.sheet2, 10, 10));

        // graph1 (264x370, 0-2 years; 2-14 kg, 20-80 cm): weights at 183 and 548 days, the line between, the height at 548 days
        assertEquals(Color.BLACK, pixel(graph, R.id.graph1, 183 / 730.5 * 264, 185));
        assertEquals(Color.BLACK, pixel(graph, R.id.graph1, 548 / 730.5 * 264, 92.5));
        // A pixel that is not transparent midway between the two weight points shows that a line
        // joins them.
        assertTrue(Color.alpha(pixel(graph, R.id.graph1, (183 + 548) / 2.0 / 730.5 * 264, (185 + 92.5) / 2)) > 0);
        // Height 79 on the 20 to 80 cm scale sits 59 / 60 of the way up.
        assertEquals(Color.BLACK, pixel(graph, R.id.graph1, 548 / 730.5 * 264, (1 - 59 / 60.0) * 370));
        // No height was given at 183 days, so nothing is drawn there and the pixel is fully
        // transparent (0).
        assertEquals(0, pixel(graph, R.id.graph1, 183 / 730.5 * 264, 300));
        // graph2 (53x370, 1-2 years; 7-31 kg, 5-125 cm) and graph3 (211x370, 2-6 years)
        assertEquals(Color.BLACK, pixel(graph, R.id.graph2, (548 - 365.25) / 365.25 * 53, (1 - 4 / 24.0) * 370));
        // graph3 spans 1461 days from age two. The 1461-day record lands at (1461 − 730.5) / 1461
        // × 211 ≈ 105.5, with weight 16 at 9 / 24 and height 100 at 95 / 120 of the 5 to 125 cm
        // range.
        assertEquals(Color.BLACK, pixel(graph, R.id.graph3, (1461 - 730.5) / 1461 * 211, (1 - 9 / 24.0) * 370));
        assertEquals(Color.BLACK, pixel(graph, R.id.graph3, (1461 - 730.5) / 1461 * 211, (1 - 95 / 120.0) * 370));
    }
}
