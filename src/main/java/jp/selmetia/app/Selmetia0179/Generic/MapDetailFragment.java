/*
 * Shows a Google map of points read from plist data files, with a legend panel, custom info
 * windows and a live straight-line distance from the device. onCreateView scales every view by the
 * screen width over 320, sets the title from the menu file, builds the legend images and list, and
 * then calls the activity's Google Play check. initialize, given whether Google Play is supported,
 * either shows the no-map label or adds the nested map fragment. That static nested class reaches
 * this fragment through the static that field to fill its map, location request and client, and
 * places one marker per address. Location callbacks keep the location field current and rewrite
 * the focused marker's snippet so that its reopened info window shows the new distance.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

/**
 * Acts as the map's marker-click listener and info-window adapter and as the location client's
 * connection and location listener, so every callback arrives on this one instance.
 */
public class MapDetailFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter {

    /**
     * Static so the static InnerMapFragment can use it; set in onAttach, before onCreateView reads
     * the container size from it.
     */
    private static MainActivity mainActivity;
    private static MapWrapperLayout mapWrapperLayout;
    /**
     * Points at the most recently created instance; InnerMapFragment reaches every instance field
     * through it, so it must be set before the inner fragment's onCreateView runs.
     */
    private static MapDetailFragment that;
    /**
     * Names which data set is shown and forms the fileNames keys, such as "data:" + viewCode +
     * "_legend" and "image:" + viewCode + "_point0".
     */
    private static String viewCode;

    /**
     * Maps keys such as "data:menu" to file names inside the activity's files directory.
     */
    private HashMap<String, String> fileNames;
    private GoogleMap map;
    /**
     * categoryID and addressID index the outer and inner lists of the marker data; their pair
     * picks the marker that opens focused.
     */
    private int width, height, categoryID, addressID;
    private TextView noMapLabel;
    /**
     * Scale from a 320-pixel-wide design to the real container width; with a width of 1080 it is
     * 3.375, and every layout size, margin and text size is multiplied by it.
     */
    private float factor;
    /**
     * Keys are "0" for the unscaled fallback icon, a legend ID for a scaled icon (or an unscaled
     * one when the ID is over 100), and "<id>-2" for the scaled icon of an ID over 100.
     */
    private HashMap<String, Object> mapLegendImages;
    private FrameLayout legendView;
    /**
     * Legend ID to legend name; marker titles start with this name.
     */
    private HashMap<String, String> mapLegendTypes;
    private ArrayAdapter<Object> adapter;
    /**
     * Marker whose info window is kept current with the distance; null until a titled marker is
     * focused or clicked.
     */
    private Marker focusedMarker;

