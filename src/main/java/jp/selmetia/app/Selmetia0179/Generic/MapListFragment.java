/*
 * Builds the screen for one map view: a title looked up in the menu data, the map image, a row
 * that opens the map detail, and a list of categories read from a plist file. The screen shows a
 * back button when it was pushed and a menu button otherwise. onAttach must run before
 * onCreateView, which reads the activity's container size, file-name map and view code. Every tap
 * handler shares the locked flag, which setLock raises and clears 500 ms later. Tapping the detail
 * row or a category puts arguments in a Bundle and hands a new fragment to the activity's
 * addModal.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class MapListFragment extends Fragment implements View.OnTouchListener {

    // Tint applied to the toolbar icons
    private static final int ICON_COLOR = 0xFF11A687;

    /**
     * Set in onAttach; every other member dereferences it.
     */
    private MainActivity mainActivity;
    /**
     * Size in pixels of the activity's main container, read when the view is created; width sets
     * factor.
     */
    private int width;
    private int height;

    /**
     * Ratio of the real width to a 320-unit design width; a 1080 px container gives 3.375, so 16
     * px text becomes 54 px.
     */
    private float factor;

    /**
     * Shared from the activity; maps keys such as "data:menu" or "data:" plus viewCode to file
     * names in the app's files directory.
     */
    private HashMap<String,String> fileNames;

    /**
     * Selects the map image, the menu entry used for the title and the category data file, and is
     * passed on to every fragment pushed from here.
     */
    private String viewCode;

    /**
     * True for 500 ms after any tap (see setLock), so further taps are ignored.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_list, container, false);

        // If the container has not been measured yet, width is 0 and every size scaled by factor
        // below becomes 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();

        factor = width / 320.0f;

        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // Sizes from the layout are taken as the 320-wide design and multiplied by factor, in px
        // units so no density scaling is applied on top.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width from the layout is kept.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        LinearLayout toDetailView = (LinearLayout) view.findViewById(R.id.to_map_detail_view);
        toDetailView.setLayoutParams(new LinearLayout.LayoutParams(toDetailView.getLayoutParams().width, (int)(toDetailView.getLayoutParams().height * factor)));

        TextView mapLabel = (TextView) view.findViewById(R.id.map_label);
        mapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mapLabel.getTextSize() * factor);

        TextView addressLabel = (TextView) view.findViewById(R.id.address_label);
        addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);

        LinearLayout toMapDetailControl  = (LinearLayout) view.findViewById(R.id.to_map_detail_control);
        toMapDetailControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                setLock();
                Fragment next = new MapDetailFragment();
                Bundle bundle = new Bundle();
                // Passes -1 for both IDs, while the category list passes the tapped row position.
                bundle.putInt("categoryID", -1);
                bundle.putInt("addressID", -1);
                bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", viewCode);
                next.setArguments(bundle);
                mainActivity.addModal(next);
            }
        });

        // Lets the back button's listener refer to this fragment, since this inside the listener
        // means the listener.
        final Fragment that = this;

        ImageView mapImageView = (ImageView) view.findViewById(R.id.map_image_view);

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // onTouch only changes the tint and returns false, so the click listener below still
        // fires.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        Button backButton = (Button) view.findViewById(R.id.back_button);

        Bitmap iconBmp = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix(); 
        // Turns the right arrow by 180 degrees so it points left.
        matrix.postRotate(180f); 
        Bitmap rotatedBitmap = Bitmap.createBitmap(iconBmp, 0, 0, iconBmp.getWidth(), iconBmp.getHeight(), matrix, true); 
        Canvas canvas = new Canvas(rotatedBitmap);
        // SRC_IN keeps the bitmap's alpha and fills every opaque pixel with ICON_COLOR.
        canvas.drawColor(ICON_COLOR, PorterDuff.Mode.SRC_IN);

        Drawable icon = new BitmapDrawable(mainActivity.getResources(), rotatedBitmap);
        // Shows the icon at a third of its bitmap size times factor; a 60 px bitmap with factor 2
        // gives 40 px.
        icon.setBounds(0, 0, (int)(rotatedBitmap.getWidth() * factor / 3.0f), (int)(rotatedBitmap.getHeight() * factor / 3.0f));
        backButton.setCompoundDrawables(icon, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor),0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(that);
            }
        });

        fileNames = mainActivity.fileNames;

        try {
            // A pushed screen takes its view code from the arguments and hides the menu button; a
            // root screen uses the activity's code and hides the back button.
            if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
                viewCode = getArguments().getString("viewCode");
                menuButton.setVisibility(View.INVISIBLE);
            } else {
                viewCode = mainActivity.viewCode;
                backButton.setVisibility(View.INVISIBLE);
            }
            mapImageView.setImageBitmap(mainActivity.decodeFile("image:" + viewCode));

            PlistParser parser = new PlistParser();
            // The menu plist is a list of dictionaries with "code" and "name"; if several entries
            // match viewCode, the last one sets the title.
            ArrayList menuList = (ArrayList) parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

            for (int i = 0; i < menuList.size(); i++) {
                if (((HashMap) menuList.get(i)).get("code").equals(viewCode))
                    titleLabel.setText((CharSequence) ((HashMap) menuList.get(i)).get("name"));
            }

            Log.e("hoge", "data:" + viewCode);
            ArrayList categoryList = (ArrayList) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));

            ListView categoryListView = (ListView) view.findViewById(R.id.category_list_view);
            // Resource id 0 is never inflated because getView builds each row from map_area_cell
            // itself.
            categoryListView.setAdapter(new ArrayAdapter(mainActivity, 0, categoryList) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    HashMap item = (HashMap) getItem(position);
                    // Only newly inflated rows are scaled; a recycled row already has scaled text,
                    // and scaling it again would multiply it by factor twice.
                    if (view == null) {
                        LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
                        view = layoutInflater.inflate(R.layout.map_area_cell, null);

                        TextView label = (TextView) view.findViewById(R.id.text_label);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

                        // Each row is 320 by 32 design units, e.g. 1080 by 108 px at factor 3.375.
                        view.setLayoutParams(new AbsListView.LayoutParams((int)(320.0f * factor), (int)(32.0f * factor)));
                    }

                    TextView label = (TextView) view.findViewById(R.id.text_label);
                    label.setText((String) item.get("category"));
                    label.setEllipsize(TextUtils.TruncateAt.END);

                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Entries that carry an "isCategory" key act as headers and cannot be tapped;
                    // all other entries can.
                    return ((HashMap) getItem(position)).get("isCategory") == null;
                }
            });
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Also honours the activity's own lock, unlike the other handlers here.
                    if (locked || mainActivity.locked) return;
                    setLock();
                    ListView listView = (ListView) parent;
                    HashMap item = (HashMap) listView.getItemAtPosition(position);
                    Fragment next = new MapAddressFragment();
                    Bundle bundle = new Bundle();
                    // The position counts header rows too, since it is the raw list index.
                    bundle.putInt("categoryID", position);
                    // Hands on the tapped entry's "addresses" list as a Serializable.
                    bundle.putSerializable("addresses", (ArrayList) item.get("addresses"));
                    bundle.putBoolean("pushed", true);
                    bundle.putString("viewCode", viewCode);

                    next.setArguments(bundle);
                    mainActivity.addModal(next);
                }
            });
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // Runs after the try, so the menu icon is set even when a data file could not be opened.
        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        // Only a root screen notifies the activity; pushed screens skip this.
        if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open transitions slide the new screen in from the right and the old one out to the left;
        // close transitions do the reverse. Other transitions use the default.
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
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Raises locked and clears it 500 ms later through a Handler on the calling thread's looper,
     * which is the UI thread because the click handlers call it.
     */
    private void setLock() {
        locked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500L);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not MainActivity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Darkens the pressed icon with a black filter at alpha 100 of 255, then restores the
        // ICON_COLOR tint on release or cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(ICON_COLOR, PorterDuff.Mode.SRC_IN);
        }
        // Not consuming the event lets the button's click handling run as usual.
        return false;
    }
}
