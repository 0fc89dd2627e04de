/*
 * Lists the addresses passed in the "addresses" argument, grouped under legend headings, and opens
 * a detail fragment for the tapped address. The toolbar, title, back button and rows are sized
 * from a 320-unit design, scaled by the main container's width. Two plist files, named through the
 * activity's fileNames map, are read: the menu list supplies the title for viewCode, and the
 * legend list for viewCode sets the group order. Addresses are tagged with their index, bucketed
 * by legend and flattened into addressArray, with a heading entry before each non-empty group. The
 * adapter and click listener both index that list, and taps are throttled by a local 500 ms lock
 * and the activity's own locked flag.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class MapAddressFragment extends Fragment implements OnTouchListener {

    private MainActivity mainActivity;
    /**
     * Set by setLock for 500 ms so repeated row taps open only one detail fragment.
     */
    private boolean locked = false;
    /**
     * Main container width divided by 320; every layout size here is multiplied by it.
     */
    private float factor;
    private int height;
    private int width;
    /**
     * Flattened rows in display order: heading maps carrying "isLegend" and address maps; list
     * positions index it directly.
     */
    private ArrayList<Object> addressArray;
    /**
     * The activity's map from data keys such as "data:menu" to file names inside the files
     * directory.
     */
    private HashMap<String, String> fileNames;
    private int categoryID;
    private String viewCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_address, container, false);

        // The container must already be laid out; before layout its width reads 0, which would
        // make factor 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = width / 320.0f;

        Bundle args = getArguments();
        categoryID = args.getInt("categoryID");

        FrameLayout toolBar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the toolbar height is scaled; its width keeps the layout value.
        toolBar.setLayoutParams(new LinearLayout.LayoutParams(toolBar.getLayoutParams().width, (int)(toolBar.getLayoutParams().height * factor)));

        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        Button backButton = (Button) view.findViewById(R.id.back_button);

        // The back icon is the right arrow bitmap turned 180 degrees.
        Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        Canvas canvas = new Canvas(rotatedBitmap);
        // SRC_IN keeps the arrow's alpha and fills its opaque pixels with tintColor.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable drawable = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        // Shown at a third of the bitmap size times factor; e.g. a 60-pixel arrow with factor 2.25
        // is drawn 45 pixels wide.
        drawable.setBounds(0, 0, (int)(rotatedBitmap.getWidth() * factor / 3.0f), (int)(rotatedBitmap.getHeight() * factor / 3.0f));
        backButton.setCompoundDrawables(drawable, null, null, null);
        // Width and side padding scale by factor, and the height fills the toolbar.
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        final MapAddressFragment that = this;
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mainActivity.removeModal(that);
            }
        });

        fileNames = mainActivity.fileNames;
        viewCode = args.getString("viewCode");

        try {
            PlistParser parser = new PlistParser();
            // Each menu entry is a map; if several entries share viewCode, the last one's name is
            // kept. An entry without "code" throws NullPointerException, which the catch below
            // absorbs.
            ArrayList<Object> menuArray = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuArray.size(); i++) {
                Map<String, String> obj = (HashMap<String, String>)menuArray.get(i);
                String code = obj.get("code");
                if (code.equals(viewCode)) {
                    titleLabel.setText(obj.get("name"));
                }
            }

            parser = new PlistParser();
            // Legend file key is "data:" + viewCode + "_legend"; its order fixes the order of
            // groups in the list.
            ArrayList<Object> legendArray = (ArrayList<Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode + "_legend")));
            HashMap<String, Integer> legendDic = new HashMap<String, Integer>();
            ArrayList<Object> separateArray = new ArrayList<Object>();
            for (int i = 0; i < legendArray.size(); i++) {
                Map<String, String> legendObj = (HashMap<String, String>)legendArray.get(i);
                String mapLegendID = legendObj.get("mapLegendID");
                // legendDic maps each mapLegendID to its legend index, and separateArray gets one
                // empty bucket at that same index.
                legendDic.put(mapLegendID, i);
                separateArray.add(new ArrayList<Object>());
            }

            // The passed address maps are changed in place: each gets "addressID" set to its index
            // in this list, stored as a string.
            ArrayList<Object> previousAddressesArray = (ArrayList<Object>)args.getSerializable("addresses");
            for (int i = 0; i < previousAddressesArray.size(); i++) {
                Map<String, String> addressObj = (HashMap<String, String>)previousAddressesArray.get(i);
                addressObj.put("addressID", i + "");
                String mapLegendID = addressObj.get("mapLegendID");
                // An address whose mapLegendID is not in the legend list makes legendDic.get
                // return null. Unboxing that null throws NullPointerException, which stops the
                // remaining setup.
                ArrayList<Object> tmpArray = (ArrayList<Object>)separateArray.get(legendDic.get(mapLegendID));
                tmpArray.add(previousAddressesArray.get(i));
            }

            // Example: legends A, B, C and addresses x(B), y(A), z(B) give rows [A, y(addressID
            // 1), B, x(0), z(2)]. C has no addresses, so it gets no heading.
            addressArray = new ArrayList<Object>();
            for (int i = 0; i < separateArray.size(); i++) {
                ArrayList<Object> legendAddresses = (ArrayList<Object>)separateArray.get(i);
                if (legendAddresses.size() > 0) {
                    Map<String, String> legendObj = (HashMap<String, String>)legendArray.get(i);
                    HashMap<String, String> separatorObj = new HashMap<String, String>();
                    separatorObj.put("name", legendObj.get("name"));
                    separatorObj.put("isLegend", "1");
                    addressArray.add(separatorObj);
                    for (int j = 0; j < legendAddresses.size(); j++) {
                        addressArray.add(legendAddresses.get(j));
                    }
                }
            }

            ListView listView = (ListView) view.findViewById(R.id.address_list_view);
            // Resource 0 is passed because getView inflates its own layouts.
            listView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, addressArray) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    Map<String, String> obj = (HashMap<String, String>)getItem(position);
                    // Entries carrying "isLegend" are drawn as headings, all others as address
                    // cells.
                    int resourceID = obj.get("isLegend") == null ? R.layout.address_cell : R.layout.separator;
                    // Sizes are scaled only on a freshly inflated view, so a reused row is not
                    // scaled a second time.
                    if (convertView == null || convertView.getId() != resourceID) {
                        convertView = mainActivity.getLayoutInflater().inflate(resourceID, null);
                        if (resourceID == R.layout.address_cell) {
                            TextView nameLabel = (TextView) convertView.findViewById(R.id.name_label);
                            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
                            nameLabel.setPadding(0, (int)(nameLabel.getPaddingTop() * factor), 0, 0);
                            TextView detailLabel = (TextView) convertView.findViewById(R.id.address_label);
                            detailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailLabel.getTextSize() * factor);
                            detailLabel.setPadding(0, 0, 0, (int)(detailLabel.getPaddingBottom() * factor));
                            // Address rows span the 320-unit width, and their height follows the
                            // content.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), AbsListView.LayoutParams.WRAP_CONTENT));
                        } else {
                            TextView separatorLabel = (TextView) convertView.findViewById(R.id.text_label);
                            separatorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, separatorLabel.getTextSize() * factor);
                            // Heading rows have a fixed height of 20 units.
                            convertView.setLayoutParams(new AbsListView.LayoutParams((int)(320 * factor), (int)(20 * factor)));
                        }
                    }
                    // Texts are rebound on every call, whether or not the view was reused.
                    if (resourceID == R.layout.address_cell) {
                        TextView nameLabel = (TextView) convertView.findViewById(R.id.name_label);
                        nameLabel.setText(obj.get("name"));
                        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
                        TextView detailLabel = (TextView) convertView.findViewById(R.id.address_label);
                        detailLabel.setText(obj.get("address"));
                        detailLabel.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        TextView separatorLabel = (TextView) convertView.findViewById(R.id.text_label);
                        separatorLabel.setText(obj.get("name"));
                        separatorLabel.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    return convertView;
                }
                // Heading rows cannot be tapped or selected.
                public boolean isEnabled(int position) {
                    Map<String, String> obj = (HashMap<String, String>)getItem(position);
                    return obj.get("isLegend") == null;
                }
            });

            listView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Both this fragment's lock and the activity's locked flag must be clear
                    // before a detail fragment opens.
                    if (locked) return;
                    if (mainActivity.locked) return;
                    setLock();

                    MapDetailFragment fragment = new MapDetailFragment();
                    Bundle args = new Bundle();
                    args.putInt("categoryID", categoryID);
                    // position indexes addressArray directly, matching the adapter's row order.
                    Map<String, String> clickedObj = (HashMap<String, String>)addressArray.get(position);
                    String addressID = clickedObj.get("addressID");
                    // addressID is the address's index in the original "addresses" list, not its
                    // row position; in the example above, the row at position 3 carries 0.
                    args.putInt("addressID", Integer.parseInt(addressID));
                    args.putBoolean("pushed", true);

                    args.putString("viewCode", viewCode);

                    fragment.setArguments(args);
                    // The detail fragment receives the same categoryID and viewCode as this list.
                    mainActivity.addModal(fragment);
                }
            });
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // If a plist file is missing or a NullPointerException occurs during setup, the view is
        // still returned, possibly without a title or list contents.
        return view;
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and the old one out to the left; closing
        // reverses both directions.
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

    /**
     * Sets the lock, and a Handler on the current thread's looper clears it 500 ms later.
     */
    private void setLock() {
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateView runs, which reads the container, fileNames and tintColor from
        // it, so the host must be a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    /**
     * Meant for ImageViews: a press darkens the image with translucent black, and release or
     * cancel restores the tintColor fill. Returning false leaves the event to the view's own click
     * handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }

}
