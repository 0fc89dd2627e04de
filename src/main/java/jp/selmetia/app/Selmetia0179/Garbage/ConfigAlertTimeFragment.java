/*
 * Lets the user edit two daily alarms, each with an on/off toggle and a 24-hour time. onAttach
 * stores the hosting MainActivity. onCreateView then uses it for the container size, tint color,
 * file names and view code. It scales every view by width/320, fills the controls from the default
 * SharedPreferences, and takes the title from a plist menu file. A tap on the menu button is
 * debounced by setLock, then opens the menu and calls save. save writes the four preference
 * strings and reschedules notifications only when a value changed. onTouch darkens the button
 * while it is pressed.
 */
package jp.selmetia.app.Selmetia0179.Garbage;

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
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class ConfigAlertTimeFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onAttach and read by every other method, so the fragment must be attached before any
     * of them runs.
     */
    private MainActivity mainActivity;
    private ToggleButton switch1;
    private ToggleButton switch2;
    private TimePicker datePicker1;
    private TimePicker datePicker2;
    private int width;
    private int height;
    private float factor;
    private HashMap<String,String> fileNames;
    private String viewCode;
    /**
     * Stays true for 500 ms after an accepted menu tap (see setLock), so further taps in that
     * window are ignored.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_config_alert_time, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Scales against a 320-unit reference width. For example, a 640 px container gives a
        // factor of 2.0, so a 44-high toolbar becomes 88 px.
        factor = (float) width / 320.0f;

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Keeps the layout width and scales only the height. New LinearLayout params are built,
        // which assumes the toolbar's parent is a LinearLayout.
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(toolbarParams);

        //设置标题
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the scaled size is set in COMPLEX_UNIT_PX to avoid a
        // second density conversion.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        TextView alertConfigLabel = (TextView)view.findViewById(R.id.alert_config_label);
        alertConfigLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, alertConfigLabel.getTextSize() * factor);
        // Only the left padding is scaled; top, right and bottom padding are set to zero.
        alertConfigLabel.setPadding((int) (alertConfigLabel.getPaddingLeft() * factor), 0, 0, 0);

        //设定标签
        TextView dayLabel1 = (TextView)view.findViewById(R.id.day_label1);
        dayLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel1.getTextSize() * factor);

        TextView dayLabel2 = (TextView)view.findViewById(R.id.day_label2);
        dayLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayLabel2.getTextSize() * factor);

        //初始化视图
        LinearLayout alertConfigView = (LinearLayout)view.findViewById(R.id.alert_config_view);
        LinearLayout.LayoutParams alertConfigViewParams = new LinearLayout.LayoutParams(width, (int)((float)alertConfigView.getLayoutParams().height * factor));
        alertConfigView.setLayoutParams(alertConfigViewParams);

        LinearLayout line1 = (LinearLayout)view.findViewById(R.id.line1);
        LinearLayout.LayoutParams line1Params = new LinearLayout.LayoutParams(width, (int)((float)line1.getLayoutParams().height * factor));
        line1.setLayoutParams(line1Params);

        LinearLayout line2 = (LinearLayout)view.findViewById(R.id.line2);
        LinearLayout.LayoutParams line2Params = new LinearLayout.LayoutParams(width, (int)((float)line2.getLayoutParams().height * factor));
        line2.setLayoutParams(line2Params);

        //读取数据
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        //初始化Switch
        switch1 = (ToggleButton)view.findViewById(R.id.switch1);
        switch2 = (ToggleButton)view.findViewById(R.id.switch2);
        // The switches are stored as "1" or "0" strings. A missing key reads as "", so the switch
        // starts unchecked.
        switch1.setChecked(prefs.getString("alarmSwitch1", "").equals("1"));
        switch2.setChecked(prefs.getString("alarmSwitch2", "").equals("1"));

        //初始化DatePicekr
        datePicker1 = (TimePicker)view.findViewById(R.id.date_picker1);
        datePicker2 = (TimePicker)view.findViewById(R.id.date_picker2);
        datePicker1.setIs24HourView(true);
        datePicker2.setIs24HourView(true);

        // Expects the "HH:mm" form written by save: characters 0-1 hold the hour and 3-4 the
        // minute, e.g. "07:30" gives 7 and 30. With no stored value the picker keeps its default
        // time.
        if (!prefs.getString("alarmTime1", "").equals("")) {
            String timeStr = prefs.getString("alarmTime1", "");
            datePicker1.setCurrentHour(Integer.parseInt(timeStr.substring(0, 2), 10));
            datePicker1.setCurrentMinute(Integer.parseInt(timeStr.substring(3, 5), 10));
        }

        if (!prefs.getString("alarmTime2", "").equals("")) {
            String timeStr = prefs.getString("alarmTime2", "");
            datePicker2.setCurrentHour(Integer.valueOf(timeStr.substring(0, 2),10));
            datePicker2.setCurrentMinute(Integer.valueOf(timeStr.substring(3, 5),10));
        }

        //初始化菜单按钮
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        // SRC_IN repaints only the icon's opaque pixels in the tint color; onTouch restores this
        // same filter on release.
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)((float)menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
        menuButton.setPadding((int)((float)menuButton.getPaddingLeft() * factor), 0, (int)((float)menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止快速点击
                if (locked) {
                    return;
                } else {
                    // Locks before any work, so a second tap during showMenu or save is dropped.
                    setLock();
                }

                mainActivity.showMenu();

                //保存配置
                save();

            }
        });

        //设置标题
        fileNames = mainActivity.fileNames;
        viewCode = mainActivity.viewCode;
        try {
            PlistParser parser = new PlistParser();
            // The menu plist is a list of maps. Each entry whose "code" equals viewCode sets the
            // title from its "name", so the last match wins. With no match, or a missing file
            // (which is swallowed), the title keeps its layout text.
            ArrayList<Object> dataArray = (ArrayList<Object>)(parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"))));
            for (int i=0; i < dataArray.size(); i++) {
                if (((HashMap<String,String>)dataArray.get(i)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String,String>)dataArray.get(i)).get("name"));
                }
            }
        } catch (FileNotFoundException e) {
        }

        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        // Calls onFragmentChanged unless the "pushed" argument is true; a missing argument bundle
        // counts the same as false.
        if (getArguments() == null || (getArguments() != null && !getArguments().getBoolean("pushed", false))) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    /**
     * Builds all four values from the widgets and compares them with the stored ones. It writes
     * and reschedules only if at least one differs, so an unchanged screen causes no notification
     * rescheduling.
     */
    private void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        String switch1Str;
        String switch2Str;
        String alarmTime1;
        String alarmTime2;

        switch1Str = switch1.isChecked() ? "1" : "0";
        switch2Str = switch2.isChecked() ? "1" : "0";

        // Zero-padded "HH:mm", e.g. 7 h 5 min gives "07:05", which is exactly the layout
        // onCreateView parses back.
        alarmTime1 = String.format("%02d:%02d",
            datePicker1.getCurrentHour(),
            datePicker1.getCurrentMinute()
        );
        alarmTime2 = String.format("%02d:%02d",
            datePicker2.getCurrentHour(),
            datePicker2.getCurrentMinute()
        );

        if (
            !prefs.getString("alarmSwitch1", "").equals(switch1Str)
            || !prefs.getString("alarmSwitch2", "").equals(switch2Str)
            || !prefs.getString("alarmTime1", "").equals(alarmTime1)
            || !prefs.getString("alarmTime2", "").equals(alarmTime2)
        ) {
            //存储
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("alarmSwitch1", switch1Str);
            editor.putString("alarmSwitch2", switch2Str);
            editor.putString("alarmTime1", alarmTime1);
            editor.putString("alarmTime2", alarmTime2);
            // commit writes synchronously, so the stored values are in place before
            // setLocalNotifications is called.
            editor.commit();

            mainActivity.setLocalNotifications();
        }
    }


    private void setLock() {
        locked = true;
        // The Handler binds to the calling thread's Looper, the UI thread when called from the
        // click listener. The flag is cleared on that thread after 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * On open, the entering fragment slides in from the right and the leaving one exits left. On
     * close the directions reverse. Any other transit uses the default.
     */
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity)activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A pressed button is dimmed with a translucent black filter. Up or cancel restores the
        // tint.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Returns false so the event is not consumed and the click listener still fires.
        return false;
    }
}
