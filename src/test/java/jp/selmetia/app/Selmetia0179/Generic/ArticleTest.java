package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Global.ItemFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ArticleTest extends AppTest {

    /** The device's calendar, with one owned calendar unless none. */
    public static class CalendarProvider extends ContentProvider {
        static boolean none;
        static ContentValues event;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "calendar_displayName"});
            if (!none) cursor.addRow(new Object[]{3, "マイカレンダー"});
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().endsWith("events")) event = values;
            return ContentUris.withAppendedId(uri, 9);
        }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private String day(int days) {
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    @Test
    public void eventArticleShowsItsDetailsMapPictureAndAddsItToTheCalendar() throws Exception {
        CalendarProvider.none = false;
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        startHome();
        open("event");
        ListView list = (ListView) screen().getView().findViewById(R.id.item_list_view);
        tapRow(list, subjects(list).indexOf("市民まつり"));
        View v = modal().getView();
        Button date = (Button) v.findViewById(R.id.date_button);
        assertEquals(day(0) + "〜" + day(2) + "（10:00〜16:00）", date.getText().toString());
        assertTrue(texts(v).containsAll(List.of("イベント", "市民まつり", "市民会館", "本町1-1")));
        assertEquals("https://example.jp/matsuri", ((TextView) v.findViewById(R.id.text_view)).getUrls()[0].getURL());
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "read.plist").toPath())).contains("<string>event:103</string>"));

        click(v.findViewById(R.id.map_button));
        assertEquals("geo:0,0?q=34.4607,135.3706(市民会館)", shadowOf(activity).getNextStartedActivity().getData().toString());

        click(v.findViewById(R.id.image_button));
        assertTrue(modal() instanceof ImageFragment);
        WebView picture = (WebView) modal().getView().findViewById(R.id.web_view);
        String html = shadowOf(picture).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("user-scalable=yes") && html.contains("file://" + activity.getFilesDir() + "/image/cover.png"));
        click(modal().getView().findViewById(R.id.close_button));
        assertTrue(modal() instanceof ArticleFragment);

        click(date);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Host.run(600);
        assertEquals("「マイカレンダー」にイベントを登録しました。", shadowOf(dialog()).getTitle().toString());
        assertEquals("市民まつり", CalendarProvider.event.getAsString("title"));
        assertEquals("本町1-1", CalendarProvider.event.getAsString("eventLocation"));

        dialog().dismiss();
        CalendarProvider.none = true;
        click(date);
        assertEquals("カレンダーへのイベント登録に失敗しました。", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void newsArticleFromTheHomeScreenLeadsToTheNewsList() throws Exception {
        startHome();
        click(screen().getView().findViewById(R.id.to_top_news_view));
        View v = modal().getView();
        assertTrue(modal() instanceof ArticleFragment);
        assertFalse(v.findViewById(R.id.date_button).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.news_button).getVisibility());
        click(v.findViewById(R.id.news_button));
        Host.runUntil(() -> screen() instanceof ItemFragment && activity.loading.getVisibility() != View.VISIBLE);
    }
}
