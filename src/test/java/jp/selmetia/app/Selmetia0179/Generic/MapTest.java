/*
 * Covers the garbage facility map: its start page with a category list, the facility list of a
 * category, and the full map modal with markers, legend and callouts. It also covers location
 * permission and distance, a device without Play services, and how-to links that open any of these
 * screens. Screens are reached through AppTest helpers and row taps, and the map is read through
 * the asynchronous getMapAsync callback. The map helper is also used by MapCalloutTest.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class MapTest extends AppTest {

    @Test
    public void startPageOpensCategoryFacilitiesAndWholeMap() throws Exception {
        startHome();
        View list = open("1/map").getView();
        assertEquals(Arrays.asList("ごみ施設マップ", "地図で見る", "すべての施設を地図で表示", "ごみ処理施設", "リサイクル施設"), texts(list));
        // The banner image is checked by the height of its bitmap, 200 px.
        assertEquals(200, bitmapHeight((ImageView) list.findViewById(R.id.map_image_view)));

        tapRow(list, R.id.category_list_view, 1);
        assertTrue(modal() instanceof MapAddressFragment);
        // Category row 1 lists only its own facilities, so the plant of the other category is
        // absent.
        assertTrue(texts(modal().getView()).containsAll(Arrays.asList("リサイクルプラザ", "古紙回収ステーション")));
        assertFalse(texts(modal().getView()).contains("クリーンセンター"));
        click(modal().getView().findViewById(R.id.back_button));

        click(list.findViewById(R.id.to_map_detail_control));
        assertTrue(modal() instanceof MapDetailFragment);
        // INVISIBLE here means the map was created and the fallback label stays hidden.
        assertEquals(View.INVISIBLE, modal().getView().findViewById(R.id.no_map_label).getVisibility());
        GoogleMap map = map(modal());
        assertEquals(6, map.getMarkers().size());
        // The full map opens with no callout shown and the camera centred on the given point.
        for (Marker marker : map.getMarkers()) assertFalse(marker.isInfoWindowShown());
        assertOnCamera(map, new LatLng(34.4606811, 135.370638));
    }

    @Test
    public void facilitiesGroupUnderLegendNamesAndOpenTheirMap() throws Exception {
        startHome();
        tapRow(open("1/map").getView(), R.id.category_list_view, 0);
        View facilities = modal().getView();
        // Each legend name is a header row followed by its facilities' name and address.
        assertEquals(Arrays.asList("ごみ施設マップ", "戻る", "公共施設", "クリーンセンター", "港緑町3-1", "回収拠点", "回収ボックス（市役所前）", "岸城町7-1"), texts(facilities));

        // Position 3 is the collection box: 0 is the 公共施設 header, 1 the plant, 2 the 回収拠点 header
        // and 3 the box.
        tapRow(facilities, R.id.address_list_view, 3);
        assertTrue(modal() instanceof MapDetailFragment);
        GoogleMap map = map(modal());
        Marker box = map.getMarkers().get(0);
        // Opening from a facility row shows that marker's callout at once and centres the camera
        // on it.
        assertTrue(box.isInfoWindowShown());
        assertEquals("回収拠点：回収ボックス（市役所前）", text(box, R.id.name_label));
        assertOnCamera(map, box.getPosition());
    }

    @Test
    public void legendButtonTogglesLegendWithPointIcons() throws Exception {
        openWholeMap();
        View view = modal().getView();
        View legend = view.findViewById(R.id.legend_view);
        assertNotNull(((ImageView) view.findViewById(R.id.legend_button)).getDrawable());
        click(view.findViewById(R.id.legend_button));
        assertEquals(View.VISIBLE, legend.getVisibility());
        ListView list = (ListView) view.findViewById(R.id.legend_list_view);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.type_label)).getText() + " " + bitmapHeight((ImageView) row.findViewById(R.id.icon_view)));
        }
        // point images are scaled to 20 px (101 by its -2 image); an ID without one shows point0 as it is (44 px)
        assertEquals(Arrays.asList("公共施設 20", "回収拠点 20", "その他 44", "避難所 20"), rows);
        click(view.findViewById(R.id.legend_close_button));
        assertEquals(View.INVISIBLE, legend.getVisibility());
    }

    @Test
    public void locationAfterPermissionGivesCalloutDistance() throws Exception {
        startHome();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A last known fix is set before the map opens, but the callout shows no distance until
        // permission is granted.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(34.4660, 135.3750));
        tapRow(open("1/map").getView(), R.id.category_list_view, 1);
        tapRow(modal().getView(), R.id.address_list_view, 1);
        GoogleMap map = map(modal());
        Marker plaza = map.getMarkers().get(2);
        assertEquals("直線距離\n?", text(plaza, R.id.distance_label));
        // Before permission is granted, the distance stays unknown and the my-location layer is
        // off.
        assertFalse(map.isMyLocationEnabled());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fine and coarse location are asked for together in one request.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is fed to the activity by hand, with 0, which is
        // PackageManager.PERMISSION_GRANTED, for both permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Host.run(500);
        assertTrue(map.isMyLocationEnabled());
        // The fix lies 0.001° of latitude north of the plaza at 34.465, 135.375, about 111 m,
        // which the label rounds to 約110m.
        assertEquals("直線距離\n約110m", text(plaza, R.id.distance_label));

        shadowOf(locationManager).simulateLocation(fix(34.4850, 135.3750));
        Host.run(500);
        // The new fix lies 0.020° north, about 2.2 km, so the label switches to kilometres while
        // the camera stays on the plaza.
        assertEquals("直線距離\n約2.2km", text(plaza, R.id.distance_label));
        assertOnCamera(map, plaza.getPosition());
    }

    @Test
    public void withoutPlayServicesNoMapLabelShows() throws Exception {
        // The status is static, so finally puts it back; otherwise a failed assertion here would
        // leave the map missing in every later test.
        GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
        try {
            openWholeMap();
            assertEquals(View.VISIBLE, modal().getView().findViewById(R.id.no_map_label).getVisibility());
            // Without Play services, no map fragment is added to the container.
            assertNull(modal().getChildFragmentManager().findFragmentById(R.id.map_container));
        } finally {
            GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void howToLinksOpenMapFacilitiesOrStartPage() throws Exception {
        startHome();
        HashMap<String, String> type = new HashMap<String, String>();
        type.put("typeID", "1");
        type.put("name", "古紙");
        type.put("example", "新聞・雑誌");
        // The three braced texts are the link texts, and links gives their targets in the same
        // order, as the opened list checks below.
        type.put("howto", "{古紙回収ステーション}か{リサイクル施設}へ。{施設マップ}も見てください。");
        type.put("links", "1/map-2-7,1/map-2-9,1/map-0-0");
        Bundle bundle = new Bundle();
        bundle.putSerializable("typeItem", type);
        bundle.putBoolean("pushed", true);
        bundle.putString("viewCode", "1/type");
        Fragment howTo = new TypeDetailFragment();
        howTo.setArguments(bundle);
        // The how-to fragment is added directly as a modal instead of being reached by taps.
        activity.addModal(howTo);
        Host.run(1000);

        WebView web = (WebView) howTo.getView().findViewById(R.id.howto_web_view);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page.data);
        List<Fragment> opened = new ArrayList<Fragment>();
        while (link.find()) {
            // Each href is resolved against the page's base URL before the client is asked about
            // it.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.baseUrl + link.group(1));
            Host.run(1000);
            opened.add(modal());
            if (modal() instanceof MapDetailFragment) {
                Marker paper = map(modal()).getMarkers().get(3);
                assertTrue(paper.isInfoWindowShown());
                assertEquals("回収拠点：古紙回収ステーション", text(paper, R.id.name_label));
            }
            if (modal() instanceof MapAddressFragment) {
                assertTrue(texts(modal().getView()).containsAll(Arrays.asList("リサイクルプラザ", "古紙回収ステーション")));
            }
            // Going back from each target must land on the how-to again, so every link starts from
            // the same page.
            click(modal().getView().findViewById(R.id.back_button));
            assertTrue(modal() == howTo);
        }
        assertEquals(3, opened.size());
        assertTrue(opened.get(0) instanceof MapDetailFragment);
        assertTrue(opened.get(1) instanceof MapAddressFragment);
        assertTrue(opened.get(2) instanceof MapListFragment);
    }

    private void openWholeMap() throws Exception {
        startHome();
        click(open("1/map").getView().findViewById(R.id.to_map_detail_control));
    }

    /** The stand-in map of a shown MapDetailFragment. */
    static GoogleMap map(Fragment detail) {
        // The inner map fragment sits in the detail fragment's child manager under map_container.
        SupportMapFragment inner = (SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map_container);
        // The one-element array holds the map the callback hands over, since a lambda can only
        // assign into an effectively final variable's contents.
        final GoogleMap[] map = new GoogleMap[1];
        inner.getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync delivers the map through its callback, so the holder is read only after
        // Host.run; reading it at once could give null.
        Host.run(100);
        return map[0];
    }

    private static void tapRow(View screen, int listId, int position) {
        ((ListView) screen.findViewById(listId)).performItemClick(null, position, 0);
        Host.run(1000);
    }

    private static String text(Marker marker, int id) {
        return ((TextView) marker.getInfoWindowView().findViewById(id)).getText().toString();
    }

    private static int bitmapHeight(ImageView view) {
        // The cast to BitmapDrawable also checks that the image is a decoded bitmap.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The camera is on the point: it shows at the centre of the map. */
    private void assertOnCamera(GoogleMap map, LatLng point) {
        View wrapper = modal().getView().findViewById(R.id.map_container);
        Point p = map.getProjection().toScreenLocation(point);
        // A 1 px tolerance absorbs rounding of the projected point; for a 1080 px wide container,
        // x must fall between 539 and 541.
        assertEquals(wrapper.getWidth() / 2.0, p.x, 1);
        assertEquals(wrapper.getHeight() / 2.0, p.y, 1);
    }
}
