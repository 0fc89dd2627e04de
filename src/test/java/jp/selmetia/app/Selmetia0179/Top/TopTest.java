/*
 * Drives the home screen through real touch events and drawn frames: the week strip of event
 * icons, the month calendar under the cover, the switch to child-care events, the category legend,
 * the top news line, and home without its area or menu file. Scroll animations only advance when
 * the window is drawn, so each gesture is followed by frames(), which runs the host clock in 100
 * ms steps and draws the decor view at each step. Pages are found from the pager's scroll offset
 * and days by their yyyy.MM.dd tag, compared against one TODAY shared by all tests.
 */
package jp.selmetia.app.Selmetia0179.Top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Global.EventFragment;
import jp.selmetia.app.Selmetia0179.Global.ItemFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TopTest extends AppTest {

    /**
     * Read once when the class loads; the day tags and labels below are all derived from it.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void weekStripShowsThisWeeksIconsAndSwipesWithinTheMonthsWithEvents() throws Exception {
        // attribute1=1 and category5 off are the settings the icon counts below depend on.
        home("attribute", "attribute1=1&attribute2=0", "category", "category1=1&category2=1&category3=1&category4=1&category5=0");
        assertEquals("今週のイベント", text(R.id.week_label));
        List<DayView> week = days(page(R.id.week_scroll_view));
        // Weeks run from Sunday: on a Wednesday this is three days back, on a Sunday today itself.
        LocalDate sunday = TODAY.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        assertEquals(day(sunday), week.get(0).tag);
        assertEquals(day(sunday.plusDays(6)), week.get(6).tag);
        assertEquals(View.VISIBLE, day(week, TODAY).findViewById(R.id.today_view).getVisibility());
        // Picks a day that is not today: index 0 unless today is Sunday, then index 1.
        assertEquals(View.INVISIBLE, week.get(TODAY.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : 0).findViewById(R.id.today_view).getVisibility());

        // today: 市民まつり (3) and プラスチック (1), not 子育て相談 (2); +1: 燃えるごみ and 粗大ごみ (1, an icon each) and 市民まつり;
        // +3: 防災 (4, no own icon) and ごみ (1), the area, attribute, date3, birthday and category5 ones left out
        List<DayView> all = days(content(R.id.week_scroll_view));
        assertEquals(2, icons(day(all, TODAY)).size());
        assertEquals(3, icons(day(all, TODAY.plusDays(1))).size());
        assertEquals(2, icons(day(all, TODAY.plusDays(2))).size());
        List<ImageView> icons = icons(day(all, TODAY.plusDays(3)));
        assertEquals(2, icons.size());
        for (ImageView icon : icons) assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

        View touch = find(R.id.touch_week_scroll_view);
        // Dragging right to left over the touch layer moves to the next week.
        drag(touch, 250, 30, 50, 30);
        assertEquals("来週のイベント", text(R.id.week_label));
        assertEquals(day(sunday.plusDays(7)), days(page(R.id.week_scroll_view)).get(0).tag);

        // data:event has nothing in the month after next: the strip stops at the week of its first day
        LocalDate stop = TODAY.plusMonths(2).withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        // For example, if stop is eight Sundays after this week's Sunday, weeks is 8, the strip
        // takes eight swipes and reads 8週後のイベント.
        long weeks = ChronoUnit.WEEKS.between(sunday, stop);
        for (int i = 0; i < weeks; i++) drag(touch, 250, 30, 50, 30);
        assertEquals(weeks + "週後のイベント", text(R.id.week_label));
        assertEquals(day(stop), days(page(R.id.week_scroll_view)).get(0).tag);
    }

    @Test
    public void coverUpShowsTheMonthsWithEventsAndDownReturnsToThisWeek() throws Exception {
        home();
        drag(find(R.id.touch_week_scroll_view), 250, 30, 50, 30);
        assertEquals("来週のイベント", text(R.id.week_label));
        int todayIcons = icons(day(days(content(R.id.week_scroll_view)), TODAY)).size();

        // Dragging the cover upward opens the month calendar and resets the week strip to this
        // week.
        drag(find(R.id.cover_scroll_view), 160, 200, 160, 20);
        View touch = find(R.id.touch_calendar_scroll_view);
        assertEquals(View.VISIBLE, touch.getVisibility());
        assertEquals("今週のイベント", text(R.id.week_label));
        assertEquals(month(TODAY), text(page(R.id.calendar_scroll_view), R.id.month_label));
        assertEquals(todayIcons, icons(day(days(page(R.id.calendar_scroll_view)), TODAY)).size());

        // months with events: this one, the next, then (after a month without) the 3rd and 4th after
        drag(touch, 250, 150, 50, 150);
        assertEquals(month(TODAY.plusMonths(1)), text(page(R.id.calendar_scroll_view), R.id.month_label));
        drag(touch, 250, 150, 50, 150);
        assertEquals(month(TODAY.plusMonths(3)), text(page(R.id.calendar_scroll_view), R.id.month_label));
        // The month three ahead has one icon on its 10th.
        assertEquals(1, icons(day(days(page(R.id.calendar_scroll_view)), TODAY.plusMonths(3).withDayOfMonth(10))).size());

        // Dragging down closes the cover: its scroll returns to 0, the calendar's touch layer
        // hides and both pagers go back to the present.
        drag(touch, 160, 50, 160, 250);
        assertEquals(0, find(R.id.cover_scroll_view).getScrollY());
        assertEquals(View.INVISIBLE, touch.getVisibility());
        assertEquals(month(TODAY), text(page(R.id.calendar_scroll_view), R.id.month_label));
        assertEquals("今週のイベント", text(R.id.week_label));
    }

    @Test
    public void homeSwitchShowsChildCareEventsAndIsKept() throws Exception {
        home();
        Fragment before = screen();
        click(find(R.id.home_switch_right));
        // The switch builds a new screen fragment; waiting for a different fragment with loading
        // hidden keeps the old one from being read.
        Host.runUntil(() -> screen() != before && activity.loading.getVisibility() != View.VISIBLE);
        frames(1000);
        // The chosen side is saved in preferences as homeIndex 1.
        assertEquals(1, prefs().getInt("homeIndex", 0));
        assertEquals("今週の子育てイベント", text(R.id.week_label));
        List<DayView> all = days(content(R.id.week_scroll_view));
        assertEquals(1, icons(day(all, TODAY)).size());
        assertEquals(0, icons(day(all, TODAY.plusDays(1))).size());
        assertEquals(1, icons(day(all, TODAY.plusDays(4))).size());
    }

    @Test
    public void homeSwitchIsHiddenAndLeftWhenChildCareIsOff() throws Exception {
        // homeIndex 1 is saved first, so the test shows that with category2 off the screen puts it
        // back to 0 and hides the switch.
        prefs().edit().putInt("homeIndex", 1).commit();
        home("category", "category1=1&category2=0&category3=1&category4=1&category5=1");
        assertEquals(View.GONE, find(R.id.home_switch).getVisibility());
        assertEquals(0, prefs().getInt("homeIndex", 1));
        assertEquals("今週のイベント", text(R.id.week_label));
        // 市民まつり and プラスチック, where the child-care side would show 子育て相談 alone
        assertEquals(2, icons(day(days(content(R.id.week_scroll_view)), TODAY)).size());
    }

    @Test
    public void legendListsTheShownCategoriesWithTheirIcons() throws Exception {
        home("category", "category1=1&category2=1&category3=1&category4=0&category5=1");
        View legend = find(R.id.legend_view);
        // The legend starts hidden and appears only after its button and 200 ms of frames.
        assertEquals(View.INVISIBLE, legend.getVisibility());
        click(find(R.id.legend_button));
        frames(200);
        assertEquals(View.VISIBLE, legend.getVisibility());
        ListView list = (ListView) find(R.id.legend_list_view);
        assertEquals(Arrays.asList("一般", "ごみ", "子育て", "くらし", "その他"), texts(list));
        // くらし (3) has no image:3_colored_icon: it takes the default one
        for (int i = 0; i < list.getChildCount(); i++) assertNotNull(icon(list.getChildAt(i)));
        click(find(R.id.legend_close_button));
        assertEquals(View.INVISIBLE, legend.getVisibility());

        // the child-care side: 子育て (2) shows its own icon, as the week strip does for today's 子育て相談; 一般 the default
        Fragment before = screen();
        click(find(R.id.home_switch_right));
        Host.runUntil(() -> screen() != before && activity.loading.getVisibility() != View.VISIBLE);
        frames(1000);
        click(find(R.id.legend_button));
        frames(200);
        list = (ListView) find(R.id.legend_list_view);
        Bitmap childCare = ((BitmapDrawable) icons(day(days(content(R.id.week_scroll_view)), TODAY)).get(0).getDrawable()).getBitmap();
        // assertSame holds only if the legend row and the week strip's icon draw from one Bitmap
        // object; row 0 must use another.
        assertSame(childCare, icon(list.getChildAt(2)));
        assertNotSame(childCare, icon(list.getChildAt(0)));
    }

    private static Bitmap icon(View row) {
        // Reads the icon bitmap of a row; a row whose icon is not a BitmapDrawable fails with a
        // cast error.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon_view)).getDrawable()).getBitmap();
    }

    @Test
    public void topNewsOpensTheNewestShownNewsAndMarksItRead() throws Exception {
        File read = new File(filesDir(), "read.plist");
        // Marks news 2, 3, 11, 12 and 13 read before the start.
        Files.write(read.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array><string>news:2</string><string>news:3</string><string>news:11</string><string>news:12</string><string>news:13</string></array></plist>".getBytes(StandardCharsets.UTF_8));
        home("attribute", "attribute1=1&attribute2=0");
        // news 21 (area 2) and 22 (attribute1=2) are of the same day and sort first, but are not for this user; the other shown ones are read
        assertEquals("プラスチックごみの出し方が変わります", text(R.id.top_news_label));
        // Item 1 is not in read.plist, so the new mark shows.
        assertEquals(View.VISIBLE, find(R.id.new_image_view).getVisibility());

        click(find(R.id.to_top_news_view));
        assertTrue(modal() instanceof ArticleFragment);
        assertEquals("news", modal().getArguments().getString("viewCode"));
        assertEquals("1", ((HashMap<?, ?>) modal().getArguments().getSerializable("article")).get("itemID"));
        // Opening it adds news:1 to read.plist and hides the new mark.
        assertTrue(new String(Files.readAllBytes(read.toPath()), StandardCharsets.UTF_8).contains("news:1"));
        assertEquals(View.INVISIBLE, find(R.id.new_image_view).getVisibility());

        click(find(R.id.news_button));
        Host.runUntil(() -> screen() instanceof ItemFragment && activity.loading.getVisibility() != View.VISIBLE);
    }

    @Test
    public void noNewsReadsSoAndOpensNothing() throws Exception {
        home();
        // activity.fileNames maps the data:news code to the file it was saved as; that file is
        // overwritten with an empty array and the app started again, so home reads no news.
        File news = new File(filesDir(), activity.fileNames.get("data:news"));
        Files.write(news.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array></array></plist>".getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("ニュースがありません", text(R.id.top_news_label));
        assertEquals(View.INVISIBLE, find(R.id.new_image_view).getVisibility());
        click(find(R.id.to_top_news_view));
        // With no news, tapping the line opens no modal.
        assertNull(modal());
    }

    @Test
    public void dayWithIconsOpensItsEvents() throws Exception {
        home();
        List<DayView> week = days(page(R.id.week_scroll_view));
        // Only the first day without icons is tapped; if every day this week has icons the check
        // is skipped.
        for (DayView day : week) {
            if (icons(day).isEmpty()) {
                tap(day);
                assertNull(modal());
                break;
            }
        }
        tap(day(week, TODAY));
        assertTrue(modal() instanceof EventFragment);
        assertEquals("event", modal().getArguments().getString("viewCode"));
        // The day is passed as its yyyy.MM.dd string under the day argument.
        assertEquals(day(TODAY), modal().getArguments().getSerializable("day"));
    }

    @Test
    public void calendarDayOpensChildCareEventsWhenSwitchedRight() throws Exception {
        prefs().edit().putInt("homeIndex", 1).commit();
        home();
        // With homeIndex 1 saved, a day tapped in the opened calendar lists the child-care events.
        drag(find(R.id.cover_scroll_view), 160, 200, 160, 20);
        tap(day(days(page(R.id.calendar_scroll_view)), TODAY));
        assertTrue(modal() instanceof EventFragment);
        assertEquals("2/childEvent", modal().getArguments().getString("viewCode"));
        assertEquals(day(TODAY), modal().getArguments().getSerializable("day"));
    }

    @Test
    public void withoutTheAreaFileHomeShowsAWeekWithoutEvents() throws Exception {
        // Home must still show without the area file, as a week whose days carry no icons.
        serveWithout("data:area");
        home();
        assertEquals(View.VISIBLE, find(R.id.top_view).getVisibility());
        assertEquals("今週のイベント", text(R.id.week_label));
        assertEquals(0, icons(day(days(page(R.id.week_scroll_view)), TODAY)).size());
    }

    @Test
    public void withoutTheMenuFileClosingTheMenuShowsHome() throws Exception {
        serveWithout("data:menu");
        // Attributes, categories and area are saved so the launch goes to the home screen with no
        // settings stop.
        prefs().edit().putString("attribute", "attribute1=0&attribute2=0").putString("category", "category1=1&category2=1&category3=1&category4=1&category5=1").putString("areaID", "1").commit();
        activity = Host.launch(Host.launcherIntent());
        Host.runUntil(() -> screen() instanceof TopFragment);
        frames(1000);
        click(find(R.id.menu_button));
        // The back key is sent straight to the activity to close the menu opened above.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(1000);
        assertEquals(View.VISIBLE, find(R.id.top_view).getVisibility());
        assertEquals("今週のイベント", text(R.id.week_label));
    }

    /** Starts on the home screen and lets the opening animations play. */
    private void home(String... keyValues) throws Exception {
        startHome(keyValues);
        frames(1000);
    }

    private File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private View find(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return text(screen().getView(), id);
    }

    private static String day(LocalDate date) {
        // The same yyyy.MM.dd form as the DayView tags and the day argument.
        return date.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    }

    private static String month(LocalDate date) {
        // The month label form: year, 年, month without a leading zero, 月.
        return date.getYear() + "年" + date.getMonthValue() + "月";
    }

    private ViewGroup content(int scrollViewId) {
        // The scroll view's only child holds all pages side by side.
        return (ViewGroup) ((ViewGroup) find(scrollViewId)).getChildAt(0);
    }

    /** The page of the week or month pager that is shown. */
    private View page(int scrollViewId) {
        HorizontalScrollView scrollView = (HorizontalScrollView) find(scrollViewId);
        // Integer division of the scroll offset by the view width gives the page index: width 320
        // and scrollX 640 give page 2.
        return content(scrollViewId).getChildAt(scrollView.getScrollX() / scrollView.getWidth());
    }

    /**
     * Walks the tree depth first in child order and does not look inside a DayView.
     */
    private static List<DayView> days(View view) {
        List<DayView> days = new ArrayList<>();
        if (view instanceof DayView) days.add((DayView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) days.addAll(days(((ViewGroup) view).getChildAt(i)));
        }
        return days;
    }

    private static DayView day(List<DayView> days, LocalDate date) {
        for (DayView day : days) if (day.tag.equals(day(date))) return day;
        // A missing day fails the test with the date in its message.
        throw new AssertionError("no day " + date);
    }

    /** The category icons the code added to the day. */
    private static List<ImageView> icons(DayView day) {
        List<ImageView> icons = new ArrayList<>();
        // Only direct ImageView children count, so other child views of the day are not taken as
        // icons.
        for (int i = 0; i < day.getChildCount(); i++) if (day.getChildAt(i) instanceof ImageView) icons.add((ImageView) day.getChildAt(i));
        return icons;
    }

    /** Lets the device draw frames (scroll animations advance in draw) for the given time. */
    private void frames(int millis) {
        // One off-screen 320 by 480 bitmap receives every frame; its content is never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Steps of 100 ms: 1000 gives ten frames, and anything under 100 draws none.
        for (int i = 0; i < millis / 100; i++) {
            Host.run(100);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A finger moving fast across the view (view coordinates), as the window receives it. */
    private void drag(View view, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        // Converts view coordinates to window ones, since dispatchTouchEvent takes window
        // positions.
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        // Five moves 20 ms apart; a drag from x 250 to 50 passes 210, 170, 130 and 90 before
        // reaching 50.
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, at[0] + x0 + (x1 - x0) * i / 5, at[1] + y0 + (y1 - y0) * i / 5, 0));
        }
        // The up at 110 ms ends the gesture, and 600 ms of frames let the scroll settle.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
        frames(600);
    }

    /** A tap where the day is drawn, as the window receives it. */
    private void tap(DayView day) {
        int[] at = new int[2];
        day.getLocationInWindow(at);
        // Touches the centre of the day, in window coordinates.
        float x = at[0] + day.getWidth() / 2f, y = at[1] + day.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down with no move between acts as a tap, and a second of frames
        // lets a modal open.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1000);
    }
}
