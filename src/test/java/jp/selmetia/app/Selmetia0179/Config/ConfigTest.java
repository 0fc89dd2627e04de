/*
 * Runs the settings screens for attributes, categories and area inside the app and checks what
 * each save leaves behind. That means the preference strings, the POST /register form logged by
 * the stub server, scheduled alarms, the side menu, and the events and news that the settings
 * filter. First-run flows use tap(), which waits until the main screen changes; screens opened
 * from the menu save through the menu button instead. awaitRegistration matches a URL-encoded
 * fragment of the form, so each test clears the server log just before the save it checks.
 */
package jp.selmetia.app.Selmetia0179.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Top.TopFragment;
import jp.selmetia.host.Host;

import org.junit.Test;

public class ConfigTest extends AppTest {

    @Test
    public void firstRunSavesAttributesAndBirthdayThenOpensCategories() throws Exception {
        // With no stored settings, the app opens on the attribute screen with its menu button
        // hidden.
        start();
        View view = screen().getView();
        assertTrue(screen() instanceof ConfigAttributeFragment);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.menu_button).getVisibility());
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.attributes_view);
        // Each attribute row shows its label and its selection. — is the unselected entry at
        // position 0.
        assertEquals(Arrays.asList("世帯", "—", "年代", "—"), texts(rows));
        Spinner household = (Spinner) rows.getChildAt(0).findViewById(R.id.spinner);
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < household.getCount(); i++) values.add(household.getItemAtPosition(i));
        assertEquals(Arrays.asList("—", "単身", "子育て世帯", "その他の世帯"), values);
        // Position 2 is stored as attribute1=2. The age row is never touched, so it stays 0.
        household.setSelection(2);
        DatePicker picker = (DatePicker) view.findViewById(R.id.datePicker);
        assertEquals(View.GONE, picker.getVisibility());
        // The birthday picker stays hidden until birthday0Switch is turned on.
        click(view.findViewById(R.id.birthday0Switch));
        assertEquals(View.VISIBLE, picker.getVisibility());
        // Month 4 is zero-based, so this is May, stored as 1985/05/05.
        picker.updateDate(1985, 4, 5);
        Host.server().clearReceived();

        assertTrue(tap(view.findViewById(R.id.save_button)) instanceof ConfigCategoryFragment);
        assertEquals("attribute1=2&attribute2=0", prefs().getString("attribute", null));
        assertEquals("1985/05/05", prefs().getString("birthday0", null));
        // The form is URL-encoded: attribute1%3D2%26attribute2%3D0 is attribute1=2&attribute2=0.
        // category and areaID go out empty on the first run.
        awaitRegistration("attribute=attribute1%3D2%26attribute2%3D0&category=&areaID=&birthday0=1985%2F05%2F05");
    }

    @Test
    public void attributesFromTheMenuAreSavedByTheMenuButtonAndLimitItems() throws Exception {
        // The stored preferences hold household 1 and age 3, which the rows show as 単身 and 70代以上.
        // The two items checked next are absent while these attributes hold.
        startHome("attribute", "attribute1=1&attribute2=3", "birthday0", "1990/01/02");
        assertFalse(items("event").contains("子育て世帯向けマネー講座"));
        assertFalse(items("news").contains("特定健診のご案内"));

        View view = open("Config/attribute").getView();
        // Opened from the menu, the screen hides its Save button, and the menu button saves
        // instead.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.save_button).getVisibility());
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.attributes_view);
        assertEquals(Arrays.asList("世帯", "単身", "年代", "70代以上"), texts(rows));
        assertTrue(((ToggleButton) view.findViewById(R.id.birthday0Switch)).isChecked());
        DatePicker picker = (DatePicker) view.findViewById(R.id.datePicker);
        assertEquals(Arrays.asList(1990, 0, 2), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        ((Spinner) rows.getChildAt(0).findViewById(R.id.spinner)).setSelection(2);
        picker.updateDate(1985, 4, 5);
        // Lets the edits settle before the log is cleared, so that only the request sent by the
        // menu button is awaited.
        Host.run(600);
        Host.server().clearReceived();

        click(view.findViewById(R.id.menu_button));
        assertEquals("attribute1=2&attribute2=3", prefs().getString("attribute", null));
        assertEquals("1985/05/05", prefs().getString("birthday0", null));
        // The trailing & closes the attribute field, so a value with more after it would not
        // match.
        awaitRegistration("attribute=attribute1%3D2%26attribute2%3D3&");
        // Switching the household to 2 makes both items appear.
        assertTrue(items("event").contains("子育て世帯向けマネー講座"));
        assertTrue(items("news").contains("特定健診のご案内"));
    }

    @Test
    public void withoutTheAttributeFileSaveStillOpensCategories() throws Exception {
        // The stub leaves out the attribute data. Save still moves on to categories and stores no
        // attribute string.
        serveWithout("data:Config/attribute");
        start();
        assertTrue(screen() instanceof ConfigAttributeFragment);
        assertTrue(tap(screen().getView().findViewById(R.id.save_button)) instanceof ConfigCategoryFragment);
        assertEquals("", prefs().getString("attribute", ""));
    }

    @Test
    public void categoriesStartAllOnAndASwitchedOffOneLeavesMenuAndLists() throws Exception {
        // An alarm time and switch are stored beforehand. No alarm is scheduled until the
        // categories are saved; after that, one is.
        start("alarmTime1", "07:00", "alarmSwitch1", "1");
        View view = tap(screen().getView().findViewById(R.id.save_button)).getView();
        ListView list = (ListView) view.findViewById(R.id.category_list_view);
        assertEquals(Arrays.asList("ごみ", "子育て", "くらし", "防災", "その他"), texts(list));
        // All five categories start checked.
        assertEquals(Arrays.asList(true, true, true, true, true), checks(list, R.id.type_label));
        assertEquals(0xFFDDF2EE, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        // Unchecking the third row, くらし, turns its flag off and changes the row's background.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Host.run(100);
        assertEquals(Arrays.asList(true, true, false, true, true), checks(list, R.id.type_label));
        assertEquals(0xFFF2F2F2, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        Host.server().clearReceived();

        assertTrue(tap(view.findViewById(R.id.save_button)) instanceof TopFragment);
        // Category flags are numbered from 1 in list order, so the third row is category3.
        assertEquals("category1=1&category2=1&category3=0&category4=1&category5=1", prefs().getString("category", null));
        awaitRegistration("category=category1%3D1%26category2%3D1%26category3%3D0%26category4%3D1%26category5%3D1");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // With category 3 off, the menu loses its 3/ entry while 1/dictionary stays, and news from
        // the switched-off category disappears.
        assertFalse(menuCodes().contains("3/"));
        assertTrue(menuCodes().contains("1/dictionary"));
        List<String> news = texts(open("news").getView());
        assertTrue(news.contains("プラスチックごみの出し方が変わります"));
        assertFalse(news.contains("市民まつりを開催します"));

        // Reopened from the menu, the category screen keeps the saved flags and saves through the
        // menu button.
        view = open("Config/category").getView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.save_button).getVisibility());
        list = (ListView) view.findViewById(R.id.category_list_view);
        assertEquals(Arrays.asList(true, true, false, true, true), checks(list, R.id.type_label));
        list.performItemClick(list.getChildAt(2), 2, 2);
        click(view.findViewById(R.id.menu_button));
        assertEquals("category1=1&category2=1&category3=1&category4=1&category5=1", prefs().getString("category", null));
        assertTrue(menuCodes().contains("3/"));
    }

    @Test
    public void areaIsChosenFromASearchableListAndLimitsEventsAndNews() throws Exception {
        startHome("alarmTime1", "07:00", "alarmSwitch1", "1");
        View view = open("Config/area").getView();
        assertEquals(Arrays.asList("地区設定", "地区設定", "Aエリア", "本町1丁目"), texts(view));

        click(view.findViewById(R.id.to_area_config_control));
        View select = modal().getView();
        ListView list = (ListView) select.findViewById(R.id.area_list_view);
        // Each row holds two texts, so the eight texts are four areas. Only the first row, the
        // stored area, is checked.
        assertEquals(Arrays.asList("Aエリア", "本町1丁目", "Bエリア", "栄町・緑町", "パターン3", "駅前地区", "Cエリア", "さくら台"), texts(list));
        assertEquals(Arrays.asList(true, false, false, false), checks(list, R.id.name_label));
        EditText search = (EditText) select.findViewById(R.id.keyword_search_bar);
        // The search matches across kana and letter case. Hiragana えりあ finds the three エリア rows,
        // katakana サクラ finds さくら台, and a lower-case b finds Bエリア.
        search.setText("えりあ");
        Host.run(100);
        assertEquals(Arrays.asList("Aエリア", "本町1丁目", "Bエリア", "栄町・緑町", "Cエリア", "さくら台"), texts(list));
        search.setText("サクラ");
        Host.run(100);
        assertEquals(Arrays.asList("Cエリア", "さくら台"), texts(list));
        search.setText("b");
        Host.run(100);
        assertEquals(Arrays.asList("Bエリア", "栄町・緑町"), texts(list));
        search.setText("");
        Host.run(100);
        // Picking row 2 and then cancelling leaves areaID at 1.
        list.performItemClick(list.getChildAt(2), 2, 2);
        click(select.findViewById(R.id.cancel_button));
        assertNull(modal());
        assertEquals("1", prefs().getString("areaID", null));

        click(view.findViewById(R.id.to_area_config_control));
        select = modal().getView();
        list = (ListView) select.findViewById(R.id.area_list_view);
        // Row 2 saves as areaID 3. After the save, the area screen shows it as エリア3 with 駅前地区.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Host.run(100);
        assertEquals(Arrays.asList(false, false, true, false), checks(list, R.id.name_label));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // As with categories, the stored alarm is scheduled only once the save goes through.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        Host.server().clearReceived();
        click(select.findViewById(R.id.save_button));
        assertEquals("3", prefs().getString("areaID", null));
        awaitRegistration("areaID=3&");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertNull(modal());
        assertEquals(Arrays.asList("地区設定", "地区設定", "エリア3", "駅前地区"), texts(view));
        // Events and news now follow area 3.
        List<String> events = texts(open("event").getView());
        assertTrue(events.contains("駅前清掃活動"));
        assertFalse(events.contains("資源ごみ（びん・缶）"));
        assertTrue(texts(open("news").getView()).contains("駅前駐輪場が移設されます"));
    }

    @Test
    public void withoutAnAreaSaveWaitsForAChoiceThenGoesHome() throws Exception {
        // An empty areaID means no area is set. The selector then hides Cancel and keeps Save
        // disabled until a row is picked.
        startHome("areaID", "");
        View view = open("Config/area").getView();
        assertEquals(Arrays.asList("地区設定", "地区設定", "エリア", "未設定"), texts(view));
        click(view.findViewById(R.id.to_area_config_control));
        View select = modal().getView();
        assertEquals(View.INVISIBLE, select.findViewById(R.id.cancel_button).getVisibility());
        assertFalse(select.findViewById(R.id.save_button).isEnabled());
        ListView list = (ListView) select.findViewById(R.id.area_list_view);
        // Row 1 saves as areaID 2, and this save leads to the top screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(select.findViewById(R.id.save_button).isEnabled());
        assertTrue(tap(select.findViewById(R.id.save_button)) instanceof TopFragment);
        assertEquals("2", prefs().getString("areaID", null));
    }

    /** Taps a view that changes the main screen, until the new screen shows. */
    private Fragment tap(View view) throws Exception {
        // Keeps the current fragment so that the wait ends only when a different one is shown and
        // the loading view is no longer visible. The extra run afterwards gives the new screen
        // time to finish.
        Fragment before = screen();
        view.performClick();
        Host.runUntil(() -> screen() != before && activity.loading.getVisibility() != View.VISIBLE);
        Host.run(1000);
        return screen();
    }

    /** The subjects of all items of a list screen, the rows scrolled out of sight included. */
    private List<String> items(String code) throws Exception {
        return subjects((ListView) open(code).getView().findViewById(R.id.item_list_view));
    }

    /**
     * Waits until the stub server has logged a POST /register request whose line contains form.
     * The space after the path keeps longer paths from matching. received() can throw a checked
     * exception, which is rethrown unchecked because the lambda cannot throw it.
     */
    private void awaitRegistration(String form) throws Exception {
        Host.runUntil(() -> {
            try {
                return Host.server().received().stream().anyMatch(line -> line.startsWith("POST /register ") && line.contains(form));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static List<Boolean> checks(ListView list, int id) {
        List<Boolean> checks = new ArrayList<Boolean>();
        // Reads only the list's child views, so rows that are not laid out are not counted, unlike
        // rows() in ChildTest, which goes through the adapter.
        for (int i = 0; i < list.getChildCount(); i++) checks.add(((CheckedTextView) list.getChildAt(i).findViewById(id)).isChecked());
        return checks;
    }

    private List<Object> menuCodes() {
        ListView menu = (ListView) activity.findViewById(R.id.menu_list_view);
        List<Object> codes = new ArrayList<Object>();
        // Starts at adapter position 1, so the first menu item is left out. Each item is a map
        // whose code entry is collected.
        for (int i = 1; i < menu.getAdapter().getCount(); i++) codes.add(((Map<?, ?>) menu.getAdapter().getItem(i)).get("code"));
        return codes;
    }
}
