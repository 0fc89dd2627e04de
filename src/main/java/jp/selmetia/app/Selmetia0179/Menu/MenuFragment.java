/*
 * Builds the side menu from a plist file named by the activity's "data:menu" entry, and filters it
 * by per-category visibility preferences and by each category's open flag. loadMenuData parses the
 * file into menuData, makeMenuArray derives the visible rows into menuItems, and loadMenu binds
 * those rows to the ListView through an inline ArrayAdapter; reloadMenuData and reloadMenu run
 * these steps in that order. Tapping a category flips its "open" value inside menuData and
 * rebuilds the rows while keeping the scroll position. Tapping any other row asks the activity to
 * switch its main fragment.
 */
package jp.selmetia.app.Selmetia0179.Menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;

public class MenuFragment extends Fragment {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so every method
     * reached from onCreateView can use it.
     */
    private MainActivity mainActivity;

    private HashMap<String, String> fileNames;
    private ListView menuListView;
    private ArrayList<Object> menuData;
    private ArrayList<Object> menuItems;
    private ArrayAdapter<Object> adapter = null;
    /**
     * Display width divided by 320; sizes written for a 320-pixel-wide screen are multiplied by
     * it, e.g. a 720-pixel display gives 2.25, so a 44-unit row becomes 99 pixels.
     */
    private float factor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        this.fileNames = mainActivity.fileNames;
        menuListView = (ListView)rootView.findViewById(R.id.menu_list_view);

        factor = (float)(mainActivity.getDisplaySize().x) / 320;

        loadMenuData();
        reloadMenu();

