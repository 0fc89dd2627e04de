/*
 * Shows one child's health records (date, weight, height and memo) and lets the user add, edit and
 * remove them, writing each change back to childConfig.plist in the app's files directory.
 * onCreateView reads the arguments and loads the child at index childID. It keeps a direct
 * reference to that child's "health" list in childHealthArray, so changing that list changes the
 * childArray that save() writes out. One overlay panel serves both adding and editing, and the row
 * field tells the save button which case applies. Each change runs save(), which sorts and writes
 * the data, then loadData(), which rebuilds the list adapter. Every button except back is
 * debounced by the 500 ms locked flag and also ignores taps while the activity's own lock is set.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.app.Selmetia0179.Util.PlistWriter;

/**
 * Also acts as the touch listener for the graph button, giving it a pressed look.
 */
public class ChildHealthRecordFragment extends Fragment implements View.OnTouchListener {
    /**
     * Maps keys such as "data:parameter" and "data:menu" to file names inside the app's files
     * directory; taken from MainActivity.
     */
    private HashMap<String,String> fileNames;
    private MainActivity mainActivity;
    private int width, height;
    /**
     * Position of the record being edited or pending removal, or -1 when the panel is adding a new
     * record or idle. Positions equal indexes into childHealthArray because loadData copies it in
     * order.
     */
    private int row;
    private String viewCode;
    private int childID;
    private String childConfigPath;
    /**
     * All children as read from childConfig.plist; childID indexes into it and save() writes the
     * whole list back.
     */
    private ArrayList<Object> childArray;
    private HashMap<String,Object> maternity;
    /**
     * Read from the bundled asset Parameters.plist; used here only for the storage error title.
     */
    private HashMap<String,String> parameters;
    /**
     * Read from the data:parameter file in the files directory; supplies the removal confirmation
     * message.
     */
    private HashMap<String,Object> paramDict;
    /**
     * The same list object stored under the child's "health" key, not a copy; each entry is a map
     * with memo, weight and height strings and a Date under "date".
     */
    private ArrayList<Object> childHealthArray;
    private HashMap<String,Object> child;
    private ListView childHealthListView;
    private ArrayAdapter<Object> adapter;
    /**
     * Date shown on the panel's date button and stored by the save button; picking a day keeps its
     * time of day.
     */
    private Date recordDate;
    /**
     * Scale from a 320-unit-wide design to the container's pixel width, e.g. 720 px gives 2.25, so
     * a 44-unit row becomes 99 px.
     */
    private float factor;
    private Button dateButton;
    private Button addRecordButton;
    private TextView memoLabel;
    private EditText memoTextField;
    private EditText weightTextField;
    private EditText heightTextField;
    /**
     * Overlay holding the edit panel; VISIBLE while adding or editing, INVISIBLE otherwise.
     */
    private FrameLayout datePickerView;
    private Button saveButton;
    /**
     * Set for 500 ms by setLock() after a handled tap, so a quick second tap is ignored.
     */
    private boolean locked;
    public ChildHealthRecordFragment() {
        locked = false;
        adapter=null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_child_health_record, container, false);
        // mainActivity comes from onAttach, which runs first. The container must already be laid
        // out, or width is 0 and factor shrinks every size below to 0.
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = ((float)width)/320.0f;
        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Heights and text sizes from the XML are multiplied by factor so the screen keeps its
        // proportions at any width.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)(toolbar.getLayoutParams().height)*factor)));
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
        TextView memoLabel = (TextView)view.findViewById(R.id.memo_label);
        memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
        TextView weightLabel = (TextView)view.findViewById(R.id.weight_label);
        weightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weightLabel.getTextSize() * factor);
        TextView weightLabel2 = (TextView)view.findViewById(R.id.weight_label2);
        weightLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, weightLabel2.getTextSize() * factor);
        TextView heightLabel = (TextView)view.findViewById(R.id.height_label);
        heightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightLabel.getTextSize() * factor);
        TextView heightLabel2 = (TextView)view.findViewById(R.id.height_label2);
        heightLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightLabel2.getTextSize() * factor);
        TextView dateLabel = (TextView)view.findViewById(R.id.date_label);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
        FrameLayout datePickerWindow = (FrameLayout)view.findViewById(R.id.date_picker_window);
        FrameLayout.LayoutParams windowParams = new FrameLayout.LayoutParams(datePickerWindow.getLayoutParams().width, (int)((float)(datePickerWindow.getLayoutParams().height)*factor));
        windowParams.gravity = Gravity.CENTER;
        datePickerWindow.setLayoutParams(windowParams);
        datePickerView = (FrameLayout)view.findViewById(R.id.date_picker_view);
        dateButton = (Button)view.findViewById(R.id.dateButton);
        dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateButton.getTextSize() * factor);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                        // Only year, month and day change, and hour and minute stay from
                        // recordDate. monthOfYear is zero-based, matching Calendar.MONTH.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        calendar.setTime(recordDate);
                        calendar.set(Calendar.YEAR,year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                        recordDate = calendar.getTime();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                        format.setTimeZone(TimeZone.getDefault());
                        dateButton.setText(format.format(recordDate));
                    }
                };
                // Opens the picker on the current recordDate, which the add or set button has
                // already filled in.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTime(recordDate);
                DatePickerDialog datePicker = new DatePickerDialog(mainActivity, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });
        LinearLayout information = (LinearLayout)view.findViewById(R.id.information);
        information.setLayoutParams(new LinearLayout.LayoutParams(information.getLayoutParams().width, (int)((float)(information.getLayoutParams().height)*factor)));
        TextView nameLabel = (TextView)view.findViewById(R.id.name_label);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
        TextView birthdayLabel = (TextView)view.findViewById(R.id.birthday_label);
        birthdayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, birthdayLabel.getTextSize() * factor);
        Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                // Closes the panel without touching data; clearing row keeps a later save from
                // editing the old row.
                setLock();
                datePickerView.setVisibility(View.INVISIBLE);
                row = -1;
            }
        });
        saveButton = (Button)view.findViewById(R.id.saveButton);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                setLock();
                HashMap<String,Object> dic;
                // With row -1 a new map is made. Otherwise the adapter item is the same map object
                // held in childHealthArray, so the puts below edit the stored record in place.
                if (row==-1) {dic = new HashMap<String,Object>();}
                else{
                    dic = (HashMap<String,Object>)adapter.getItem(row);
                }
                // Weight and height are kept as the typed text, not as numbers; checkValues has
                // already limited them to empty or digits with an optional decimal part.
                dic.put("memo",memoTextField.getText().toString());
                dic.put("weight",weightTextField.getText().toString());
                dic.put("height",heightTextField.getText().toString());
                dic.put("date", recordDate);
                datePickerView.setVisibility(View.INVISIBLE);
                // An edited map is already inside childHealthArray, so only the new-record branch
                // appends. Both branches then save, which re-sorts by date, and reload so
                // positions match the new order.
                if (row!= -1){
                    //dic already set.
                    row = -1;
                    save();
                    loadData();
                }
                else{
                    childHealthArray.add(dic);
                    save();
                    loadData();
                }
            }
        });

        addRecordButton = (Button)view.findViewById(R.id.add_alert_button);
        addRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addRecordButton.getTextSize() * factor);
        addRecordButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                setLock();
                row = -1;
                // Default date is the next whole hour. At 14:25 it becomes 15:00; at 23:30 it
                // becomes 00:00 of the next day, so the button shows tomorrow's date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);
                recordDate = calendar.getTime();
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                format.setTimeZone(TimeZone.getDefault());
                dateButton.setText(format.format(recordDate));
                memoTextField.setText("");
                weightTextField.setText("");
                heightTextField.setText("");
                // All three fields are now empty, so this leaves the save button disabled.
                checkValues();
                datePickerView.setVisibility(View.VISIBLE);

            }
        });
        memoTextField = (EditText)view.findViewById(R.id.memoTextField);
        memoTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The condition short-circuits, so event is read only when actionId is not
                // IME_ACTION_DONE; any exception is swallowed, and returning true consumes the
                // action.
                try {
                    // キーボードを隠す処理
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                catch (Exception e){
                }
                return true;
            }
        });
        // Re-checks the save button after every edit; the height and weight fields register the
        // same watcher.
        memoTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void afterTextChanged(Editable s){
                checkValues();
            }
        });
        heightTextField = (EditText)view.findViewById(R.id.heightTextField);
        heightTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // キーボードを隠す処理
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                catch (Exception e){
                }
                return true;
            }
        });
        heightTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void afterTextChanged(Editable s){
                checkValues();
            }
        });
        weightTextField = (EditText)view.findViewById(R.id.weightTextField);
        weightTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // キーボードを隠す処理
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                catch (Exception e){
                }
                return true;
            }
        });
        weightTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void afterTextChanged(Editable s){
                checkValues();
            }
        });
        Button backButton = (Button)view.findViewById(R.id.back_button);
        // The right arrow is rotated 180 degrees to point left, then painted with tintColor in
        // SRC_IN mode, which keeps only the arrow's opaque shape.
        Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(),R.drawable.right_arrow);
        Matrix mat = new Matrix();
        mat.postRotate(180);
        Bitmap outBmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),mat,true);
        Canvas canvas = new Canvas(outBmp);
        canvas.drawColor(mainActivity.tintColor,PorterDuff.Mode.SRC_IN);
        Drawable backArrow = new BitmapDrawable(mainActivity.getResources(), outBmp);
        // Drawn at a third of the bitmap size times factor, e.g. a 66 px bitmap at factor 2 is 44
        // px.
        backArrow.setBounds(0, 0, (int)((float)(outBmp.getWidth())*factor/3), (int)((float)(outBmp.getHeight())*factor/3));
        backButton.setCompoundDrawables(backArrow, null, null, null);
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams((int)((float) (backButton.getLayoutParams().width) * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        backButton.setLayoutParams(itemParams);
        backButton.setPadding((int)((float) (backButton.getPaddingLeft()) * factor), 0, (int)((float) (backButton.getPaddingRight()) * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        final ImageButton graphButton = (ImageButton)view.findViewById(R.id.graph_button);
        graphButton.setColorFilter(mainActivity.tintColor,PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams graphButtonParams = new FrameLayout.LayoutParams((int)((float) (graphButton.getLayoutParams().width) * factor), FrameLayout.LayoutParams.MATCH_PARENT);
        graphButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
        graphButton.setLayoutParams(graphButtonParams);

        graphButton.setPadding((int)((float) (graphButton.getPaddingLeft()) * factor), 0, (int)((float) (graphButton.getPaddingRight()) * factor), 0);
        graphButton.setOnTouchListener(this);
        graphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (locked) {
                    return;
                }
                if (mainActivity.locked) {
                    return;
                }
                setLock();
                // The graph screen gets the same childID and viewCode, with pushed set to true.
                Fragment fragment = new ChildHealthGraphFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("childID", childID);
                bundle.putBoolean("pushed",true);
                bundle.putString("viewCode", viewCode);
                fragment.setArguments(bundle);
                mainActivity.addModal(fragment);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Closes this screen; unlike the other buttons it checks neither lock.
                mainActivity.removeModal(ChildHealthRecordFragment.this);
            }
        });
        fileNames =  mainActivity.fileNames;
        Bundle bundle = getArguments();
        // childID is used as a list index into childArray, not looked up by a stored id.
        childID = bundle.getInt("childID");
        viewCode = bundle.getString("viewCode");
        AssetManager assetManager = getResources().getAssets();
        try{
            PlistParser parser = new PlistParser();
            // If the asset cannot be read, parameters stays null; only the storage error dialog
            // reads it.
            parameters = (HashMap<String,String>)parser.parse(assetManager.open("plist/Parameters.plist"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try{
            PlistParser parser = new PlistParser();
            // A missing file or a null value anywhere in this block jumps to the catches below,
            // which silently skip the rest of setup; the view is still returned.
            paramDict = (HashMap<String,Object>)parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
            ArrayList<Object> menuArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // The title comes from the menu entry whose code equals viewCode. If several match,
            // the last one wins; if none match, the layout's title stays.
            for (int i=0;i<menuArray.size();i++){
                if (((String)((HashMap<String,Object>)menuArray.get(i)).get("code")).equals(viewCode)){
                    titleLabel.setText((String)(((HashMap<String,Object>)menuArray.get(i)).get("name")));
                }
            }
            childConfigPath = "childConfig.plist";
            childArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));
            child = (HashMap<String,Object>)childArray.get(childID);

            // Creating the list inside the child map, rather than a detached one, is what lets
            // save() persist records added to childHealthArray.
            if (child.get("health")==null){
                child.put("health",new ArrayList<Object>());
            }
            childHealthArray = (ArrayList<Object>)(child.get("health"));
            // A missing sex value counts as 0. Codes 2 and 1 pick the two gendered labels, and any
            // other value picks the unknown label; the separator is a full-width space.
            int sex = 0;
            if(child.get("sex")!=null){
                sex = (int)(child.get("sex"));}

            nameLabel.setText((String)(child.get("name"))+"　"+(sex==2?"女の子":(sex==1?"男の子":"性別不明")));
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            format.setTimeZone(TimeZone.getDefault());
            birthdayLabel.setText(format.format((Date) (child.get("birthday"))) + "生まれ");
            graphButton.setImageBitmap(mainActivity.decodeFile("icon:graph@2x"));
            row=-1;
            childHealthListView = (ListView)view.findViewById(R.id.child_health_list_view);
            // Runs only after childHealthArray and childHealthListView are set, since loadData
            // uses both.
            loadData();


        }
        catch(FileNotFoundException e)
        {
        }
        catch(NullPointerException e){
            //Do nothing
        }
        // Notifies the activity only when this fragment was not opened with pushed set to true.
        if (getArguments()==null || !getArguments().getBoolean("pushed",false)){
            mainActivity.onFragmentChanged();
        }
        return view;
    }
    /**
     * Enables save first, then disables it when either number field is neither empty nor a
     * decimal, or when all three fields are empty. For example, weight 3.25 with an empty height
     * passes; 3. or .5 fails the pattern; a memo alone is enough to save.
     */
    private void checkValues(){
        saveButton.setEnabled(true);
        saveButton.setTextColor(getResources().getColor(R.color.tint));
        // Empty or a non-negative decimal number
        Pattern pattern = Pattern.compile("^(|[0-9]+(|\\.[0-9]+))$");
        String weightText = weightTextField.getText().toString();
        String heightText = heightTextField.getText().toString();
        Matcher weightMatcher = pattern.matcher(weightText);
        Matcher heightMatcher = pattern.matcher(heightText);
        // Because the pattern is anchored by ^ and $, find() accepts only a whole-string match.
        if (weightMatcher.find() && heightMatcher.find())
        {
            if (weightText.equals("") && heightText.equals("") && memoTextField.getText().toString().equals(""))
            {
                saveButton.setEnabled(false);
                saveButton.setTextColor(getResources().getColor(R.color.gray));
            }
        }
        else
        {
            saveButton.setEnabled(false);
            saveButton.setTextColor(getResources().getColor(R.color.gray));
        }
    }
    private void loadData(){
        // clear() empties only the old adapter's own copy list, never childHealthArray.
        if (adapter!=null){
            adapter.clear();
        }
        ArrayList<Object> arrayList = new ArrayList<Object>();
        // The new list holds the same map objects as childHealthArray in the same order, so
        // adapter positions equal indexes into it.
        for (int i=0;i<childHealthArray.size();i++){
            arrayList.add((HashMap<String,Object>)childHealthArray.get(i));
        }
        adapter = new ArrayAdapter<Object>(mainActivity, 0, arrayList){
            @Override
            public boolean isEnabled(int position) {
                // Rows cannot be selected as a whole; only their remove and set buttons react.
                return false;
            }
            @Override
            public View getView(final int position, View convertView, ViewGroup parent){
                final HashMap<String,Object> dic = (HashMap<String,Object>)getItem(position);
                View view;
                Button removeButton,setButton;
                TextView memoLabel,weightLabel,heightLabel,dateLabel;
                // Text sizes are scaled only when a cell is first inflated. A recycled cell
                // already has scaled sizes, and scaling it again would multiply by factor once
                // more.
                if (convertView==null){
                    view = mainActivity.getLayoutInflater().inflate(R.layout.child_health_cell, null);
                    removeButton = (Button)view.findViewById(R.id.remove_button);
                    removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, removeButton.getTextSize() * factor);
                    setButton = (Button)view.findViewById(R.id.set_button);
                    setButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, setButton.getTextSize() * factor);
                    weightLabel = (TextView)view.findViewById(R.id.weight_label);
                    weightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weightLabel.getTextSize() * factor);
                    heightLabel = (TextView)view.findViewById(R.id.height_label);
                    heightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightLabel.getTextSize() * factor);
                    dateLabel = (TextView)view.findViewById(R.id.date_label);
                    dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
                    memoLabel = (TextView)view.findViewById(R.id.memo_label);
                    memoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoLabel.getTextSize() * factor);
                    // Cells are 320 by 44 design units, e.g. 720 by 99 px at factor 2.25.
                    view.setLayoutParams(new AbsListView.LayoutParams((int)(factor*320.0f), (int)(factor*44.0f)));
                }
                else{
                    view = convertView;
                    removeButton = (Button)view.findViewById(R.id.remove_button);
                    setButton = (Button)view.findViewById(R.id.set_button);
                    weightLabel = (TextView)view.findViewById(R.id.weight_label);
                    heightLabel = (TextView)view.findViewById(R.id.height_label);
                    memoLabel = (TextView)view.findViewById(R.id.memo_label);
                    dateLabel = (TextView)view.findViewById(R.id.date_label);
                }
                // Each record must hold memo, weight and height strings. An empty one is drawn
                // light gray, and an empty weight or height shows placeholder text instead of a
                // unit.
                memoLabel.setText((String)(dic.get("memo")));
                memoLabel.setTextColor(((String)(dic.get("memo"))).equals("")?Color.LTGRAY:Color.BLACK);
                weightLabel.setText("体重: "+(((String)(dic.get("weight"))).equals("")?"未記入":((String)(dic.get("weight"))+"kg")));
                weightLabel.setTextColor(((String)(dic.get("weight"))).equals("")?Color.LTGRAY:Color.BLACK);
                heightLabel.setText("身長: "+(((String)(dic.get("height"))).equals("")?"未記入":((String)(dic.get("height"))+"cm")));
                heightLabel.setTextColor(((String)(dic.get("height"))).equals("")?Color.LTGRAY:Color.BLACK);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                format.setTimeZone(TimeZone.getDefault());
                // A record with no date shows an empty date label.
                dateLabel.setText(dic.get("date")!=null?format.format(dic.get("date")):"");
                // Listeners are set on every bind because a recycled cell may now show another
                // position.
                removeButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (locked) {
                            return;
                        }
                        if (mainActivity.locked) {
                            return;
                        }
                        setLock();
                        // row is stored so the dialog callbacks know which record to remove.
                        row = position;
                        new AlertDialog.Builder(mainActivity)
                                .setMessage((String)paramDict.get("confirmRemove"))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removing by index works because adapter positions match
                                        // childHealthArray order.
                                        childHealthArray.remove(row);
                                        save();
                                        loadData();
                                        row = -1;
                                    }
                                })
                                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel only clears the pending row.
                                        row = -1;
                                    }
                                }).show();
                    }
                });
                setButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (locked) {
                            return;
                        }
                        if (mainActivity.locked) {
                            return;
                        }
                        setLock();
                        row = position;
                        // row equals position here, so this fetches the bound record.
                        HashMap<String,Object> dic = (HashMap<String,Object>)adapter.getItem(row);
                        if (dic.get("date")!=null){
                            recordDate = (Date)(dic.get("date"));
                        }
                        else{
                            // A record without a date gets the same next-whole-hour default as the
                            // add button.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeZone(TimeZone.getDefault());
                            calendar.add(Calendar.HOUR_OF_DAY, 1);
                            calendar.set(Calendar.MINUTE,0);
                            calendar.set(Calendar.SECOND,0);
                            calendar.set(Calendar.MILLISECOND,0);
                            recordDate = calendar.getTime();
                        }
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                        format.setTimeZone(TimeZone.getDefault());
                        dateButton.setText(format.format(recordDate));
                        memoTextField.setText((String)(dic.get("memo")));
                        weightTextField.setText((String)(dic.get("weight")));
                        heightTextField.setText((String)(dic.get("height")));
                        checkValues();
                        datePickerView.setVisibility(View.VISIBLE);
                    }
                });
                return view;
            }
        };
        childHealthListView.setAdapter(adapter);
    }
    /**
     * Sorts the records in place, writes every child back to childConfig.plist, then refreshes the
     * app's local notifications.
     */
    private void save(){
        // Newest first; entries without a date go to the top
        Collections.sort(childHealthArray, new Comparator<Object>(){
            @Override
            public int compare(Object t1, Object t2) {
                // Example: dates Jan 1, none and Mar 1 sort to none, Mar 1, Jan 1, because
                // t2.compareTo(t1) reverses the natural order.
                if (((HashMap<String,Object>)t1).get("date")!=null && ((HashMap<String,Object>)t2).get("date")!=null) {
                    return ((Date) (((HashMap<String, Object>) t2).get("date"))).compareTo((Date) (((HashMap<String, Object>) t1).get("date")));
                }
                else{
                    // With one date missing, the undated record sorts first: -1 when t1 lacks it,
                    // 1 when t2 does. Two undated records compare equal.
                    return ((((HashMap<String,Object>)t1).get("date")==null)?((((HashMap<String,Object>)t2).get("date")==null)?0:-1):(((HashMap<String,Object>)t2).get("date")==null)?1:0);
                }
            }
        });
        boolean result = new PlistWriter().write(mainActivity, childArray, childConfigPath);
        // After a failed write the in-memory changes stay, callers still reload the list, and
        // notifications are not refreshed.
        if (!result){
            showStorageError();
            return;
        }
        mainActivity.setLocalNotifications();
    }
    private void showStorageError()
    {
        // Title-only dialog; OK just dismisses it.
        new AlertDialog.Builder(mainActivity)
                .setTitle(parameters.get("storageErrorTitle"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .show();
    }
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // On open, the new screen slides in from the right and the old one slides out to the left;
        // on close the mirror pair runs. Other transits use the default.
        if (transit==FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        else if (transit==FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
    /**
     * Every caller checks locked first, so no earlier timer can end a newer lock early. The
     * Handler is made on the calling thread, the UI thread for these click handlers, and clears
     * the flag there.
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
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Must run before onCreateView, which reads mainActivity at once; the cast requires the
        // host to be MainActivity.
        mainActivity = (MainActivity)activity;
    }
    @Override
    public boolean onTouch(View v,MotionEvent event)
    {

        // Pressing darkens the button with semi-transparent black; release or cancel restores the
        // tint.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
        {
            ((ImageView)v).setColorFilter(Color.argb(100,0,0,0));
        }
        else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
        {
            ((ImageView)v).setColorFilter(mainActivity.tintColor,PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the graph button's click listener still
        // fires.
        return false;
    }

}
