/*
 * Shows the area-setting screen. It scales its layout to the container width, titles itself from
 * the menu entry whose code matches the current view code, and shows the stored area split into an
 * area label and a name label. Tapping the row opens ConfigAreaSelectFragment as a modal, and
 * tapping the menu button shows the app menu. Both taps share a 500 ms lock, so rapid repeats are
 * ignored. mainActivity is set in onAttach and must be present before onCreateView, which reads
 * its container size, file-name map, tint colour and view code.
 */
package jp.selmetia.app.Selmetia0179.Config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class ConfigAreaFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;

    private TextView alarmLabel1;
    private TextView alarmLabel2;
    private TextView selectLabel;
    /**
     * Set by setConfig to the part of the stored area name before the delimiter, or to "エリア" plus
     * the area ID when the name does not split into two parts.
     */
    private TextView areaLabel;
    private TextView nameLabel;

    // 連打防止用ロック
    private boolean locked = false;

    /**
     * Copied from mainActivity in onCreateView. It selects the menu entry used for the titles and
     * is passed on to the select fragment.
     */
    private String viewCode;
    /**
     * The container width divided by 320, used to scale every size and margin. For example, a 640
     * px container gives 2.0, so 16 px text becomes 32 px.
     */
    private float factor;
    private int width;
    private int height;

    /**
     * Maps keys such as "data:menu" to file names under the app's files directory.
     */
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_area, container, false);
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // The container must already be laid out. A width of 0 gives a factor of 0, which
        // collapses every scaled size.
        factor = width / 320f;

        // UI
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the toolbar height is scaled; the width from the layout is kept.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within 500 ms of the first is dropped here.
                if (locked) return;
                setLock();

                mainActivity.showMenu();
            }
        });

        fileNames = mainActivity.fileNames;

        ImageView areaImageView = (ImageView) view.findViewById(R.id.area_image_view);

        TextView areaConfigLabel = (TextView) view.findViewById(R.id.area_config_label);
        areaConfigLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaConfigLabel.getTextSize() * factor);

        areaLabel = (TextView) view.findViewById(R.id.area_label);
        areaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaLabel.getTextSize() * factor);
        LinearLayout.LayoutParams areaParams = (LinearLayout.LayoutParams) areaLabel.getLayoutParams();
        // Top and bottom margins are scaled, while left and right are set to 0.
        areaParams.setMargins(0, (int) (areaParams.topMargin * factor), 0, (int) (areaParams.bottomMargin * factor));
        areaLabel.setLayoutParams(areaParams);

        nameLabel = (TextView) view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) nameLabel.getLayoutParams();
        nameParams.setMargins(0, (int) (nameParams.topMargin * factor), 0, (int) (nameParams.bottomMargin * factor));
        nameLabel.setLayoutParams(nameParams);

        LinearLayout toAreaConfigControl = (LinearLayout) view.findViewById(R.id.to_area_config_control);
        // The row spans the full container width.
        toAreaConfigControl.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (toAreaConfigControl.getLayoutParams().height * factor)));
        toAreaConfigControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();

                ConfigAreaSelectFragment fragment = new ConfigAreaSelectFragment();
                Bundle bundle = new Bundle();
                // In this class, "pushed" set to true skips the onFragmentChanged call at the end
                // of onCreateView.
                bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", viewCode);
                fragment.setArguments(bundle);
                mainActivity.addModal(fragment);
            }
        });

        fileNames = mainActivity.fileNames;
        // The click listener above reads this field when it is clicked, so assigning it after the
        // listener is created still passes the current value.
        viewCode = mainActivity.viewCode;

        // メニュー設定
        try {
            // The loop has no break, so if several entries share the view code, the last one sets
            // the titles. If the menu file is missing, the titles keep their layout text.
            ArrayList<HashMap<String, String>> menuData =
                    (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuData.size(); i++) {
                if (menuData.get(i).get("code").equals(viewCode)) {
                    titleLabel.setText(menuData.get(i).get("name"));
                    areaConfigLabel.setText(menuData.get(i).get("name"));
                }
            }
        } catch (FileNotFoundException e) {
        }


        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        areaImageView.setImageBitmap(mainActivity.decodeFile("image:area"));
        // Must run after fileNames is assigned, because setConfig reads it.
        setConfig();

        if(getArguments() == null || ! getArguments().getBoolean("pushed", false)){
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    /**
     * Loads the parameter and area data and finds the entry whose "areaID" equals the stored
     * preference "areaID". If nothing matches, including when no preference is stored, the labels
     * are left unchanged. A missing file or a missing key that causes a NullPointerException also
     * leaves them unchanged.
     */
    public void setConfig() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        try {
            HashMap<String, String> param = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
            ArrayList<HashMap<String, String>> areaData = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area")));
            String areaID = null;
            String areaName = "";
            for (int i = 0; i < areaData.size(); i++) {
                if (areaData.get(i).get("areaID").equals(pref.getString("areaID", ""))) {
                    areaID = pref.getString("areaID", "");
                    areaName = areaData.get(i).get("name");
                    break;
                }
            }

            if (areaID != null) {
                // String.split treats the delimiter as a regular expression and drops trailing
                // empty parts. With a delimiter of ",", the name "North,Central" shows "North" and
                // "Central". The names "North" and "North," both give one part and take the
                // fallback branch.
                String[] splitArea = areaName.split(param.get("delimiter"));
                if (splitArea.length == 2) {
                    areaLabel.setText(splitArea[0]);
                    nameLabel.setText(splitArea[1]);
                } else {
                    areaLabel.setText("エリア" + areaID);
                    nameLabel.setText(areaName);
                }
            }
        } catch (FileNotFoundException | NullPointerException e) {
        }
    }

    /**
     * Clears the flag after 500 ms via a Handler bound to the calling thread's looper. That is the
     * main thread here, because it is called from click handlers.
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

    /**
     * アニメーション定義
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An open transition slides the incoming screen in from the right and the outgoing one out
        // to the left. A close transition reverses both directions, and any other transition gets
        // the default.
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
        // Attaching to any activity other than MainActivity throws a ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing darkens the button with a translucent black filter (alpha 100), and release or
        // cancel restores the tint. Returning false lets the click listener still receive the tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
