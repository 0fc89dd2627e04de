/*
 * Shows a list of categories read from a menu plist file and lets the user turn each one on or
 * off, then stores the choice as an "&"-joined string in shared preferences. Sizes authored for a
 * 320-pixel-wide layout are multiplied by factor so the toolbar, labels, margins and rows grow
 * with the container. Taps on rows toggle "categoryN=0" and "categoryN=1" tokens in selectedArray,
 * and the adapter redraws each row's checked state from those tokens. save rebuilds the string in
 * list order and, only when it differs from the stored one, writes it and asks the activity to
 * refresh registration, notifications and the menu. mainActivity is set in onAttach, so it must
 * run before onCreateView reads the container size and file map.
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
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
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
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

/**
 * Implements OnTouchListener only to darken the menu button while it is pressed.
 */
public class ConfigCategoryFragment extends Fragment implements View.OnTouchListener {

    /**
     * Cast from the attached activity in onAttach; every view setup step reads activity fields
     * through it.
     */
    private MainActivity mainActivity;
    private ImageButton menuButton;
    private int width, height;
    private float factor;

    /**
     * True for 500 ms after setLock; both button handlers return early while it is set, which
     * drops repeated taps.
     */
    private boolean locked = false;

    private ArrayAdapter<Object> adapter = null;
    /**
     * Holds only menu entries whose code is digits followed by a slash; list positions index
     * straight into it.
     */
    private ArrayList<Object> categoryArray;
    /**
     * Tokens such as "category12=1" or "category12=0"; a category counts as checked unless its
     * "=0" token is present.
     */
    private ArrayList<String>      selectedArray;
    private HashMap<String, String> fileNames;
    private String viewCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_category, container, false);

        // アクティビティが持つのはMainContainer
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Scale from the 320-wide design, e.g. a 480-pixel container gives 480 / 320 = 1.5, so a
        // 44-pixel row becomes 66.
        factor = (float) width / 320F;

        // ツールバー
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) ((float) toolbar.getLayoutParams().height * factor)
        ));

        // タイトルラベル
        final TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting it back in pixel units multiplies the inflated
        // size, e.g. 20 px at factor 1.5 becomes 30 px; views are freshly inflated here, so
        // scaling is not compounded.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // メニューボタン（バーの色で着色）
        menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) ((float) menuButton.getLayoutParams().width * factor),
                FrameLayout.LayoutParams.FILL_PARENT
        ));
        menuButton.setPadding(
                (int) ((float) menuButton.getPaddingLeft() * factor), 0,
                (int) ((float) menuButton.getPaddingRight() * factor), 0
        );
        // The touch listener returns false, so the click listener below still fires after the tint
        // change.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved after the menu opens, so leaving through the menu keeps any
                // toggles made here.
                if (locked) { return; }
                setLock();
                mainActivity.showMenu();

                // SharedPreferences
                save();
            }
        });

        // 保存ボタン
        Button saveButton = (Button) view.findViewById(R.id.save_button);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        saveButton.setPadding(
                (int) ((float) saveButton.getPaddingLeft() * factor), 0,
                (int) ((float) saveButton.getPaddingRight() * factor), 0
        );
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs before changing to the top fragment so preferences and the reloaded
                // menu are current when it appears.
                if (locked) { return; }
                setLock();

                // SharedPreferences
                save();

                // トップページに移動
                mainActivity.changeMainFragment("top");
            }
        });

        // リードテキスト
        TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
        leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Each margin from the inflated layout is scaled and placed on new params that replace the
        // old ones.
        layoutParams.setMargins(
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).leftMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).topMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).rightMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).bottomMargin * factor)
        );
        leadTextView.setLayoutParams(layoutParams);

        // ファイル群
        fileNames = mainActivity.fileNames;

        // ビューコード
        viewCode = mainActivity.viewCode;

        // カテゴリ
        try {
            categoryArray = new ArrayList<Object>();
            // If the menu file is missing, FileNotFoundException skips the rest of this block,
            // leaving selectedArray null so save does nothing.
            ArrayList<Object> menuArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuArray.size(); i++) {
                if (((HashMap<String, String>) menuArray.get(i)).get("code").equals(viewCode)) {
                    // 画面のタイトル
                    titleLabel.setText(((HashMap<String, String>) menuArray.get(i)).get("name"));
                }
                // Matches codes such as "12/"; "12", "a/" and "12/x" are left out of the list.
                if (Pattern.compile("^([0-9]+)/$").matcher(((HashMap<String, String>) menuArray.get(i)).get("code")).find()) {
                    categoryArray.add(menuArray.get(i));
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            String myCategory = "";
            // Both "attribute" and "category" stored means setup is done: hide the save button,
            // show the menu icon and start from the stored string.
            if (!prefs.getString("attribute", "").equals("") && !prefs.getString("category", "").equals("")) {
                // 設定済み
                saveButton.setVisibility(Button.INVISIBLE);
                menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
                myCategory = prefs.getString("category", "");
            }
            else {
                // 未設定
                menuButton.setVisibility(ImageButton.INVISIBLE);
                // First-time setup marks every category as on, e.g. codes "1/" and "3/" give
                // "category1=1&category3=1".
                for (int i = 0; i < categoryArray.size(); i++) {
                    if (!myCategory.equals("")) {
                        myCategory += "&";
                    }
                    // Drops the trailing slash, so "12/" becomes "12".
                    String typeCode = ((HashMap<String, String>) categoryArray.get(i)).get("code").substring(0, ((HashMap<String, String>) categoryArray.get(i)).get("code").length() - 1);
                    myCategory += "category" + typeCode + "=1";
                }
            }
            // An empty string splits into a single empty token, which matches no category and so
            // leaves every row checked.
            selectedArray = new ArrayList<String>(Arrays.asList(myCategory.split("&")));

            // リストビュー
            final ListView categoryListView = (ListView) view.findViewById(R.id.category_list_view);
            categoryListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // The layout id is 0 because getView inflates its own row layout.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, categoryArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    // Sizing is applied only to newly inflated rows; recycled rows were already
                    // scaled, so doing it again would grow the text each time.
                    if (view == null) {
                        view = mainActivity.getLayoutInflater().inflate(R.layout.category_cell, null);
                        view.setLayoutParams(new AbsListView.LayoutParams(
                                width,
                                (int) ((float) 44 * factor)
                        ));
                        TextView textView = (TextView) view.findViewById(R.id.type_label);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * factor);
                    }
                    HashMap<String, String> category = (HashMap<String, String>) getItem(position);

                    // アイコン
                    String categoryID = category.get("code").substring(0, category.get("code").length() - 1);
                    String name = "image:" + categoryID + "_colored_icon";
                    String fileName = fileNames.get(name);
                    // Categories with no mapped icon file fall back to the default icon name.
                    if (fileName == null) {
                        name = "image:default_colored_icon";
                    }
                    ImageView iconImageView = (ImageView) view.findViewById(R.id.icon_image_view);
                    iconImageView.setImageBitmap(mainActivity.decodeFile(name));

                    // カテゴリ名
                    CheckedTextView typeLabel = (CheckedTextView) view.findViewById(R.id.type_label);
                    typeLabel.setText(category.get("name"));
                    // Only the "=0" token is checked, so a category with no token at all still
                    // shows as selected.
                    typeLabel.setChecked(!(selectedArray.contains("category" + categoryID + "=0")));
                    if (typeLabel.isChecked()) {
                        view.setBackgroundResource(R.drawable.selected);
                    }
                    else {
                        view.setBackgroundResource(R.drawable.control2);
                    }

                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
            categoryListView.setAdapter(adapter);
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> category = (HashMap<String, String>) categoryArray.get(position);
                    String categoryID = category.get("code").substring(0, category.get("code").length() - 1);
                    // Toggle: with "category5=0" present it is swapped for "category5=1";
                    // otherwise "=1" is removed and "=0" added once, so the list never holds both.
                    if (selectedArray.contains("category" + categoryID + "=0")) {
                        view.setSelected(true);
                        selectedArray.remove("category" + categoryID + "=0");
                        selectedArray.add("category" + categoryID + "=1");
                    }
                    else {
                        view.setSelected(false);
                        selectedArray.remove("category" + categoryID + "=1");
                        if (!selectedArray.contains("category" + categoryID + "=0")) {
                            selectedArray.add("category" + categoryID + "=0");
                        }
                    }
                    // Redraws every visible row so its check mark and background follow
                    // selectedArray, not the selected flag set above.
                    adapter.notifyDataSetChanged();
                }
            });

            // 説明文
            HashMap<String, Object> paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
            leadTextView.setText((String) paramDict.get("categoryLead"));

            // URL・メールアドレス・電話番号をリンク化
            Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // 引数からpushedを取り出す
        boolean pushed = false;
        // A "pushed" argument of true skips onFragmentChanged; with no arguments pushed stays
        // false and the call is made.
        if (getArguments() != null) {
            pushed = getArguments().getBoolean("pushed", false);
        }

        if (!pushed) {
            // 画面遷移完了後のイベント
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    private void save() {
        // Null when onCreateView stopped before the split, so there is no choice to store.
        if (selectedArray == null) { return; }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String myCategory = "";
        // Rebuilt in categoryArray order rather than token order, so the same choice always gives
        // the same string, e.g. "category1=1&category3=0", and the comparison below is stable.
        for (int i = 0; i < categoryArray.size(); i++) {
            HashMap<String, String> category = (HashMap<String, String>) categoryArray.get(i);
            String categoryID = category.get("code").substring(0, category.get("code").length() - 1);
            if (!myCategory.equals("")) {
                myCategory += "&";
            }
            if (selectedArray.contains("category" + categoryID + "=0")) {
                myCategory += "category" + categoryID + "=0";
            }
            else {
                myCategory += "category" + categoryID + "=1";
            }
        }
        // commit writes synchronously, so the new value is stored before the activity's update,
        // notification and menu reload calls run.
        if (prefs.getString("category", "").equals("") || !prefs.getString("category", "").equals(myCategory)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("category", myCategory);
            editor.commit();

            // 登録情報更新と通知情報更新
            mainActivity.updateRegistration();
            mainActivity.setLocalNotifications();

            // メニューを再読み込み
            mainActivity.reloadMenu();
        }
    }

    /**
     * Sets the lock at once and clears it 500 ms later.
     */
    private void setLock() {
        locked = true;

        // handlerをつくって500ms後にlockedをfalseに
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides in from the right and the old screen out to the left; closing reverses
        // both directions.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        // Any other transition uses the default fragment animation.
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any activity that is not a MainActivity throws ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Darkens the button on press and restores the activity tint on release or cancel;
        // returning false leaves click handling to the click listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
