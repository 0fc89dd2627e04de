/*
 * Builds a settings screen where the user picks one value per attribute from drop-down lists and
 * can turn on an optional birthday date, then stores the choices in the default shared
 * preferences. onCreateView reads plist files from the app's files directory: the menu list
 * supplies the title, the list keyed by the current view code supplies the attributes, and the
 * parameter file supplies the lead text. selectedDictionary is the state the parts share: it is
 * seeded with "0" for every attribute, overwritten from the saved "attribute" preference, updated
 * by each spinner listener and turned back into a string by save(). onAttach must run before
 * onCreateView, and the locked flag drops button taps that come within 500 ms of an accepted one.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class ConfigAttributeFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    /**
     * Scale for sizes, margins and padding, taken as the display width over 320; a 720 px wide
     * display gives 2.25.
     */
    private float factor;
    private ImageButton menuButton;
    private DatePicker datePicker;
    private ToggleButton birthday0Switch;
    /**
     * Each entry is a map with "attributeID", "name" and a "values" list; it stays null if opening
     * the menu or attribute file fails, and save() checks for that.
     */
    private ArrayList<Object> attributeArray;
    /**
     * Maps "attribute<ID>" to the chosen valueID as a string, where "0" means no value chosen.
     */
    private HashMap<String, String> selectedDictionary;
    private int height;
    /**
     * Set by setLock() and cleared by a delayed runnable, so both button handlers ignore repeated
     * taps for half a second.
     */
    private boolean locked = false;
    private String viewCode;
    private HashMap<String, String> fileNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_attribute, container, false);

        // getDisplaySize() is called on mainActivity, so onAttach must already have set it.
        factor = mainActivity.getDisplaySize().x / 320.0f;

        // タイトルラベル調整
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width is kept as the layout declared it.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));

        // メニューボタン調整
        this.menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        this.menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        this.menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(this.menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        // Top and bottom padding are set to zero, and only the side padding is scaled.
        this.menuButton.setPadding((int)(this.menuButton.getPaddingLeft() * factor), 0, (int)(this.menuButton.getPaddingRight() * factor), 0);
        this.menuButton.setOnTouchListener(this);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while a recent tap still holds the lock.
                if (locked) {
                    return;
                }
                setLock();
                // The menu is shown first and the current selections are saved after it, so
                // leaving through the menu also keeps any edits.
                mainActivity.showMenu();
                save();
            }
        });

        // 保存ボタン調整
        final Button saveButton = (Button)view.findViewById(R.id.save_button);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        saveButton.setPadding((int)(saveButton.getPaddingLeft() * factor), 0, (int)(saveButton.getPaddingRight() * factor), 0);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                setLock();
                // ローカルファイルに保存
                save();
                // Goes on to the category screen only after save() has written the preferences
                // synchronously.
                mainActivity.changeMainFragment("Config/category");
            }
        });

        // Lead Text View
        final TextView leadTextView = (TextView)view.findViewById(R.id.lead_text_view);
        leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Each of the four existing margins is multiplied by factor; the view gets new
        // LayoutParams so the TOP|LEFT gravity is applied as well.
        params.setMargins((int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).leftMargin * factor), (int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).topMargin * factor), (int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).rightMargin * factor), (int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).bottomMargin * factor));
        leadTextView.setLayoutParams(params);

        // 誕生日コントロール調整
        datePicker = (DatePicker)view.findViewById(R.id.datePicker);
        this.birthday0Switch = (ToggleButton)view.findViewById(R.id.birthday0Switch);
        this.birthday0Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The date picker is shown only while the switch is on.
                setSwitch();
            }
        });
        TextView birthday0Label = (TextView)view.findViewById(R.id.birthday0_label);
        birthday0Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthday0Label.getTextSize() * factor);

        this.fileNames = mainActivity.fileNames;
        this.viewCode = mainActivity.viewCode;
        // タイトル取得
        try {
            // Each menu entry must have a "code" key or the equals call fails; if several entries
            // match viewCode, the last one sets the title.
            ArrayList<Object> menuList = (ArrayList<Object>)(new PlistParser()).parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

            for (int i = 0; i < menuList.size(); i++) {
                if (((HashMap<String, String>)menuList.get(i)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String, String>)menuList.get(i)).get("name"));
                }
            }

            final LinearLayout attributesView = (LinearLayout)view.findViewById(R.id.attributes_view);
            // The attribute file is found through the key "data:" plus viewCode, so each view code
            // reads its own attribute list.
            attributeArray = (ArrayList<Object>)(new PlistParser()).parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
            selectedDictionary = new HashMap<String, String>();
            for (int i = 0; i < attributeArray.size(); i++) {
                // Every attribute starts at "0" so that save() finds a value for every key, even
                // for attributes the stored preference does not mention.
                selectedDictionary.put("attribute" + ((HashMap<String, String>)attributeArray.get(i)).get("attributeID"), "0");
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            // An empty "attribute" or "category" preference means nothing has been stored yet, so
            // only the save button is offered. Otherwise the menu button is shown and the save
            // button is hidden.
            if (preferences.getString("attribute", "").equals("") || preferences.getString("category", "").equals("")) {
                // メニューボタン隠す
                this.menuButton.setVisibility(View.INVISIBLE);
            }
            else {
                this.menuButton.setVisibility(View.VISIBLE);
                this.menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
                // 保存ボタンを隠す
                saveButton.setVisibility(View.INVISIBLE);
                // The stored form is pairs joined by "&", such as "attribute3=12&attribute7=0".
                // Pieces that do not match the pattern are skipped, and matching pieces may add
                // keys that save() never reads.
                String[] attributeStrings = preferences.getString("attribute", "").split("&");
                Pattern attributePattern = Pattern.compile("^(attribute[0-9]+)=([0-9]+)$");
                for (int i = 0; i < attributeStrings.length; i++) {
                    Matcher matcher = attributePattern.matcher(attributeStrings[i]);
                    if (matcher.find()) {
                        this.selectedDictionary.put(matcher.group(1), matcher.group(2));
                    }
                }
            }
            // The switch is cleared first so it only ends up on when a birthday is stored.
            this.birthday0Switch.setChecked(false);
            if (!preferences.getString("birthday0", "").equals("")) {
                this.birthday0Switch.setChecked(true);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                dateFormat.setTimeZone(TimeZone.getDefault());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                try {
                    // If the stored text does not parse, the switch stays on while the picker
                    // keeps the date it already showed.
                    calendar.setTime(dateFormat.parse(preferences.getString("birthday0", "")));
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                catch (ParseException e) {
                }
            }
            // setChecked does not notify the listener when the state does not change, so the
            // picker's visibility is applied directly here.
            this.setSwitch();

            for (int i = 0; i < attributeArray.size(); i++) {
                final String attributeID = ((HashMap<String, String>)attributeArray.get(i)).get("attributeID");
                final ArrayList<Object> values = (ArrayList<Object>)(((HashMap<String, Object>)attributeArray.get(i)).get("values"));

                LinearLayout attributeView = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.attribute_view, null);
                TextView valueLabel = (TextView)attributeView.findViewById(R.id.value_label);
                valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueLabel.getTextSize() * factor);
                ((TextView)attributeView.findViewById(R.id.value_label)).setText(((HashMap<String, String>)attributeArray.get(i)).get("name"));

                // 属性値プルダウンを作成
                ArrayAdapter<String> values_adapter = new ArrayAdapter<String>(mainActivity, R.layout.spinner_item);
                values_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Position 0 is the "no value" entry, so every real value sits one position later
                // than its index in values.
                values_adapter.add("—");
                int default_index = 0;
                for (int j = 0; j < values.size(); j++) {
                    values_adapter.add(((HashMap<String, String>)values.get(j)).get("value"));
                    if (((HashMap<String, String>)values.get(j)).get("valueID").equals(selectedDictionary.get("attribute" + attributeID))) {
                        // Example: values with valueIDs "5" and "8" and a stored "8" match at j =
                        // 1, so the spinner opens at position 2.
                        default_index = j + 1;
                    }
                }
                final Spinner values_spinner = (Spinner)attributeView.findViewById(R.id.spinner);
                values_spinner.setAdapter(values_adapter);
                values_spinner.setSelection(default_index);

                values_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String valueID = "0";
                        // Position 0 maps back to "0"; any other position p reads the valueID of
                        // values[p - 1].
                        if (((Spinner)parent).getSelectedItemPosition() > 0) {
                            valueID = ((HashMap<String, String>)values.get(((Spinner)parent).getSelectedItemPosition() - 1)).get("valueID");
                        }
                        selectedDictionary.put("attribute" + attributeID, valueID);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Rows are added in the same order as attributeArray, which is also the order
                // save() writes them in.
                attributesView.addView(attributeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            HashMap<String, String> parameterDictionary = (HashMap<String, String>)(new PlistParser()).parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
            // Web addresses, email addresses and phone numbers in the lead text become tappable.
            leadTextView.setText(parameterDictionary.get("attributeLead"));
            Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        } catch (FileNotFoundException e) {
        }

        // The activity is told about the change unless the arguments carry "pushed" set to true.
        if (getArguments() == null || getArguments().getBoolean("pushed", false) == false) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    private void setSwitch() {
        this.datePicker.setVisibility(this.birthday0Switch.isChecked() ? View.VISIBLE : View.GONE);
    }
    /**
     * A new Handler is bound to the looper of the calling thread, so the unlock runs on the UI
     * thread about 500 ms later.
     */
    private void setLock() {
        this.locked = true;
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    locked = false;
                }
            }
        , 500);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open transitions slide in from the right and out to the left, close transitions go the
        // other way, and any other transition uses the default.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
            if(enter){
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            }else{
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
            if(enter){
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            }else{
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }else{
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a MainActivity; every other method reaches the
        // activity through this field.
        this.mainActivity = (MainActivity)activity;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press darkens the button and a release or cancel restores the tint. Returning false
        // leaves the event unconsumed, so the click listener still fires.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
    private void save() {
        // Returns without writing anything when the attribute list never loaded.
        if (attributeArray == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        String attribute = "";
        for (int i = 0; i < attributeArray.size(); i++) {
            if (!attribute.equals("")) {
                attribute = attribute + "&";
            }
            String key = "attribute" + ((HashMap<String, String>)attributeArray.get(i)).get("attributeID");
            // The string is built in attributeArray order, so the same choices always give the
            // same text, and the comparison below can detect a real change.
            attribute = attribute + key + "=" + selectedDictionary.get(key);
        }
        String birthday0 = "";
        if (this.birthday0Switch.isChecked()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            // Both DatePicker and Calendar count months from 0, so no offset is needed, and
            // reading the stored date back with Calendar.MONTH gives the same value.
            calendar.set(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            dateFormat.setTimeZone(TimeZone.getDefault());
            birthday0 = dateFormat.format(calendar.getTime());
        }
        // Writes when nothing is stored yet or when either the attribute string or the birthday
        // differs. commit() writes synchronously before updateRegistration runs, and an unchanged
        // state skips both.
        if (preferences.getString("attribute", "").equals("") || !preferences.getString("attribute", "").equals(attribute) || !preferences.getString("birthday0", "").equals(birthday0)) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putString("attribute", attribute);
            prefEditor.putString("birthday0", birthday0);
            prefEditor.commit();
            mainActivity.updateRegistration();
        }
    }
}
