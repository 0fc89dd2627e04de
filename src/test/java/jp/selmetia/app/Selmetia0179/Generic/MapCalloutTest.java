/*
 * Opens the whole-facility map and checks its markers, the callout each marker opens, and the
 * buttons inside a callout, which are reached by real touches on the map container. A second test
 * serves a content copy whose map point image will not decode and checks that the marker and
 * legend still appear. Markers come back in list order, and the tests pick them by index.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Real text heights (the default graphics give every line 35 px, which squeezes the route button to nothing). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapCalloutTest extends AppTest {

    @Test
    public void mapMarksFacilitiesAndRefugesWithCallouts() throws Exception {
        startHome();
        click(open("1/map").getView().findViewById(R.id.to_map_detail_control));
        GoogleMap map = MapTest.map(modal());
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        // The sixth marker has no title.
        assertEquals(Arrays.asList("回収拠点：回収ボックス（市役所前）", "公共施設：クリーンセンター", "公共施設：リサイクルプラザ",
                "回収拠点：古紙回収ステーション", "避難所：城内小学校", null), titles);

        Marker school = map.getMarkers().get(4);
        map.clickMarker(school);
        // With no location known yet, the distance line ends in a question mark.
        assertEquals(Arrays.asList("避難所：城内小学校", "岸城町5-1", "収容200人", "直線距離\n?"), texts(school.getInfoWindowView()).subList(0, 4));
        assertEquals(View.GONE, school.getInfoWindowView().findViewById(R.id.web_label).getVisibility());
        Marker unnamed = map.getMarkers().get(5);
        map.clickMarker(unnamed);
        // Clicking a marker without a title opens no callout.
        assertFalse(unnamed.isInfoWindowShown());

        Marker plaza = map.getMarkers().get(2);
        map.clickMarker(plaza);
        assertEquals(Arrays.asList("公共施設：リサイクルプラザ", "堺町2-5", "土日9:00-12:00", "http://www.example.jp/plaza/", "直線距離\n?"),
                texts(plaza.getInfoWindowView()).subList(0, 5));
        // Opening one callout closes the one shown before it.
        assertFalse(school.isInfoWindowShown());
        tapInCallout(map, plaza, R.id.route_button);
        // The expected string widens the float coordinates to double the same way the app does, so
        // its digits carry the same float rounding.
        assertEquals("http://maps.google.com/maps?daddr=" + (double) 34.465f + "," + (double) 135.375f + "&dirflg=d",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The route button leaves the callout open; only the close button hides it.
        assertTrue(plaza.isInfoWindowShown());
        tapInCallout(map, plaza, R.id.close_button);
        assertFalse(plaza.isInfoWindowShown());
    }

    @Test
    public void pointImageThatDoesNotDecodeLeavesTheLegendWhole() throws Exception {
        Path content = copyContent();
        Files.writeString(content.resolve("files/image/broken.png"), "not an image");
        // Only the map_point1 entry is pointed at the broken file; every other image stays as
        // copied.
        Files.writeString(content.resolve("list.plist"), Files.readString(content.resolve("list.plist"))
                .replace("<string>image:1/map_point1</string><key>name</key><string>image/blank.png</string>", "<string>image:1/map_point1</string><key>name</key><string>image/broken.png</string>"));
        // The edited copy is served instead of the default content, so the app reads the broken
        // image.
        Host.serve(content.toFile());
        startHome();
        click(open("1/map").getView().findViewById(R.id.to_map_detail_control));
        assertEquals("公共施設：クリーンセンター", MapTest.map(modal()).getMarkers().get(1).getTitle());
        // The legend still has four rows, as in the full map, so the failed image removes no row.
        assertEquals(4, ((ListView) modal().getView().findViewById(R.id.legend_list_view)).getCount());
        assertNotNull(((ImageView) modal().getView().findViewById(R.id.legend_button)).getDrawable());
    }

    /** Taps a button of the marker's open callout where it shows on the map (centred, its bottom 10 px above the marker): the touch goes through MapWrapperLayout. */
    private void tapInCallout(GoogleMap map, Marker marker, int id) {
        // The button's point on screen is rebuilt by hand, starting from its centre and adding the
        // left and top of each view from the button up to the callout window.
        View window = marker.getInfoWindowView();
        View button = window.findViewById(id);
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        for (View v = button; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // The window is then placed as the map draws it. For a 200 by 150 px window with the
        // marker at (540, 800), a button centre at (100, 120) inside the window lands at (540 −
        // 100 + 100, 800 − 150 − 10 + 120) = (540, 760).
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        x += p.x - window.getWidth() / 2f;
        y += p.y - window.getHeight() - 10;
        View wrapper = modal().getView().findViewById(R.id.map_container);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 100 ms apart, make a short tap. The pause afterwards
        // gives the button's action time to finish before the caller checks.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(300);
    }
}
