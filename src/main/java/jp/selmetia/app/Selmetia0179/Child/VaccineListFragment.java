/*
 * Shows a child's list of vaccination items, with dates computed from the child's birthday,
 * together with the user's notification memos. It also lets the user add or remove memos and
 * switch alerts for each period on or off. onCreateView reads the parameter, menu, child-config
 * and item plists, picks the child map by index, then calls loadData. loadData flattens memos,
 * items and their periods into one row list, and the adapter renders each row by its kind. Each
 * edit changes the child map inside childArray, then save writes the whole array back and asks the
 * activity to reschedule notifications; memo edits also rebuild the list. A 500 ms lock flag drops
 * repeated taps.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.app.Selmetia0179.Util.PlistWriter;

public class VaccineListFragment extends Fragment {
    // 妊娠・出産の一覧（MaternityListFragment）はこれらを差し替える
    int layout = R.layout.fragment_vaccine_list;
    /**
     * ID of the ListView inside the inflated layout, looked up with findViewById after inflation.
     */
    int listViewID = R.id.vaccine_list_view;
    /**
     * Key into mainActivity.fileNames that gives the file name, under the app's files directory,
     * of the item plist read into itemArray.
     */
    String dataName = "data:2/vaccine";
    /**
     * Key whose string value in each item map becomes the title of that item's row.
     */
    String titleKey = "vaccine";
    /**
     * Key whose string value in each period map becomes the title of that period's row.
     */
    String periodTitleKey = "name";
    /**
     * Key in the child map under which the list of memo maps is kept; each memo map holds the
     * "memo" text and the "alert" Date.
     */
    String memoKey = "v0";

    private MainActivity mainActivity;
    private HashMap<String, String> fileNames;
    private HashMap<String, String> parameters;
    private HashMap<String, Object> paramDict;
    private String viewCode;
    /**
     * Position of this child in childArray, taken from the "childID" argument and passed on to the
     * schedule screen.
     */
    private int childID;
    private int width;
    /**
     * Container width divided by 320, used to scale every size and text size taken from the
     * layouts; a 1080 px wide container gives 3.375.
     */
    private float factor;
    /**
     * Set by setLock for 500 ms; the guarded handlers return early while it is true, so a double
     * tap acts only once.
     */
    private boolean locked = false;
    /**
     * Relative name of the child config plist, used both to read childArray and by PlistWriter to
     * write it back.
     */
    private String childConfigPath;
    private ArrayList<Object> childArray;
    /**
     * The element of childArray for this child; since it is that same object, changes made to it
     * are written out when save writes childArray.
     */
    private HashMap<String, Object> child;
    private ArrayList<Object> itemArray = new ArrayList<Object>();
    private ListView listView;
    /**
     * Overlay holding the memo form; the add button shows it, and cancel and save hide it.
     */
    private FrameLayout datePickerView;
    private EditText memoTextField;
    private Button dateButton, timeButton, saveButton;
    /**
     * Date and time of the memo being entered; set to the next full hour when the form opens, then
     * changed by the date and time pickers.
     */
    private Date alertDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);

        // Needs mainActivity, set in onAttach, and the container's measured width; with a 640 px
        // container, factor is 2 and every layout size below doubles.
        width = mainActivity.mainContainer.getWidth();
        factor = (float) width / 320.0f;

        // ツールバー
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the toolbar's height is scaled; its layout width is kept as given.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // 戻るボタン
        Button backButton = (Button) view.findViewById(R.id.back_button);
        // Rotating the right-arrow bitmap by 180 degrees yields the left-pointing back arrow.
        Bitmap arrow = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        Bitmap arrowRotated = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
        Canvas canvas = new Canvas(arrowRotated);
        // SRC_IN keeps the bitmap's alpha and replaces its colour with the activity's tint colour.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable drawable = new BitmapDrawable(mainActivity.getResources(), arrowRotated);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set; here
        // they are a third of the bitmap size times factor.
        drawable.setBounds(0, 0, (int) (arrowRotated.getWidth() * factor / 3), (int) (arrowRotated.getHeight() * factor / 3));
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                // Locks before removing this fragment from the activity's modals, so a second tap
                // in the same moment does nothing.
                setLock();
                mainActivity.removeModal(VaccineListFragment.this);
            }
        });

        // 推奨期間一覧ボタン（妊娠・出産の画面にはない）
        Button scheduleButton = (Button) view.findViewById(R.id.schedule_button);
        // Null in layouts that lack this button; the setup is then skipped.
        if (scheduleButton != null) {
            scheduleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scheduleButton.getTextSize() * factor);
            scheduleButton.setPadding((int) (scheduleButton.getPaddingLeft() * factor), 0, (int) (scheduleButton.getPaddingRight() * factor), 0);
            scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locked) return;
                    // Also respects the activity-wide lock before opening another modal.
                    if (mainActivity.locked) return;
                    setLock();
                    Fragment fragment = new VaccineScheduleFragment();
                    Bundle bundle = new Bundle();
                    // The schedule screen receives only the child's index.
                    bundle.putInt("childID", childID);
                    fragment.setArguments(bundle);
                    mainActivity.addModal(fragment);
                }
            });
        }

        // 通知メモの入力
        datePickerView = (FrameLayout) view.findViewById(R.id.date_picker_view);
        FrameLayout datePickerWindow = (FrameLayout) view.findViewById(R.id.date_picker_window);
        // Only the window's height is scaled, and the window stays centred in the overlay.
        FrameLayout.LayoutParams windowParams = new FrameLayout.LayoutParams(datePickerWindow.getLayoutParams().width, (int) (datePickerWindow.getLayoutParams().height * factor));
        windowParams.gravity = Gravity.CENTER;
        datePickerWindow.setLayoutParams(windowParams);

        memoTextField = (EditText) view.findViewById(R.id.memoTextField);
        memoTextField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                // Re-evaluates whether saving is allowed after every change to the memo text.
                checkValues();
            }
        });

        dateButton = (Button) view.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                // Seeded from alertDate so the picker opens on the current choice; setting year,
                // month and day keeps the hour and minute already chosen.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(alertDate);
                new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        alertDate = calendar.getTime();
                        showAlertDate();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        timeButton = (Button) view.findViewById(R.id.timeButton);
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeButton.getTextSize() * factor);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                // Setting hour and minute keeps the day already chosen; the picker runs in 24-hour
                // mode.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(alertDate);
                new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        alertDate = calendar.getTime();
                        showAlertDate();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                // Hides the form without saving; the typed text is dropped, because the add button
                // clears it the next time the form opens.
                datePickerView.setVisibility(View.INVISIBLE);
            }
        });

        saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                // Each memo is a map of its text and its alert Date; the list under memoKey is
                // created on the first save.
                HashMap<String, Object> dic = new HashMap<String, Object>();
                dic.put("memo", memoTextField.getText().toString());
                dic.put("alert", alertDate);
                if (child.get(memoKey) == null) {
                    child.put(memoKey, new ArrayList<Object>());
                }
                ((ArrayList<Object>) child.get(memoKey)).add(dic);
                // The memo is added to child before save writes childArray, and loadData runs
                // after the write so the new memo row appears.
                datePickerView.setVisibility(View.INVISIBLE);
                save();
                loadData();
            }
        });

        Button addAlertButton = (Button) view.findViewById(R.id.add_alert_button);
        addAlertButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addAlertButton.getTextSize() * factor);
        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                if (mainActivity.locked) return;
                setLock();
                // The default alert time is the next full hour: 14:25 becomes 15:00, and 23:40
                // carries into the next day at 00:00.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                alertDate = calendar.getTime();
                showAlertDate();
                // Clearing the text and calling checkValues leaves save disabled until a memo is
                // typed.
                memoTextField.setText("");
                checkValues();
                datePickerView.setVisibility(View.VISIBLE);
            }
        });

        // リスト
        listView = (ListView) view.findViewById(listViewID);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter enables only item rows, so clicks arrive only for rows that hold an
                // "item" map.
                toDetail((HashMap<String, Object>) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("item"));
            }
        });

        fileNames = mainActivity.fileNames;
        // The arguments must hold both "childID" and "viewCode".
        childID = getArguments().getInt("childID");
        viewCode = getArguments().getString("viewCode");

        AssetManager assetManager = getResources().getAssets();
        try {
            // Read from the app's assets; it supplies the title of the storage error dialog.
            parameters = (HashMap<String, String>) new PlistParser().parse(assetManager.open("plist/Parameters.plist"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Read from the files directory under the names in fileNames; paramDict supplies the
            // confirmation message for removing a memo.
            paramDict = (HashMap<String, Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
            ArrayList<Object> menuArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            for (int i = 0; i < menuArray.size(); i++) {
                // The title becomes the name of the menu entry whose code equals viewCode; if
                // several entries match, the last one wins.
                if (((String) ((HashMap<String, Object>) menuArray.get(i)).get("code")).equals(viewCode)) {
                    titleLabel.setText((String) ((HashMap<String, Object>) menuArray.get(i)).get("name"));
                }
            }

            childConfigPath = "childConfig.plist";
            childArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
            // childID is used as a position in the array.
            child = (HashMap<String, Object>) childArray.get(childID);
            itemArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get(dataName)));

            // Runs only after child and itemArray are loaded, because loadData reads both.
            loadData();
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        return view;
    }

    private void loadData() {
        // Each row is a map whose keys mark its kind: "separator", "memo", "item", or a period row
        // with "period", "vaccineID" and "date". Two memos and one shown item with two periods
        // give six rows: a separator, two memos, the item, then two periods.
        ArrayList<Object> rows = new ArrayList<Object>();

        // 通知メモ
        ArrayList<Object> memos = (ArrayList<Object>) child.get(memoKey);
        // The separator and the memo rows appear only when at least one memo exists.
        if (memos != null && memos.size() > 0) {
            HashMap<String, Object> separator = new HashMap<String, Object>();
            separator.put("separator", "通知メモ");
            rows.add(separator);
            for (int i = 0; i < memos.size(); i++) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("memo", memos.get(i));
                rows.add(row);
            }
        }

        // 項目と、その期間ごとの日付
        Calendar birthday = Calendar.getInstance();
        // The birthday is stored as a Date in the child map, and every period date is counted from
        // it.
        birthday.setTime((Date) child.get("birthday"));

        for (int i = 0; i < itemArray.size(); i++) {
            HashMap<String, Object> item = (HashMap<String, Object>) itemArray.get(i);
            // An item that is not shown is skipped together with all its periods.
            if (!isShown(item)) {
                continue;
            }
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put("item", item);
            rows.add(row);

            ArrayList<Object> periods = (ArrayList<Object>) item.get("periods");
            for (int k = 0; k < periods.size(); k++) {
                HashMap<String, Object> period = (HashMap<String, Object>) periods.get(k);
                row = new HashMap<String, Object>();
                row.put("period", period);
                // Each period row carries its item's vaccineID, so the alert checkbox can key
                // alerts by item and period.
                row.put("vaccineID", item.get("vaccineID"));
                // Null when the period lacks month3 or before.
                row.put("date", periodDate(birthday, period));
                rows.add(row);
            }
        }

        listView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, rows) {
            @Override
            public boolean isEnabled(int position) {
                // Only item rows are tappable; separator, memo and period rows are disabled.
                return ((HashMap<String, Object>) getItem(position)).get("item") != null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                HashMap<String, Object> row = (HashMap<String, Object>) getItem(position);
                View cell;
                TextView textLabel;

                if (row.get("separator") != null) {
                    // A new cell is inflated on every call and convertView is ignored, so each
                    // text size is scaled from the layout value exactly once instead of
                    // compounding.
                    cell = mainActivity.getLayoutInflater().inflate(R.layout.separator, null);
                    cell.setLayoutParams(new AbsListView.LayoutParams(width, (int) (20 * factor)));
                    textLabel = (TextView) cell.findViewById(R.id.text_label);
                    textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                    textLabel.setText((String) row.get("separator"));
                    return cell;
                }

                if (row.get("item") != null) {
                    cell = mainActivity.getLayoutInflater().inflate(R.layout.child_cell, null);
                    // Item rows use the plain child cell at 44 × factor height, titled by
                    // titleKey.
                    cell.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44 * factor)));
                    textLabel = (TextView) cell.findViewById(R.id.text_label);
                    textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                    textLabel.setText((String) ((HashMap<String, Object>) row.get("item")).get(titleKey));
                    return cell;
                }

                // Memo rows and period rows share the vaccine cell layout.
                cell = mainActivity.getLayoutInflater().inflate(R.layout.vaccine_cell, null);
                cell.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44 * factor)));
                textLabel = (TextView) cell.findViewById(R.id.text_label);
                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                TextView dateLabel = (TextView) cell.findViewById(R.id.date_label);
                dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);

                if (row.get("memo") != null) {
                    final HashMap<String, Object> dic = (HashMap<String, Object>) row.get("memo");
                    textLabel.setText((String) dic.get("memo"));
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    format.setTimeZone(TimeZone.getDefault());
                    // The alert is shown in the device time zone as year/month/day and 24-hour
                    // time.
                    dateLabel.setText(format.format((Date) dic.get("alert")));

                    Button removeButton = (Button) cell.findViewById(R.id.remove_button);
                    removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
                    // The remove button is made visible only for memo rows.
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locked) return;
                            if (mainActivity.locked) return;
                            setLock();
                            new AlertDialog.Builder(mainActivity)
                                    .setMessage((String) paramDict.get("confirmRemove"))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ArrayList<Object>) child.get(memoKey)).remove(dic);
                                            save();
                                            loadData();
                                        }
                                    })
                                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        }
                    });
                    return cell;
                }

                HashMap<String, Object> period = (HashMap<String, Object>) row.get("period");
                Date date = (Date) row.get("date");
                textLabel.setText((String) period.get(periodTitleKey));
                // Without a date, neither the date text nor the alert checkbox is set up for the
                // period.
                if (date != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                    format.setTimeZone(TimeZone.getDefault());
                    dateLabel.setText(format.format(date));
                    showAlertCheck(cell, (String) row.get("vaccineID"), period, date);
                }
                return cell;
            }
        });
    }

    // 子の性別の予防接種だけ（sex が "0" か無し: 全員）
    boolean isShown(HashMap<String, Object> vaccine) {
        // The child counts as sex 1 unless the value is stored as Integer 2. A child with sex 2
        // sees items whose sex is missing, "0" or "2", but not "1".
        int sex = 1;
        if (child.get("sex") != null && ((Integer) child.get("sex")).intValue() == 2) {
            sex = 2;
        }
        return vaccine.get("sex") == null || vaccine.get("sex").equals("0") || Integer.parseInt((String) vaccine.get("sex")) == sex;
    }

    // 誕生日 + month3か月 - before日（TopFragment と同じ）
    Date periodDate(Calendar birthday, HashMap<String, Object> period) {
        // Both month3 and before must be present, non-empty strings; otherwise the period has no
        // date.
        if (period.get("month3") == null || period.get("before") == null || period.get("month3").equals("") || period.get("before").equals("")) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight in local time.
        calendar.clear();
        // Starts on the 1st of the birthday's month plus month3 months; the lenient Calendar rolls
        // overflow into later years, so month index 11 plus 3 becomes March of the next year.
        calendar.set(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH) + Integer.parseInt((String) period.get("month3")), 1);
        // Then adds the birthday's day minus one, minus before days. A birthday on the 31st,
        // month3 "1", before "0", into a 29-day month: the 1st plus 30 days lands on the 2nd of
        // the following month, so short months spill forward instead of clamping.
        calendar.add(Calendar.DATE, birthday.get(Calendar.DAY_OF_MONTH) - 1 - Integer.parseInt((String) period.get("before")));
        return calendar.getTime();
    }

    // 期間の通知: 設定で child.alert[vaccineID][periodID] = その日付、解除で削除
    void showAlertCheck(View cell, final String vaccineID, final HashMap<String, Object> period, final Date date) {
        CheckBox alertCheck = (CheckBox) cell.findViewById(R.id.alert_check);
        alertCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertCheck.getTextSize() * factor);
        alertCheck.setVisibility(View.VISIBLE);
        HashMap<String, Object> alert = (HashMap<String, Object>) child.get("alert");
        // Shown as checked when a non-null entry exists at alert[vaccineID][periodID].
        alertCheck.setChecked(alert != null && alert.get(vaccineID) != null
                && ((HashMap<String, Object>) alert.get(vaccineID)).get(period.get("periodID")) != null);
        alertCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer and inner alert maps are created on the first tap that needs them.
                if (child.get("alert") == null) {
                    child.put("alert", new HashMap<String, Object>());
                }
                HashMap<String, Object> alert = (HashMap<String, Object>) child.get("alert");
                if (alert.get(vaccineID) == null) {
                    alert.put(vaccineID, new HashMap<String, Object>());
                }
                HashMap<String, Object> periodAlerts = (HashMap<String, Object>) alert.get(vaccineID);
                // The checkbox has already toggled when the listener runs, so isChecked gives the
                // new state; the stored value is this period's date.
                if (((CheckBox) v).isChecked()) {
                    periodAlerts.put((String) period.get("periodID"), date);
                } else {
                    // Unchecking removes only this period's entry; the vaccineID map stays in
                    // place even when it becomes empty.
                    periodAlerts.remove(period.get("periodID"));
                }
                // Writes immediately; the list is not rebuilt, because the checkbox already shows
                // the new state.
                save();
            }
        });
    }

    // 詳細画面に渡すもの
    Serializable detail(HashMap<String, Object> vaccine) {
        // HashMap implements Serializable, so the item map goes into the Bundle as it is.
        return vaccine;
    }

    private void toDetail(HashMap<String, Object> item) {
        if (locked) return;
        if (mainActivity.locked) return;
        setLock();

        Fragment fragment = new VaccineDetailFragment();
        Bundle bundle = new Bundle();
        // The detail screen receives the item under "vaccine", "pushed" set to true, and the menu
        // code.
        bundle.putSerializable("vaccine", detail(item));
        bundle.putBoolean("pushed", true);
        bundle.putString("viewCode", viewCode);
        fragment.setArguments(bundle);
        mainActivity.addModal(fragment);
    }

    private void showAlertDate() {
        // Formats alertDate in the device time zone onto the two buttons, as year/month/day and
        // 24-hour hours:minutes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        dateFormat.setTimeZone(TimeZone.getDefault());
        dateButton.setText(dateFormat.format(alertDate));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        timeFormat.setTimeZone(TimeZone.getDefault());
        timeButton.setText(timeFormat.format(alertDate));
    }

    private void checkValues() {
        // Any non-empty text enables save, including text made only of spaces.
        boolean enabled = !memoTextField.getText().toString().equals("");
        saveButton.setEnabled(enabled);
        // The save button is recoloured as well: tint when enabled, gray when disabled.
        saveButton.setTextColor(getResources().getColor(enabled ? R.color.tint : R.color.gray));
    }

    private void save() {
        // Writes the whole childArray, not only this child; if the write fails, the error dialog
        // shows and notifications are not rescheduled.
        if (!new PlistWriter().write(mainActivity, childArray, childConfigPath)) {
            showStorageError();
            return;
        }
        // Reschedules local notifications from the data just written.
        mainActivity.setLocalNotifications();
    }

    private void showStorageError() {
        // The title comes from the storageErrorTitle parameter; OK only dismisses the dialog.
        new AlertDialog.Builder(mainActivity)
                .setTitle(parameters.get("storageErrorTitle"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the new screen in from the right and the old one out to the left; closing
        // mirrors this, and other transitions use the default.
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

    private void setLock() {
        locked = true;
        // The Handler is created on the UI thread that runs the click handlers and clears the flag
        // 500 ms later; guarded taps within that window are ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here so that onCreateView, which runs after attachment, can use it; the cast
        // requires the host to be MainActivity.
        mainActivity = (MainActivity) activity;
    }
}
