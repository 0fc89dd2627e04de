/*
 * Exercises the side menu: which rows it lists for a category setting, opening and closing
 * folders, the coming-soon dialog, the menu and back keys, and reloading when the menu file's
 * serial changes. Helpers address rows by their code, add one for the title row at position 0, and
 * turn an adapter position into a child index by subtracting the first visible position, so a
 * tapped row must be on screen. menuShown needs both the slid main container and the visible menu
 * container.
 */
package jp.selmetia.app.Selmetia0179;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selmetia.app.Selmetia0179.Config.ConfigCategoryFragment;
import jp.selmetia.app.Selmetia0179.Top.TopFragment;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class MenuTest extends AppTest {

    private ListView list() {
        return activity.findViewById(R.id.menu_list_view);
    }

    /** The menu's rows below its title: code or name. */
    private List<String> rows(String key) {
        List<String> rows = new ArrayList<String>();
        // Each row is a map; a row without the key adds null.
        for (int i = 1; i < list().getCount(); i++) rows.add((String) ((Map<?, ?>) list().getItemAtPosition(i)).get(key));
        return rows;
    }

    private void tap(String code) {
        // For "news", at index 1 of rows("code"), this gives position 2, after the title row; a
        // code that is absent gives 0, the title.
        int position = rows("code").indexOf(code) + 1;
        // getChildAt counts only laid-out children, hence the shift by the first visible position.
        list().performItemClick(list().getChildAt(position - list().getFirstVisiblePosition()), position, position);
        Host.run(600);
    }

    private int iconWidth(String code) {
        View row = list().getChildAt(rows("code").indexOf(code) + 1 - list().getFirstVisiblePosition());
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon_view)).getDrawable()).getBitmap().getWidth();
    }

    private boolean menuShown() {
        int[] location = new int[2];
        activity.mainContainer.getLocationInWindow(location);
        // The main container's left edge sits at window x 256 only while the menu is slid open.
        return location[0] == 256 && activity.menuContainer.getVisibility() == View.VISIBLE;
    }

    private void key(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // 600 ms lets the slide end before the next check.
        Host.run(600);
    }

    @Test
    public void sideMenu() throws Exception {
        startHome("category", "category1=1&category2=0&category3=1&category4=1&category5=1");
        // 2/ is switched off, 4/ is empty, 3/, 5/sub/ and Config/ are closed
        assertEquals(List.of("top", "news", "event", "mail", "information", "globalFAQ", "1/", "1/dictionary", "1/type", "1/garbageFAQ",
                "1/map", "1/alertTime", "1/typeAlert", "3/", "5/", "5/sub/", "Config/"), rows("code"));

        click(screen().getView().findViewById(R.id.menu_button));
        assertTrue(menuShown());
        assertEquals(320, iconWidth("1/")); // image:1_icon
        assertEquals(44, iconWidth("top")); // image:default_icon

        tap("3/");
        assertEquals(List.of("3/", "3/contact", "3/trader", "3/FAQ", "3/articleList", "3/article", "3/present", "3/webview", "3/external", "3/PDF", "5/"),
                rows("code").subList(13, 24));
        tap("3/");
        tap("5/sub/");
        // After 3/ closes, 5/ is back at 14 and 5/sub/ at 15, with its one row before Config/.
        assertEquals(List.of("5/sub/", "5/sub/comingSoon", "Config/"), rows("code").subList(15, 18));
        tap("5/sub/comingSoon");
        assertEquals("Coming soon...", shadowOf(dialog()).getTitle());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // the current screen's row only closes the menu
        Fragment top = screen();
        tap("top");
        assertFalse(menuShown());
        assertSame(top, screen());

        key(KeyEvent.KEYCODE_MENU);
        assertTrue(menuShown());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(menuShown());

        key(KeyEvent.KEYCODE_MENU);
        tap("Config/");
        tap("Config/category");
        // The switch to the category screen and the menu close both take time, so the clock runs
        // until both hold.
        Host.runUntil(() -> screen() instanceof ConfigCategoryFragment && !menuShown());
        key(KeyEvent.KEYCODE_BACK);
        Host.runUntil(() -> screen() instanceof TopFragment);
    }

    /**
     * Native graphics give the list a real layout, so the opened folder's rows become children of
     * the ListView.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFolderRowOpensWithItsRowsLaidOut() throws Exception {
        startHome();
        click(screen().getView().findViewById(R.id.menu_button));
        tap("2/");
        assertTrue(list().getChildCount() > 0);
    }

    @Test
    public void changedMenuSerialReloadsTheMenu() throws Exception {
        startHome();
        Path content = copyContent();
        // The test expects opening a screen to pick up the renamed menu once its serial in
        // list.plist rises from 1 to 2.
        Files.writeString(content.resolve("list.plist"), Files.readString(content.resolve("list.plist"))
                .replace("<string>menu.plist</string><key>serial</key><string>1</string>", "<string>menu.plist</string><key>serial</key><string>2</string>"));
        Files.writeString(content.resolve("files/menu.plist"), Files.readString(content.resolve("files/menu.plist")).replace("お知らせ", "市からのお知らせ"));
        Host.serve(content.toFile());
        open("news");
        // Index 1 of the names is the news row, after top.
        assertEquals("市からのお知らせ", rows("name").get(1));
    }
}