        return rootView;
    }

    private void loadMenuData() {
        fileNames = mainActivity.fileNames;

        PlistParser parser = new PlistParser();
        FileInputStream fis;
        try {
            // The file name comes from the activity's fileNames map, and the file is read from the
            // app's private files directory.
            fis = new FileInputStream(mainActivity.getFilesDir() + "/" + this.fileNames.get("data:menu"));
            this.menuData = (ArrayList<Object>)parser.parse(fis);
        } catch (FileNotFoundException |NullPointerException e) {
            this.menuData = new ArrayList<Object>();
        }
    }

    public void reloadMenuData() {
        loadMenuData();
        reloadMenu();
    }

    public void reloadMenu() {
        makeMenuArray();
        loadMenu();
    }

    private void makeMenuArray() {
        int i;
        HashMap<String, Object> item;
        HashMap<String, String> categories = new HashMap<String, String>();

        // 表示設定の整理
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The preference holds pairs such as category3=0 joined by "&"; an absent or empty value
        // splits to one empty string, which the pattern below ignores.
        String[] categoriesList = pref.getString("category", "").split("&");

        Pattern pattern = Pattern.compile("^(category[0-9]+)=([0-9]+)$");
        Matcher matcher;

        for (int j=0; j<categoriesList.length; j++) {
            matcher = pattern.matcher(categoriesList[j]);
            if (matcher.find()) {
                // Stores, for example, "category3" mapped to "0".
                categories.put(matcher.group(1), matcher.group(2));
            }
        }

        // Captures the leading number of a code, so both "3/" and "3/5/7" are checked against the
        // category3 setting.
        pattern = Pattern.compile("^([0-9]+)/");
        menuItems =new ArrayList<Object>();

        // Placeholder for the title row at index 0; getView and isEnabled treat position 0
        // specially and never read this map.
        HashMap<String, Object> itemTitle = new HashMap<String, Object>();
        menuItems.add(itemTitle);

        String nowCategory = "";
        boolean nowOpen = true;

        for (i=0; i<this.menuData.size(); i++) {
            item = (HashMap<String, Object>)this.menuData.get(i);
            // 閉じたカテゴリー内の項目は表示しない
            if (!nowCategory.equals("") && ((String) item.get("code")).startsWith(nowCategory) && !nowOpen) {
                continue;
            }
            matcher = pattern.matcher((String)item.get("code"));
            if (matcher.find()) {
                // A value of "0" hides the whole top-level group, both its category rows and its
                // items; a missing value shows it.
                if (categories.get("category" + matcher.group(1)) != null) {
                    if (categories.get("category" + matcher.group(1)).equals("0")) {
                        continue;
                    }
                }
            }
            if (((String)item.get("code")).endsWith("/")) {
                // カテゴリー
                nowCategory = (String)item.get("code");
                // Only "1" counts as open; a missing value is treated as closed.
                nowOpen = ((String)item.get("open")) != null && ((String)item.get("open")).equals("1");
                // 中身のないカテゴリーは表示しない
                if (i == this.menuData.size()-1
                        || !((String)((HashMap<String, Object>)this.menuData.get(i + 1)).get("code")).startsWith(nowCategory)) {
                    continue;
                }
            } else {
                if (!nowCategory.equals("")) {
                    // Trace: with nowCategory "1/2/" and item "1/2/3", the segments [1,2] are
                    // removed one at a time, giving "1/" and then "/", which becomes "", so
                    // nowCategory ends empty. An item outside nowCategory leaves it unchanged.
                    String current = nowCategory.substring(0, nowCategory.length() - 1);
                    ArrayList<String> array = new ArrayList<String>(Arrays.asList(current.split("/")));
                    while (!nowCategory.equals("") && ((String)item.get("code")).startsWith(nowCategory)) {
                        array.remove(array.size() - 1);
                        nowCategory = TextUtils.join("/", array) + "/";
                        if (nowCategory.equals("/")) {
                            nowCategory = "";
                        }
                    }
                }
            }
            // These are the same HashMap objects held in menuData, so the "open" value written on
            // click carries into the next makeMenuArray.
            this.menuItems.add(item);
        }
    }

    private void loadMenu() {

        // clear() empties the previous adapter's backing list, which is the old menuItems list
        // that makeMenuArray has already replaced.
        if (this.adapter != null) {
            this.adapter.clear();
        }
        this.adapter = new ArrayAdapter<Object>(mainActivity, 0, this.menuItems) {
            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {

                // 列のタイトル行
                String menuCode = "";
                HashMap<String, Object> item;
                int layoutResource;

                // Position 0 is the title row; other rows use the category layout when the code
                // ends in "/" (with the slash stripped for depth and icon lookup), otherwise the
                // content layout.
                if (position == 0) {
                    layoutResource = R.layout.menu_title;
                    item = null;
                } else {
                    item = (HashMap<String, Object>) getItem(position);
                    menuCode = (String) item.get("code");
                    if (menuCode.endsWith("/")) {
                        menuCode = menuCode.substring(0, menuCode.length() - 1);
                        layoutResource = R.layout.menu_category;
                    } else {
                        layoutResource = R.layout.menu_content;
                    }
                }
                // A recycled view is reused only when its id equals the chosen layout. Label
                // scaling happens only on fresh inflation, so a reused label is not scaled a
                // second time.
                if (convertView == null || convertView.getId() != layoutResource) {
                    LayoutInflater inflater = mainActivity.getLayoutInflater();
                    convertView = inflater.inflate(layoutResource, null);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            (int)(256*factor), (int)(44*factor));
                    convertView.setLayoutParams(params);
                    TextView label = (TextView)convertView.findViewById(R.id.menu_label);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
                }

                if (layoutResource != R.layout.menu_title) {

                    // Depth is the segment count, e.g. "3/5" gives 2.
                    String[] depth = menuCode.split("/");

                    Space menuIndent = (Space) convertView.findViewById(R.id.menu_indent);
                    // Layout weights shift 25 per depth level from cell and label to indent: depth
                    // 1 gives indent 15, cell 251 and label 190 (category) or 170 (content); depth
                    // 2 gives 40, 226 and 165 or 145.
                    menuIndent.setLayoutParams(new LinearLayout.LayoutParams(
                            menuIndent.getLayoutParams().width,
                            menuIndent.getLayoutParams().height,
                            25 * depth.length - 10));

                    LinearLayout menuCell = (LinearLayout) convertView.findViewById(R.id.menu_cell);
                    menuCell.setLayoutParams(new LinearLayout.LayoutParams(
                            menuCell.getLayoutParams().width,
                            menuCell.getLayoutParams().height,
                            241 - 25 * (depth.length-1) + 10));

                    TextView label = (TextView) convertView.findViewById(R.id.menu_label);
                    label.setLayoutParams(new LinearLayout.LayoutParams(
                            label.getLayoutParams().width,
                            label.getLayoutParams().height,
                            (layoutResource == R.layout.menu_category ? 180 : 160) - 25 * (depth.length-1) + 10));

                    label.setText((CharSequence) item.get("name"));

                    ImageView menuIconView = (ImageView) convertView.findViewById(R.id.icon_view);

                    Bitmap menuIconBitmap;
                    // The icon key uses the code without its trailing slash, e.g.
                    // "image:3/5_icon"; it falls back to the default icon when fileNames has no
                    // such entry.
                    if (fileNames.get("image:" + menuCode + "_icon") != null) {
                        menuIconBitmap = mainActivity.decodeFile("image:" + menuCode + "_icon");
                    } else {
                        menuIconBitmap = mainActivity.decodeFile("image:default_icon");
                    }
                    menuIconView.setImageBitmap(menuIconBitmap);

                }
                return convertView;
            }

            @Override
            public boolean isEnabled(int position) {
                // タイトル行は選択不可
                if (position ==0) {
                    return false;
                }
                return true;
            }
        };
        this.menuListView.setAdapter(this.adapter);

        // アイテムクリック
        this.menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps are ignored while the activity's menu container is not clickable.
                if (!mainActivity.menuContainer.isClickable()) {
                    return;
                }
                if (position > 0) {
                    final ListView listView = (ListView)parent;
                    HashMap<String, Object> item = (HashMap<String, Object>)listView.getItemAtPosition(position);
                    if(((String)item.get("code")).endsWith("/")) {
                        // Flips "0" or missing to "1", and "1" to "0", on the shared map that
                        // makeMenuArray reads.
                        item.put("open", item.get("open") != null && ((String)item.get("open")).equals("1") ? "0" : "1");
                        // The row count, first visible row with its pixel offset, and last visible
                        // row are taken before the rebuild so the old scroll position can be
                        // restored and the growth measured.
                        final int len = menuItems.size();
                        int x = menuListView.getFirstVisiblePosition();
                        int y = menuListView.getChildAt(0).getTop();
                        final int last = menuListView.getLastVisiblePosition();
                        makeMenuArray();
                        loadMenu();
                        final int diff = menuItems.size() - len;
                        // Scrolls only when rows were added and the last new row (position+diff)
                        // is at or past the old last visible row, e.g. tapping row 5 with row 8
                        // last visible and 4 new rows gives 9, which is at least 8.
                        if(diff > 0 && last <= position + diff){
                            menuListView.setSelectionFromTop(x, y);
                            // Posted so the scroll runs after the list has laid out the new
                            // adapter.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the new rows plus the category row are taller than the
                                    // list, the category goes to the top; otherwise the last new
                                    // row is placed one row height above the bottom edge.
                                    if ((diff + 1) * 44 * factor > menuListView.getHeight()){
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            // Before Ice Cream Sandwich the list jumps without
                                            // animation instead.
                                            menuListView.smoothScrollToPositionFromTop(position, 0);
                                        } else {
                                            menuListView.setSelectionFromTop(position, 0);
                                        }
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                            menuListView.smoothScrollToPositionFromTop(position + diff, menuListView.getHeight() - (int)(44*factor));
                                        } else {
                                            menuListView.setSelectionFromTop(position + diff, menuListView.getHeight() - (int)(44*factor));
                                        }
                                    }
                                }
                            });
                        } else {
                            menuListView.setSelectionFromTop(x, y);
                        }

                    } else {
                        // Content rows pass their full code to the activity.
                        mainActivity.changeMainFragment((String) item.get("code"));
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (MainActivity)activity;
    }
}
