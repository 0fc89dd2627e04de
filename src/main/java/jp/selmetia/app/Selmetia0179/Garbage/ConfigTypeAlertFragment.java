/*
 * Lets the user choose which item types trigger alerts, as a multi-choice list. onCreateView
 * scales the views by width/320 and takes the title from the menu plist. It then loads the types
 * from a second plist, keeps those whose "legend" is "1", and preselects either all of them or the
 * comma-separated IDs stored under "alarmSelect". Row taps toggle IDs in selectedArray, and the
 * adapter redraws each row's check and background from that list. A debounced menu tap opens the
 * menu and calls save, which stores the selection in list order and reschedules notifications if
 * it changed.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class ConfigTypeAlertFragment extends Fragment implements View.OnTouchListener {
    private MainActivity mainActivity;
    private int width;
    private int height;
    private float factor;
    private HashMap<String,String> fileNames;
    private String viewCode;
    private boolean locked = false;
    /**
     * The filtered type maps, indexed the same as list positions, so a click position maps
     * directly to an entry here.
     */
    private ArrayList<Object> typeArray;
    /**
     * The chosen type IDs. Row check marks come from this list, not from the ListView's own
     * checked state.
     */
    private ArrayList<String> selectedArray;
    /**
     * Stays null if loading fails before the adapter is built, and save uses that to skip writing.
     */
    private ArrayAdapter<Object> adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_config_type_alert, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        factor = (float) width / 320.0f;

        FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)((float)toolbar.getLayoutParams().height * factor));
        toolbar.setLayoutParams(toolbarParams);

        //设置标题
        TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //初始化菜单按钮
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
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

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        try {
            PlistParser parser = new PlistParser();
            ArrayList<Object> dataArray = (ArrayList<Object>)(parser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"))));
            for (int i=0; i < dataArray.size(); i++) {
                if (((HashMap<String,String>)dataArray.get(i)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String,String>)dataArray.get(i)).get("name"));
                }
            }

            //获取数据
            PlistParser typeParser = new PlistParser();
            ArrayList<Object> typeDataArray = (ArrayList<Object>)(typeParser.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:1/type"))));
            typeArray = new ArrayList<Object>();
            selectedArray = new ArrayList<String>();

            // Only entries with "legend" equal to "1" are shown. Each one's ID starts selected, so
            // with nothing saved every shown type is on.
            for (int i=0; i < typeDataArray.size(); i++) {
                @SuppressWarnings("unchecked")
                HashMap<String,String> data = (HashMap<String,String>) typeDataArray.get(i);
                if (data.containsKey("legend") && data.get("legend").equals("1")) {
                    typeArray.add(typeDataArray.get(i));
                    selectedArray.add(data.get("typeID"));
                }
            }

            ListView listView = (ListView)view.findViewById(R.id.alert_select_list_view);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // The "-1" default separates never-saved from saved-empty. A saved "" splits into one
            // empty string, which matches no non-empty type ID, so every row starts unchecked.
            if (!prefs.getString("alarmSelect", "-1").equals("-1")) {
                selectedArray = new ArrayList<String>(Arrays.asList(prefs.getString("alarmSelect", "").split(",")));
            }

            // The resource id 0 is never used, because getView inflates its own cell.
            adapter = new ArrayAdapter<Object>(mainActivity, 0, typeArray) {
                     @SuppressWarnings("unchecked")
                     @Override
                     public View getView(int position, View convertView, ViewGroup parent) {
                         //如果没有可复用的cell，则创建一个
                         if (convertView == null) {
                             convertView = mainActivity.getLayoutInflater().inflate(R.layout.alert_select_cell, null);
                             convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int)(44.0f * factor)));

                             TextView typeLabel = (TextView)convertView.findViewById(R.id.type_label);
                             typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
                         }

                         HashMap<String,String> type = (HashMap<String,String>)getItem(position);

                         // The icon key is built from the type ID, e.g. typeID "3" gives
                         // "image:1/type3". It falls back to the default image when fileNames has
                         // no such key.
                         String typeImageName = "image:1/type" + type.get("typeID");
                         if (fileNames.get(typeImageName) == null) {
                             typeImageName = "image:1/type_default";
                         }

                         ImageView iconView = (ImageView)convertView.findViewById(R.id.icon_view);
                         iconView.setImageBitmap(mainActivity.decodeFile(typeImageName));

                         //设置种类文字
                         CheckedTextView typeLabel = (CheckedTextView)convertView.findViewById(R.id.type_label);
                         typeLabel.setText(type.get("name"));
                         // The check and the background are both recomputed from selectedArray on
                         // every bind, so recycled rows show the current selection.
                         typeLabel.setChecked(selectedArray.contains(type.get("typeID")));

                         if (typeLabel.isChecked()) {
                             convertView.setBackgroundResource(R.drawable.selected);
                         } else {
                             convertView.setBackgroundResource(R.drawable.control2);
                         }

                         return convertView;
                     }

                    @Override
                    public boolean isEnabled(int position) {
                        // Every row is reported as enabled, so all rows can be clicked.
                        return true;
                    }
            };

             listView.setAdapter(adapter);
             listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                     @SuppressWarnings("unchecked")
                     HashMap<String,String> type = (HashMap<String,String>)typeArray.get(position);
                     // Toggles the ID: remove(Object) drops the first matching string, add
                     // appends. notifyDataSetChanged then rebinds the rows so their checks follow
                     // selectedArray.
                     if (selectedArray.contains(type.get("typeID"))) {
                         view.setSelected(false);
                         selectedArray.remove(type.get("typeID"));
                     } else {
                         view.setSelected(true);
                         selectedArray.add(type.get("typeID"));
                     }
                     adapter.notifyDataSetChanged();
                 }
             });
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }



        menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

        if (getArguments() == null || (getArguments() != null && !getArguments().getBoolean("pushed", false))) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    /**
     * Joins the selected IDs with commas in typeArray order, not tap order. For example, with
     * types 1, 2 and 3 and the selection [3, 1], it stores "1,3". IDs not in typeArray are
     * dropped. It writes and reschedules only when the result differs from the stored string,
     * which defaults to "-1".
     */
    private void save() {
        if (adapter == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        //记录Select String
        StringBuffer typeIDs = new StringBuffer("");
        for (int i=0; i < typeArray.size(); i++) {
            @SuppressWarnings("unchecked")
            HashMap<String,String> type = (HashMap<String,String>)typeArray.get(i);
            if (selectedArray.contains(type.get("typeID"))) {
                // Puts a comma before every ID except the first; an empty selection stores "".
                if (!typeIDs.toString().equals("")) {
                    typeIDs.append(",");
                }
                typeIDs.append(type.get("typeID"));
            }
        }

        if (!prefs.getString("alarmSelect", "-1").equals(typeIDs.toString())) {
            //存储
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("alarmSelect", typeIDs.toString());
            editor.commit();
            mainActivity.setLocalNotifications();
        }
    }


    private void setLock() {
        locked = true;
        // The Handler runs on the calling thread's Looper. The flag is cleared 500 ms later,
        // ending the tap debounce.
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
        // Slides right-to-left on open and left-to-right on close; other transits fall back to the
        // default animation.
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
        // A pressed button is dimmed with a translucent black filter. Release or cancel restores
        // the tint filter.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Returns false so the touch is not consumed and the click listener still fires.
        return false;
    }
}