    private LocationRequest mLocationRequest;
    private GoogleApiClient mLocationClient;
    /**
     * Latest device fix; null means no fix yet, which makes the first fix recenter the camera and
     * makes getDistance return "?".
     */
    private Location location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_detail, container, false);
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.f;

        categoryID = getArguments().getInt("categoryID");
        addressID = getArguments().getInt("addressID");

        FrameLayout toolBar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Toolbar height is scaled, but its width is kept as the layout gives it.
        toolBar.setLayoutParams(new LinearLayout.LayoutParams(toolBar.getLayoutParams().width, (int) (toolBar.getLayoutParams().height * factor)));
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        noMapLabel = (TextView) view.findViewById(R.id.no_map_label);
        noMapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noMapLabel.getTextSize() * factor);

        legendView = (FrameLayout) view.findViewById(R.id.legend_view);
        final ImageButton legendButton = (ImageButton) view.findViewById(R.id.legend_button);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (legendButton.getLayoutParams().width * factor), (int) (legendButton.getLayoutParams().height * factor));
        params.gravity = Gravity.BOTTOM + Gravity.RIGHT;
        params.setMargins(0, 0, (int) (((ViewGroup.MarginLayoutParams) legendButton.getLayoutParams()).rightMargin * factor), (int) (((ViewGroup.MarginLayoutParams) legendButton.getLayoutParams()).bottomMargin * factor));
        legendButton.setLayoutParams(params);
        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLegend();
            }
        });
        Button legendCloseButton = (Button) view.findViewById(R.id.legend_close_button);
        params = new FrameLayout.LayoutParams((int) (legendCloseButton.getLayoutParams().width * factor), (int) (legendCloseButton.getLayoutParams().height * factor));
        params.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 0, 0, (int) (((ViewGroup.MarginLayoutParams) legendCloseButton.getLayoutParams()).bottomMargin * factor));
        legendCloseButton.setLayoutParams(params);
        legendCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendCloseButton.getTextSize() * factor);
        legendCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLegend();
            }
        });

        mapWrapperLayout = (MapWrapperLayout) view.findViewById(R.id.map_container);

        fileNames = mainActivity.fileNames;
        viewCode = getArguments().getString("viewCode");
        adapter = null;
        try {
            PlistParser parser = new PlistParser();
            // Parse errors for missing files or entries fall to the catch below, which skips the
            // rest of this block; adapter then stays null, and toggleLegend checks for that.
            ArrayList menu = (ArrayList) parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // Every menu entry whose code matches sets the title, so the last match wins.
            for (int i = 0; i < menu.size(); i++) {
                if (((String) ((HashMap) menu.get(i)).get("code")).equals(viewCode))  {
                    titleLabel.setText((CharSequence) ((HashMap) menu.get(i)).get("name"));
                }
            }
            parser = new PlistParser();
            ArrayList legend = (ArrayList) parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode + "_legend")));
            mapLegendImages = new HashMap<>();
            mapLegendTypes = new HashMap<>();
            // Fallback icon at its own size, used wherever a legend ID has no image of its own.
            mapLegendImages.put("0", mainActivity.decodeFile("image:" + viewCode + "_point0"));
            for (int i = 0; i < legend.size(); i++) {
                String legendID = (String) ((HashMap) legend.get(i)).get("mapLegendID");
                String id = legendID;
                // IDs over 100 keep their scaled icon under "<id>-2"; for example "105" gives
                // "105-2" and "7" stays "7".
                if (Integer.parseInt(legendID) > 100) {
                    id += "-2";
                }
                Bitmap point = mainActivity.decodeFile("image:" + viewCode + "_point" + id);
                if (point != null) {
                    // Icons are scaled to 20 by 20 design pixels; a missing image leaves no entry,
                    // so lookups fall back to "0".
                    mapLegendImages.put(id, Bitmap.createScaledBitmap(point, (int) (20 * factor), (int) (20 * factor), false));
                }
                if (Integer.parseInt(legendID) > 100) {
                    // For IDs over 100 the unscaled image is also stored under the plain ID when
                    // the file is listed; markers look icons up by the plain ID.
                    if (fileNames.containsKey("image:" + viewCode + "_point" + legendID)) {
                        mapLegendImages.put(legendID, mainActivity.decodeFile("image:" + viewCode + "_point" + legendID));
                    }
                }
                ((HashMap) mapLegendTypes).put(legendID, ((HashMap) legend.get(i)).get("name"));
            }

            FrameLayout backgroundView = (FrameLayout) view.findViewById(R.id.legend_background_view);
            FrameLayout.LayoutParams prms = (FrameLayout.LayoutParams) backgroundView.getLayoutParams();
            prms.setMargins((int) (prms.leftMargin * factor), (int) (prms.topMargin * factor), (int) (prms.rightMargin * factor), (int) (prms.bottomMargin * factor));
            backgroundView.setLayoutParams(prms);

            ListView legendListView = (ListView) view.findViewById(R.id.legend_list_view);
            prms = (FrameLayout.LayoutParams) legendListView.getLayoutParams();
            prms.setMargins((int) (prms.leftMargin * factor), (int) (prms.topMargin * factor), (int) (prms.rightMargin * factor), (int) (prms.bottomMargin * factor));
            legendListView.setLayoutParams(prms);
            // Layout resource 0 is never inflated, because getView inflates its own cell;
            // isEnabled returning false leaves the rows inert.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, legend) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Size and text scaling run only when a cell is first inflated, because
                    // recycled cells are already scaled and scaling them again would compound the
                    // factor.
                    if (convertView == null) {
                        convertView = mainActivity.getLayoutInflater().inflate(R.layout.map_legend_cell, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams((int) (240 * factor), (int) (36 * factor)));
                        TextView t = (TextView) convertView.findViewById(R.id.type_label);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * factor);
                    }
                    HashMap item = (HashMap) getItem(position);
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.icon_view);
                    String id = (String) item.get("mapLegendID");
                    if (Integer.parseInt(id) > 100) {
                        id += "-2";
                    }
                    // Uses the same "-2" key rule as the loading loop, so the legend shows the
                    // scaled icon, or the "0" image when there is none.
                    imageView.setImageBitmap(mapLegendImages.containsKey(id) ? (Bitmap) mapLegendImages.get(id) : (Bitmap) mapLegendImages.get("0"));
                    ((TextView) convertView.findViewById(R.id.type_label)).setText((CharSequence) item.get("name"));
                    return convertView;
                }
            };
            legendListView.setAdapter(adapter);

            legendButton.setImageBitmap(mainActivity.decodeFile("image:" + viewCode + "_legend"));
        } catch (FileNotFoundException | NullPointerException e) {
        }

        Button backButton = (Button) view.findViewById(R.id.back_button);

        // Turns the right arrow into a left-pointing back icon by rotating it 180 degrees; SRC_IN
        // then paints the tint color only where the arrow has pixels.
        Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix mtrx = new Matrix();
        mtrx.postRotate(180);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtrx, true);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable icon = new BitmapDrawable(mainActivity.getResources(), bmp);
        // Bounds are a third of the scaled bitmap size, so at factor 3 a 60-pixel arrow is drawn
        // at 60.
        icon.setBounds(0, 0, (int) (bmp.getWidth() * factor / 3), (int) (bmp.getHeight() * factor / 3));
        backButton.setCompoundDrawables(icon, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes this screen through the activity, passing the current instance
                        // held in that.
                        mainActivity.removeModal(that);
                    }
                }
        );

        // Set before the Google Play check, since the nested map fragment depends on it.
        that = this;
        map = null;

        noMapLabel.setVisibility(View.INVISIBLE);
        mainActivity.checkGooglePlayAvailability();

        return view;
    }

    /**
     * Without Google Play the no-map label is shown and no map fragment is created; otherwise the
     * map goes into the wrapper layout found in onCreateView.
     */
    public void initialize(boolean googlePlaySupported) {
        if (!googlePlaySupported) {
            noMapLabel.setVisibility(View.VISIBLE);
            return;
        }

        InnerMapFragment mapFragment = new InnerMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
    }

    /**
     * Static nested map fragment; it has no outer reference of its own and works through the
     * static fields.
     */
    public static class InnerMapFragment extends SupportMapFragment implements OnMapReadyCallback {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Clearing the old fix makes the next fix recenter the camera unless a marker is
            // focused.
            that.location = null;
            getMapAsync(this);
            // Updates every 5 s, at most every 1 s, and only after a move of at least 10 m.
            that.mLocationRequest = LocationRequest.create();
            that.mLocationRequest.setInterval(5000);
            that.mLocationRequest.setFastestInterval(1000);
            that.mLocationRequest.setSmallestDisplacement(10);
            // The client is built but not connected here; onStart connects it once permissions
            // allow.
            that.mLocationClient = new GoogleApiClient.Builder(mainActivity)
                    .addConnectionCallbacks(that)
                    .addOnConnectionFailedListener(that)
                    .addApi(LocationServices.API)
                    .build();
            return view;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            that.map = googleMap;
            if (that.map != null) {
                // The wrapper gets an offset of 10 design pixels scaled by factor, for the info
                // windows it later receives through setMarkerWithInfoWindow.
                mapWrapperLayout.init(that.map, (int) (10 * that.factor));
                that.map.getUiSettings().setZoomControlsEnabled(false);
                // Zoom is set first; the later camera moves change only the center and keep this
                // level.
                that.map.moveCamera(CameraUpdateFactory.zoomTo(18));
                that.focusedMarker = null;

                try {
                    PlistParser parser = new PlistParser();
                    ArrayList markers = (ArrayList) parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + that.fileNames.get("data:" + viewCode)));

                    for (int i = 0; i < markers.size(); i++) {
                        ArrayList addresses = (ArrayList) ((HashMap) markers.get(i)).get("addresses");
                        for (int j = 0; j < addresses.size(); j++) {
                            HashMap addressObj = (HashMap) addresses.get(j);
                            // Coordinates come as strings and go through float, so they keep only
                            // float precision.
                            LatLng point = new LatLng(Float.parseFloat((String) addressObj.get("lat")), Float.parseFloat((String) addressObj.get("lng")));
                            Marker marker = that.map.addMarker(new MarkerOptions()
                                    .position(point)
                                    .anchor(0.5f, 0.5f)
                                    .infoWindowAnchor(0.5f, 0.5f)
                                    .title(that.mapLegendTypes.get(addressObj.get("mapLegendID")) + "：" + (String) addressObj.get("name"))
                                    .snippet("直線距離\t?\t" + (String) addressObj.get("address") + "\t" + (String) addressObj.get("comment") + "\t" + (addressObj.get("url") != null ? (String) addressObj.get("url") : "") + "\t ")
                                    .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) (that.mapLegendImages.get(addressObj.get("mapLegendID")) != null ? that.mapLegendImages.get(addressObj.get("mapLegendID")) : that.mapLegendImages.get("0")))));
                            // Indexes match the outer category list and its inner addresses;
                            // categoryID 2 and addressID 0 pick the first address of the third
                            // category.
                            if (i == that.categoryID && j == that.addressID) {
                                that.focusedMarker = marker;
                            }
                        }
                    }
                    // Only this view code adds the extra marker file, which is a flat list of
                    // points rather than categories.
                    if (viewCode.equals("1/map")) {
                        parser = new PlistParser();
                        markers = (ArrayList) parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + that.fileNames.get("data:" + "1/refuge")));
                        for (int i = 0; i < markers.size(); i++) {
                            HashMap values = (HashMap) markers.get(i);
                            LatLng point = new LatLng(Float.parseFloat((String) values.get("lat")), Float.parseFloat((String) values.get("lng")));
                            String id = (String) values.get("mapLegendID");
                            // Points with no name get an icon only, with no title or snippet, so
                            // the click and info-window code below ignore them.
                            if (values.get("name") != null && !((String) values.get("name")).equals("")) {
                                that.map.addMarker(new MarkerOptions()
                                        .position(point)
                                        .anchor(0.5f, 0.5f)
                                        .infoWindowAnchor(0.5f, 0.5f)
                                        .title(that.mapLegendTypes.get(values.get("mapLegendID")) + "：" + (String) values.get("name"))
                                        .snippet("直線距離\t?\t" + (String) values.get("address") + "\t" + (String) values.get("comment") + "\t" + (values.get("url") != null ? (String) values.get("url") : "") + "\t ")
                                        .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) (that.mapLegendImages.get(id) != null ? that.mapLegendImages.get(id) : that.mapLegendImages.get("0")))));
                            } else {
                                that.map.addMarker(new MarkerOptions()
                                        .position(point)
                                        .anchor(0.5f, 0.5f)
                                        .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) (that.mapLegendImages.get(id) != null ? that.mapLegendImages.get(id) : that.mapLegendImages.get("0")))));
                            }
                        }
                    }
                } catch (FileNotFoundException | NullPointerException e) {
                }

                // Set after the markers exist, so the focused marker's showInfoWindow below
                // already uses this fragment's layout.
                that.map.setInfoWindowAdapter(that);
                if (that.focusedMarker != null) {
                    that.map.moveCamera(CameraUpdateFactory.newLatLng(that.focusedMarker.getPosition()));
                    that.focusedMarker.showInfoWindow();
                } else {
                    // With no focused marker, the camera starts at this fixed coordinate until a
                    // location fix arrives.
                    that.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.4606811, 135.370638)));
                }
                that.map.setOnMarkerClickListener(that);
                // If the client connected before the map was ready, onConnected returned early on
                // a null map, so it is run again here.
                if (that.mLocationClient.isConnected()) {
                    that.onConnected(null);
                }
            } else {
                that.noMapLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (that.mLocationClient != null) {
                // On Android 6 and later, both location permissions must be granted before
                // connecting; the request uses code 1 on the outer fragment, whose
                // onRequestPermissionsResult connects on a grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    that.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    that.mLocationClient.connect();
                }
            }
        }

        @Override
        public void onStop() {
            if (that.mLocationClient != null) {
                if (that.mLocationClient.isConnected()) {
                    // Updates are removed only while connected, and before disconnect, because
                    // removal uses the live client.
                    LocationServices.FusedLocationApi.removeLocationUpdates(that.mLocationClient, that);
                }
                that.mLocationClient.disconnect();
            }
            super.onStop();
        }
    }

    private void toggleLegend() {
        // Any state other than INVISIBLE becomes INVISIBLE, so the first tap shows the legend only
        // if the layout starts it invisible.
        legendView.setVisibility(legendView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
        if (adapter != null) {
            // Redraws the rows whenever the panel is toggled.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides in from the right and pushes out to the left; closing does the reverse;
        // other transitions use the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Resolvable failures start the platform's resolution flow with request code 9000; others
        // show a one-button alert whose button just dismisses it.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(mainActivity, 9000);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            new AlertDialog.Builder(mainActivity).setTitle("位置情報取得に失敗しました").setPositiveButton("位置情報サービスをオフにしている場合は、端末の「設定」にてオンにしてください。", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Needs both a map and, on Android 6 and later, both location permissions; when it runs
        // with no map, onMapReady calls it again later.
        if (map != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            map.setMyLocationEnabled(true);
            // The local location shadows the field, so the check below compares the new fix with
            // the previous one.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            // Only the first fix recenters, and only when no marker is focused, so the user's
            // panning is not undone later.
            if (focusedMarker == null && this.location == null && location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
            this.location = location;
            if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
                updateInfoWindow(focusedMarker);
                // An info window is a rendered snapshot, so it is shown again to redraw it with
                // the new snippet.
                focusedMarker.showInfoWindow();
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, which is the fine-location permission in the
                // order of the request from onStart.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationClient.connect();
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Same rules as onConnected: recenter only on the first fix when nothing is focused, then
        // refresh the open window.
        if (focusedMarker == null && this.location == null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
        this.location = location;
        if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
            updateInfoWindow(focusedMarker);
            focusedMarker.showInfoWindow();
        }
    }

    // The snippet holds tab-separated fields; the second one is the distance text.
    private void updateInfoWindow(Marker marker) {
        // Split and join both use tabs, so only field 1 changes and the trailing space field
        // survives.
        String[] fields = marker.getSnippet().split("\t");
        fields[1] = getDistance(marker.getPosition());
        StringBuffer sb = new StringBuffer();
        for (String s : fields) {
            if (sb.length() > 0) {
                sb.append("\t");
            }
            sb.append(s);
        }
        marker.setSnippet(sb.toString());
    }

    /**
     * Straight-line distance from the last fix, rounded: 1234 m gives round(12.34) = 12, then 1.2,
     * so "約1.2km"; 487 m gives round(48.7) * 10 = 490, so "約490m"; exactly 1000 m stays in meters.
     */
    private String getDistance(LatLng position) {
        if (this.location == null) {
            return "?";
        } else {
            Location loc = new Location("A");
            loc.setLatitude(position.latitude);
            loc.setLongitude(position.longitude);
            double distance = this.location.distanceTo(loc);
            if (distance > 1000) {
                return String.format("約%.1fkm", Math.round(distance / 100) / 10.f);
            } else {
                return String.format("約%dm", Math.round(distance / 10) * 10);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.e("hoge", "infoWindow:" + marker.isInfoWindowShown());
        // Only titled markers become focused; returning false keeps the map's default click
        // behavior, which centers the marker and opens its window.
        if (marker.getTitle() != null && !marker.getTitle().equals("")) {
            focusedMarker = marker;
            updateInfoWindow(focusedMarker);
        }
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame, so getInfoContents supplies only the
        // inner view.
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // Untitled markers get no custom contents.
        if (marker.getTitle() == null || marker.getTitle().equals("")) {
            return null;
        }

        // Fields follow the snippet order set in onMapReady: 0 label, 1 distance, 2 address, 3
        // comment, 4 URL.
        String[] fields = marker.getSnippet().split("\t");
        // A fresh view is inflated on every call, so each size below is scaled from its layout
        // value exactly once.
        View view = LayoutInflater.from(mainActivity).inflate(R.layout.info_window, null);
        FrameLayout container = (FrameLayout) view.findViewById(R.id.callout_container);
        container.setLayoutParams( new FrameLayout.LayoutParams((int) (container.getLayoutParams().width * factor), FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout calloutView = (LinearLayout) view.findViewById(R.id.callout_view);
        calloutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (calloutView.getLayoutParams().height * factor)));
        TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
        TextView addressLabel = (TextView) view.findViewById(R.id.address_label);
        addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);
        TextView typesLabel = (TextView) view.findViewById(R.id.types_label);
        typesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typesLabel.getTextSize() * factor);
        TextView routeLabel = (TextView) view.findViewById(R.id.route_label);
        routeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, routeLabel.getTextSize() * factor);
        Button routeButton = (Button) view.findViewById(R.id.route_button);
        routeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, routeButton.getTextSize() * factor);
        TextView webLabel = (TextView) view.findViewById(R.id.web_label);
        webLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, webLabel.getTextSize() * factor);
        TextView distanceLabel = (TextView) view.findViewById(R.id.distance_label);
        distanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, distanceLabel.getTextSize() * factor);
        Button closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * factor);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (closeButton.getLayoutParams().height * factor)));
        closeButton.setPadding((int) (closeButton.getPaddingLeft() * factor), (int) (closeButton.getPaddingTop() * factor), (int) (closeButton.getPaddingRight() * factor), (int) (closeButton.getPaddingBottom() * factor));
        TextView t = (TextView) view.findViewById(R.id.triangle_label);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) t.getLayoutParams();
        params.gravity = Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 0, 0, (int) (params.bottomMargin * factor));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * factor);
        Space s = (Space) view.findViewById(R.id.callout_spacer);
        s.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (s.getLayoutParams().height * factor)));

        distanceLabel.setText(fields[0] + "\n" + fields[1]);
        nameLabel.setText(marker.getTitle());
        addressLabel.setText(fields[2]);
        // The comment field goes in the types label.
        typesLabel.setText(fields[3]);
        // The URL field is empty when the data had no url; then the web label is removed from the
        // layout.
        if (fields[4].equals("")) {
            webLabel.setVisibility(View.GONE);
        } else {
            webLabel.setVisibility(View.VISIBLE);
            webLabel.setText(fields[4]);
            Linkify.addLinks(webLabel, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }

        // These touch listeners are needed because the info window is drawn as an image; each
        // takes its button and two drawables, and a confirmed click runs onClickConfirmed.
        routeButton.setOnTouchListener(new OnInfoWindowElemTouchListener(routeButton, getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_normal), getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_focused)) {
            @Override
            protected void onClickConfirmed(View v, Marker clickedMarker) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Opens a directions URL with the marker's latitude and longitude as destination
                // and dirflg=d.
                intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "&dirflg=d"));
                MapDetailFragment.this.startActivity(intent);
            }
        });

        closeButton.setOnTouchListener(new OnInfoWindowElemTouchListener(closeButton, getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_normal), getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_focused)) {
            @Override
            protected void onClickConfirmed(View v, Marker clickedMarker) {
                marker.hideInfoWindow();
            }
        });

        // Passes the marker and this inflated view to the wrapper set up in onMapReady, so it can
        // handle touches on the buttons.
        mapWrapperLayout.setMarkerWithInfoWindow(marker, view);

        return view;
    }
}
