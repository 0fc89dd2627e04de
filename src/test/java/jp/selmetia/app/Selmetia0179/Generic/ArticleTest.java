/*
 * Robolectric tests for the article screen and its image views. An event article shows its dates,
 * place and link, records itself as read, and opens a map and its picture. After asking for
 * permission, it adds itself to the calendar. Calendar writes go to the Host.calendar() tables,
 * where the tests read back the event and reminder rows. Timed events use Asia/Tokyo times, while
 * date-only events use whole UTC days that end at the next midnight. Other tests check the news
 * article's way to the news list, and that a picture loads only once, also after its fragment is
 * rebuilt from saved state.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Global.ItemFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class ArticleTest extends AppTest {

    private String day(int days) {
        // Gives the date a number of days from now, in the yyyy.MM.dd form the date button shows;
        // the long literal keeps days times 86400000 from overflowing int.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    @Test
    public void eventArticleShowsItsDetailsMapPictureAndAddsItToTheCalendar() throws Exception {
        startHome();
        open("event");
        ListView list = (ListView) screen().getView().findViewById(R.id.item_list_view);
        tapRow(list, subjects(list).indexOf("市民まつり"));
        View v = modal().getView();
        Button date = (Button) v.findViewById(R.id.date_button);
        // The event runs from today to two days on, 10:00 to 16:00, since the test content dates
        // events relative to today.
        assertEquals(day(0) + "〜" + day(2) + "（10:00〜16:00）", date.getText().toString());
        assertTrue(texts(v).containsAll(List.of("イベント", "市民まつり", "市民会館", "本町1-1")));
        assertEquals("https://example.jp/matsuri", ((TextView) v.findViewById(R.id.text_view)).getUrls()[0].getURL());
        // Opening the article records event:103 in read.plist.
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "read.plist").toPath())).contains("<string>event:103</string>"));

        click(v.findViewById(R.id.map_button));
        // The map intent is a geo query with the place's coordinates and its URI-encoded name.
        assertEquals("geo:0,0?q=34.4607,135.3706(" + Uri.encode("市民会館") + ")", shadowOf(activity).getNextStartedActivity().getData().toString());

        click(v.findViewById(R.id.image_button));
        assertTrue(modal() instanceof ImageFragment);
        WebView picture = (WebView) modal().getView().findViewById(R.id.web_view);
        String html = shadowOf(picture).getLastLoadDataWithBaseURL().data;
        // The picture page allows zooming and points at the cover image file.
        assertTrue(html.contains("user-scalable=yes") && html.contains("file://" + activity.getFilesDir() + "/image/cover.png"));
        click(modal().getView().findViewById(R.id.close_button));
        // Closing the picture returns to the article.
        assertTrue(modal() instanceof ArticleFragment);

        click(date);
        // The first tap only requests calendar permission and inserts nothing yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Both results are 0, PERMISSION_GRANTED, so delivering them performs the pending insert.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Host.run(600);
        assertEquals("「マイカレンダー」にイベントを登録しました。", shadowOf(dialog()).getTitle().toString());
        ContentValues event = Host.calendar().table(CalendarContract.Events.CONTENT_URI).get(0);
        assertEquals("市民まつり", event.getAsString("title"));
        assertEquals("本町1-1", event.getAsString("eventLocation"));
        assertEquals("Asia/Tokyo", event.getAsString("eventTimezone"));
        // A timed event is not all-day and goes into calendar id 1.
        assertEquals(0, (int) event.getAsInteger("allDay"));
        assertEquals(1, (int) event.getAsInteger("calendar_id"));
        ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        // Start is today at 10:00 and end is two days later at 16:00, both as Tokyo time.
        assertEquals(LocalDate.now().atTime(10, 0).atZone(tokyo).toInstant().toEpochMilli(), (long) event.getAsLong("dtstart"));
        assertEquals(LocalDate.now().plusDays(2).atTime(16, 0).atZone(tokyo).toInstant().toEpochMilli(), (long) event.getAsLong("dtend"));
        ContentValues reminder = Host.calendar().table(CalendarContract.Reminders.CONTENT_URI).get(0);
        // The reminder row points at the inserted event and alerts 10 minutes before it.
        assertEquals(event.getAsLong("_id"), reminder.getAsLong("event_id"));
        assertEquals(10, (int) reminder.getAsInteger("minutes"));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, (int) reminder.getAsInteger("method"));
        dialog().dismiss();

        // a date-only event: all day, in UTC
        click(v.findViewById(R.id.back_button));
        tapRow(list, subjects(list).indexOf("春の花まつり"));
        // Permission is already granted, so one tap inserts directly.
        click(modal().getView().findViewById(R.id.date_button));
        assertEquals("「マイカレンダー」にイベントを登録しました。", shadowOf(dialog()).getTitle().toString());
        event = Host.calendar().table(CalendarContract.Events.CONTENT_URI).get(1);
        assertEquals("春の花まつり", event.getAsString("title"));
        assertEquals(1, (int) event.getAsInteger("allDay"));
        assertEquals("UTC", event.getAsString("eventTimezone"));
        // The event falls on the 10th of the month three months on; it ends at the next UTC
        // midnight, one day after its start.
        LocalDate day = LocalDate.now().plusMonths(3).withDayOfMonth(10);
        assertEquals(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) event.getAsLong("dtstart"));
        assertEquals(day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) event.getAsLong("dtend"));
        dialog().dismiss();

        // no calendar that the user owns and shows
        Host.calendar().table(CalendarContract.Calendars.CONTENT_URI).get(0).put("visible", 0);
        click(modal().getView().findViewById(R.id.date_button));
        assertEquals("カレンダーへのイベント登録に失敗しました。", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void newsArticleFromTheHomeScreenLeadsToTheNewsList() throws Exception {
        startHome();
        // The home screen's top news opens as an article modal.
        click(screen().getView().findViewById(R.id.to_top_news_view));
        View v = modal().getView();
        assertTrue(modal() instanceof ArticleFragment);
        // A news article disables its date button and shows the news button.
        assertFalse(v.findViewById(R.id.date_button).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.news_button).getVisibility());
        click(v.findViewById(R.id.news_button));
        // Waits until the item list is on top and the loading indicator is no longer visible.
        Host.runUntil(() -> screen() instanceof ItemFragment && activity.loading.getVisibility() != View.VISIBLE);
    }

    @Test
    public void allDayEventOverTwoDaysEndsAtTheMidnightAfterItsLastDay() throws Exception {
        Path content = copyContent(), events = content.resolve("files/event.plist");
        // Prepends an event with no times whose dates are placeholders for 20 and 21 days on, so
        // it is all-day over two days.
        Files.writeString(events, Files.readString(events).replace("<array>", "<array><dict><key>itemID</key><string>211</string><key>date</key><string>{{date+20}}</string>"
                + "<key>date2</key><string>{{date+21}}</string><key>category</key><string>3</string><key>subject</key><string>市民作品展</string></dict>"));
        Host.serve(content.toFile());
        startHome();
        // Permissions are granted up front, so the first tap inserts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        open("event");
        ListView list = (ListView) screen().getView().findViewById(R.id.item_list_view);
        tapRow(list, subjects(list).indexOf("市民作品展"));
        click(modal().getView().findViewById(R.id.date_button));
        ContentValues event = Host.calendar().table(CalendarContract.Events.CONTENT_URI).get(0);
        assertEquals(1, (int) event.getAsInteger("allDay"));
        assertEquals(LocalDate.now().plusDays(20).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) event.getAsLong("dtstart"));
        // The end is the midnight after the last day: day 21 ends at day 22, 00:00 UTC.
        assertEquals(LocalDate.now().plusDays(22).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), (long) event.getAsLong("dtend"));
    }

    @Test
    public void pictureIsLoadedOnceNotAgainOnEachLayout() throws Exception {
        startHome();
        open("event");
        ListView list = (ListView) screen().getView().findViewById(R.id.item_list_view);
        tapRow(list, subjects(list).indexOf("市民まつり"));
        click(modal().getView().findViewById(R.id.image_button));
        WebView picture = (WebView) modal().getView().findViewById(R.id.web_view);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(picture).getLastLoadDataWithBaseURL();
        // A global layout must not reload the page; assertSame checks that the last load record is
        // still the same object.
        picture.getViewTreeObserver().dispatchOnGlobalLayout();
        assertSame(load, shadowOf(picture).getLastLoadDataWithBaseURL());
    }

    @Test
    public void image2ShowsItsFileOnceAlsoWhenTheSystemRecreatesIt() throws Exception {
        startHome();
        Image2Fragment image = new Image2Fragment();
        // The image path is set on the field before the fragment is added.
        image.path = activity.getFilesDir() + "/image/cover.png";
        activity.addModal2(image);
        Host.run(600);
        // a new instance with only the saved state, as the system re-creates it
        Image2Fragment again = new Image2Fragment();
        // saveFragmentInstanceState needs the fragment still in the manager, so it runs before
        // removeModal2.
        again.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(image));
        activity.removeModal2(image);
        activity.addModal2(again);
        Host.run(600);
        WebView picture = (WebView) again.getView().findViewById(R.id.web_view);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(picture).getLastLoadDataWithBaseURL();
        // The rebuilt fragment takes the path from saved state and loads an img page pointing at
        // it.
        assertTrue(load.data.contains("<img src=\"file://" + image.path + "\""));
        picture.getViewTreeObserver().dispatchOnGlobalLayout();
        assertSame(load, shadowOf(picture).getLastLoadDataWithBaseURL());
    }
}
