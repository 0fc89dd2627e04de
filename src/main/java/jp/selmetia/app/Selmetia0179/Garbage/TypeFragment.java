/*
 * Lists the entries parsed from the "data:1/type" plist file, each row showing an icon and a name.
 * The title comes from the "data:menu" plist entry whose code matches viewCode. The screen runs in
 * one of two modes. Without a "pushed" argument it is a root screen: it shows a menu button, takes
 * viewCode from mainActivity, and reports itself through onFragmentChanged. With the argument it
 * is a pushed modal with a back button. Tapping a row opens TypeDetailFragment through addModal,
 * carrying the row map. setLock sets a 500 ms lock that drops repeated taps on the menu button,
 * the back button and the rows.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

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

public class TypeFragment extends Fragment implements View.OnTouchListener {

    /**
     * Assigned in onAttach before onCreateView, which reads its container, fileNames, tintColor
     * and decodeFile.
     */
    private MainActivity mainActivity;
    private HashMap<String,String> fileNames;
    private String viewCode;
    private int width, height;
    private float factor;
    /**
     * Set by setLock and cleared by a delayed post; each click handler checks it first and returns
     * when it is set.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_how_to, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // For example, a 480-pixel-wide container gives 1.5, and all sizes from the layout are
        // multiplied by it.
        factor = (float)width/320f;

        TextView label = (TextView)view.findViewById(R.id.title_label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // The tint is applied here and swapped for a dark filter by onTouch while the button is
        // pressed.
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
        // onTouch returns false, so the click listener below still fires after the press feedback.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within 500 ms of a locked action is ignored.
                if(locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        Button backButton = (Button)view.findViewById(R.id.back_button);
        Bitmap srcBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap rotated = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

        Canvas canvas = new Canvas(rotated);
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable d = new BitmapDrawable(mainActivity.getResources(), rotated);
        // Bounds are one third of the bitmap size scaled by factor, since setCompoundDrawables
        // uses them unchanged.
        d.setBounds(0, 0, (int)(rotated.getWidth() * factor / 3f), (int)(rotated.getHeight() * factor / 3f));
        backButton.setCompoundDrawables(d, null, null, null);

        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        final Fragment fragment = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(locked) return;
                setLock();
                mainActivity.removeModal(fragment);
            }
        });


        fileNames = mainActivity.fileNames;
        // Root mode is chosen when there are no arguments or "pushed" is false. The unused button
        // is made INVISIBLE rather than GONE, so it keeps its space in the toolbar.
        if(getArguments() == null || !getArguments().getBoolean("pushed", false)){
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);

        }else{
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);

        }


        // Each plist path is getFilesDir plus the file name stored under its key. A missing key
        // puts "null" into the path, and the FileNotFoundException is caught. When that happens,
        // the rest of this block is skipped: the title, list, row taps and menu icon are left
        // unset.
        try {
            // menu.plistを解析
            ArrayList<HashMap<String, String>> menus = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

            for (int i = 0; i < menus.size(); i++) {
                // The loop does not stop at a match, so the last entry with a matching code sets
                // the title. An entry without "code" throws NullPointerException, which ends the
                // block.
                if(menus.get(i).get("code").equals(viewCode)) {
                    label.setText(menus.get(i).get("name"));
                }
            }

            ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/type")));
            ListView typeListView = (ListView)view.findViewById(R.id.howto_list_view);
            // The resource id 0 is never used, because getView below inflates its own row layout.
            ArrayAdapter<HashMap<String, String>> adapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, types) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Sizing and text scaling happen only for a newly inflated row. A recycled row
                    // is already scaled, and scaling it again would compound the factor each time
                    // it is reused.
                    if (convertView == null) {
                        convertView = mainActivity.getLayoutInflater().inflate(R.layout.how_to_cell, null);
                        // Rows are 44 design pixels tall, e.g. 66 pixels at factor 1.5.
                        convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int)(44f * factor)));

                        TextView textLabel = (TextView)convertView.findViewById(R.id.type_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                    }

                    HashMap<String,String> row = getItem(position);
                    String imageCode = "image:1/type" + row.get("typeID");
                    // Falls back to the default icon key when fileNames has no file for this
                    // typeID.
                    if(fileNames.get(imageCode) == null) imageCode = "image:1/type_default";
                    ((ImageView) convertView.findViewById(R.id.icon_view)).setImageBitmap(mainActivity.decodeFile(imageCode));
                    ((TextView)convertView.findViewById(R.id.type_label)).setText(row.get("name"));

                    return convertView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Every row stays tappable.
                    return true;
                }

            };

            typeListView.setAdapter(adapter);
            typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Both this fragment's lock and the activity-wide lock must be clear before a
                    // detail screen is opened.
                    if(locked) return;
                    if(mainActivity.locked) return;
                    setLock();

                    @SuppressWarnings("unchecked")
                    HashMap<String,String> item = (HashMap<String,String>)((ListView)parent).getItemAtPosition(position);
                    Fragment detailFragment = new TypeDetailFragment();
                    Bundle bundle = new Bundle();
                    // The row map is passed as a Serializable and read back by the detail screen,
                    // which uses its name, example, howto, links and typeID keys.
                    bundle.putSerializable("typeItem", item);
                    bundle.putBoolean("pushed",true);
                    bundle.putString("viewCode", viewCode);
                    detailFragment.setArguments(bundle);
                    mainActivity.addModal(detailFragment);
                }
            });

            // Runs only when both files parsed, so the menu icon stays unset after a caught
            // failure.
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        }catch(FileNotFoundException | NullPointerException e){
        }

        // Only the root screen reports itself to the activity; pushed modals skip this.
        if(getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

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
     * Each call posts its own reset, so overlapping calls can unlock early: calls at 0 and 300 ms
     * leave the lock cleared at 500 ms. The Handler uses the calling thread's looper, which is the
     * main thread here, because every caller is a click handler.
     */
    private void setLock(){
        locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Darkens the pressed image with black at alpha 100 of 255 and restores the tint on
        // release or cancel; returning false lets the click still run.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }

        return false;
    }


}
