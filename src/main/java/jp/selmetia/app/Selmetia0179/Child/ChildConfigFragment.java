/*
 * Shows the list of registered children, read from a plist in the app's internal files, and lets
 * the user open a child's detail screen, go back or open the menu, and export or import that plist
 * through the public Downloads folder. onCreateView scales every view by factor (container width /
 * 320), reads the text dictionaries, chooses viewCode depending on whether the fragment was
 * pushed, and then calls loadData to bind the list. The shared locked flag is set by setLock and
 * cleared 500 ms later, and the buttons and toDetail check it so repeated taps are ignored. An
 * import writes the plist only after every entry has passed validation, then refreshes
 * notifications, the stored birthday preference and the list.
 */
package jp.selmetia.app.Selmetia0179.Child;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.selmetia.app.Selmetia0179.MainActivity;
import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.app.Selmetia0179.Util.PlistWriter;

public class ChildConfigFragment extends Fragment implements View.OnTouchListener {

    // Private Fields ------------------------------------------------------------------------------

    // アプリのメインカラー
    private static final int MAIN_COLOR = 0xFF11A687;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so every use below
     * can rely on it.
     */
    private MainActivity mainActivity;
    /**
     * Display texts parsed from the downloaded parameter file, keyed by names such as
     * "childConfigLead" and "childConfigImportError".
     */
    private HashMap<String, Object> paramDict;
    /**
     * Parsed from the bundled asset plist; it supplies the storage error title, so that title does
     * not depend on the downloaded file.
     */
    private HashMap<String, String> parameters;
    /**
     * Maps logical keys such as "data:parameter" and "data:menu" to file names under the app's
     * files directory.
     */
    private HashMap<String, String> fileNames;
    private boolean locked = false;
    /**
     * Each element is a map holding at least "name", shown in the list, and "birthday", a Date
     * checked on import.
     */
    private ArrayList<Object> childArray;
    /**
     * childConfigPath is relative to getFilesDir(); downloadsConfigPath is absolute. Both stay
     * null if onCreateView fails before assigning them, and the export and import buttons return
     * early in that case.
     */
    private String childConfigPath, downloadsConfigPath;
    private int width, height;
    private float factor;
    private String viewCode;
    private ListView childListView;

    // Public Methods ------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_config, container, false);

        // サイズ取得
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Layout sizes are authored for a 320-unit-wide screen, so a 640 px container gives factor
        // 2.0 and doubles every size scaled below.
        factor = (float) width / 320.0f;

        // タイトル
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the XML size is rescaled in px; at factor 2.0 a 14 px
        // label becomes 28 px.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        // リード文
        TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
        leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
        // New params replace the XML ones, so gravity must be set again and each XML margin is
        // carried over multiplied by factor.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).leftMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).topMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).rightMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) leadTextView.getLayoutParams()).bottomMargin * factor));
        leadTextView.setLayoutParams(params);


        // ツールバー
        FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the height is scaled; the XML width, such as match_parent, is kept unchanged.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(
                toolbar.getLayoutParams().width,
                (int) ((float) toolbar.getLayoutParams().height * factor)));

        // ハンバーガーボタン
        final ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        // Same tint that onTouch restores on release, so the pressed shade and the resting colour
        // stay consistent.
        menuButton.setColorFilter(MAIN_COLOR, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) ((float) menuButton.getLayoutParams().width * factor),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only horizontal padding is scaled; vertical padding is zeroed because the button fills
        // the toolbar height.
        menuButton.setPadding(
                (int) ((float) menuButton.getPaddingLeft() * factor),
                0,
                (int) ((float) menuButton.getPaddingRight() * factor),
                0);

        // onTouch returns false, so the click listener below still receives the tap after the
        // shade is applied.
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps within 500 ms of the last locked action, so a double tap cannot
                // open the menu twice.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });


        // 戻るボタン
        final Button backButton = (Button) view.findViewById(R.id.back_button);
        // The arrow resource points right; rotating it 180 degrees produces the left-pointing back
        // arrow, and the final true enables filtering while transforming.
        Bitmap bufImg = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180.0f);
        Bitmap backArrowImg = Bitmap.createBitmap(
                bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), matrix, true);

        // Colorizeする
        Canvas canvas = new Canvas(backArrowImg);
        // SRC_IN keeps the arrow's alpha mask and replaces its pixels with the main colour.
        canvas.drawColor(MAIN_COLOR, PorterDuff.Mode.SRC_IN);

        Drawable backArrowDrawable = new BitmapDrawable(mainActivity.getResources(), backArrowImg);
        // setCompoundDrawables draws using these bounds rather than intrinsic size: a 60 px bitmap
        // at factor 2.0 is drawn 40 px wide (60 × 2 / 3).
        backArrowDrawable.setBounds(
                0, 0,
                (int) ((float) backArrowImg.getWidth() * factor / 3.0f),
                (int) ((float) backArrowImg.getHeight() * factor / 3.0f));
        backButton.setCompoundDrawables(backArrowDrawable, null, null, null);
        backButton.setLayoutParams(new FrameLayout.LayoutParams(
                (int) ((float) backButton.getLayoutParams().width * factor),
                ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding(
                (int) ((float) backButton.getPaddingLeft() * factor),
                0,
                (int) ((float) backButton.getPaddingRight() * factor),
                0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        // Inside the anonymous listener `this` would refer to the listener, so the fragment is
        // captured here for removeModal.
        final ChildConfigFragment self = this;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) return;
                setLock();
                mainActivity.removeModal(self);
            }
        });

        // リスト
        childListView = (ListView) view.findViewById(R.id.child_list_view);

        // 追加ボタン
        Button addChildButton = (Button) view.findViewById(R.id.add_child_button);
        addChildButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addChildButton.getTextSize() * factor);
        LinearLayout.LayoutParams addButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
        addButtonParams.setMargins(
                (int) ((float) ((ViewGroup.MarginLayoutParams) addChildButton.getLayoutParams()).leftMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) addChildButton.getLayoutParams()).topMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) addChildButton.getLayoutParams()).rightMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) addChildButton.getLayoutParams()).bottomMargin * factor));
        addChildButton.setLayoutParams(addButtonParams);
        addChildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks a new child, separate from list positions, which start at 0; toDetail
                // applies the lock check.
                toDetail(-1);
            }
        });

        // エクスポート／インポート
        FrameLayout buttonsLayout = (FrameLayout) view.findViewById(R.id.buttons);
        buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                buttonsLayout.getLayoutParams().width,
                (int) ((float) buttonsLayout.getLayoutParams().height * factor)));

        // エクスポートボタン
        Button exportButton = (Button) view.findViewById(R.id.export_button);
        exportButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, exportButton.getTextSize() * factor);
        FrameLayout.LayoutParams exportButtonParams = new FrameLayout.LayoutParams(
                (int) ((float) exportButton.getLayoutParams().width * factor),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        exportButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
        exportButtonParams.setMargins(
                (int) ((float) (((ViewGroup.MarginLayoutParams) exportButton.getLayoutParams()).leftMargin) * factor),
                (int) ((float) (((ViewGroup.MarginLayoutParams) exportButton.getLayoutParams()).topMargin) * factor),
                (int) ((float) (((ViewGroup.MarginLayoutParams) exportButton.getLayoutParams()).rightMargin) * factor),
                (int) ((float) (((ViewGroup.MarginLayoutParams) exportButton.getLayoutParams()).bottomMargin) * factor));
        exportButton.setLayoutParams(exportButtonParams);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a resolved Downloads path there is nowhere to export to, so the tap does
                // nothing.
                if (downloadsConfigPath == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                // Asks for confirmation first; only OK runs exportData, while the empty Cancel
                // handler just lets the dialog close.
                builder.setMessage((String) paramDict.get("childConfigExport2"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exportData();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });

        // インポートボタン
        Button importButton = (Button) view.findViewById(R.id.import_button);
        importButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, importButton.getTextSize() * factor);
        FrameLayout.LayoutParams importButtonParams = new FrameLayout.LayoutParams(
                (int) ((float) importButton.getLayoutParams().width * factor),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        importButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
        importButtonParams.setMargins(
                (int) ((float) ((ViewGroup.MarginLayoutParams) importButton.getLayoutParams()).leftMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) importButton.getLayoutParams()).topMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) importButton.getLayoutParams()).rightMargin * factor),
                (int) ((float) ((ViewGroup.MarginLayoutParams) importButton.getLayoutParams()).bottomMargin * factor));
        importButton.setLayoutParams(importButtonParams);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as export: importing needs the Downloads path.
                if (downloadsConfigPath == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                // Confirms before importing, because a successful import replaces the internal
                // child list.
                builder.setMessage((String) paramDict.get("childConfigImport2"))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                importData();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });


        // Must be assigned before the try block below, which looks up file names through it.
        fileNames = mainActivity.fileNames;

        // A pushed instance takes viewCode from its arguments and hides the menu button; a root
        // instance uses the activity's viewCode and hides the back button. INVISIBLE keeps the
        // hidden button's space in the toolbar.
        if ((getArguments() != null) && (getArguments().getBoolean("pushed", false))) {
            // Pushed Fragment
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            // Root Fragment
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        AssetManager as = getResources().getAssets();
        try {
            // On IOException, parameters stays null; it is read only by showStorageError.
            parameters = (HashMap<String, String>) new PlistParser().
                    parse(as.open("plist/Parameters.plist"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // If a file is missing or a lookup gives null, the catches below skip the rest of this
            // block, leaving the title, paths, lead text and list unset.
            paramDict = (HashMap<String, Object>) new PlistParser().
                    parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));

            // メニュー定義の読み込み
            ArrayList<Object> menuArray = (ArrayList<Object>) new PlistParser()
                    .parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // The loop does not break, so if several menu entries share viewCode, the last one
            // sets the title.
            for (int j = 0; j < menuArray.size(); j++) {
                if (((HashMap<String, String>) menuArray.get(j)).get("code").equals(viewCode)) {
                    titleLabel.setText(((HashMap<String, String>) menuArray.get(j)).get("name"));
                }
            }

            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));

            // Relative name, resolved against getFilesDir() by loadData and exportData and passed
            // as-is to PlistWriter.
            childConfigPath = "childConfig.plist";

            downloadsConfigPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/childConfig.plist";

            leadTextView.setText((String) paramDict.get("childConfigLead"));
            // Turns web addresses, e-mail addresses and phone numbers in the lead text into
            // tappable links.
            Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

            loadData();
        } catch (FileNotFoundException e1) {
        } catch (NullPointerException e2) {
        }

        // Only a root instance reports the change to the activity; pushed instances skip it.
        if ((getArguments() == null) || (!getArguments().getBoolean("pushed", false))) {
            mainActivity.onFragmentChanged();
        }

        return view;
    }

    /**
     * Uses the bundled parameters rather than paramDict, and sets only a title with no message.
     */
    private void showStorageError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // アラート設定
        builder.setTitle(parameters.get("storageErrorTitle"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                ).show();
    }

    /**
     * Single alert for every kind of unusable import file: missing, of the wrong shape, or holding
     * a bad entry.
     */
    private void showFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage((String) paramDict.get("childConfigImportError"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                ).show();
    }

    /**
     * Validates the Downloads plist fully before writing anything, so a rejected file leaves the
     * internal list untouched.
     */
    private void importData() {
        File file = new File(downloadsConfigPath);
        if (!file.exists()) {
            showFileError();
            return;
        }

        ArrayList<Object> arr = null;
        try {
            // ClassCastException means the plist root is not an array; it is reported the same way
            // as a missing file.
            arr = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(downloadsConfigPath));
        } catch (FileNotFoundException | ClassCastException e) {
            showFileError();
            return;
        }

        // The parser may yield null, for example for an empty document; that counts as a bad file
        // too.
        if (arr == null) {
            showFileError();
            return;
        }
        // A single entry that is not a map or lacks a Date "birthday" rejects the whole import;
        // the formatter below depends on this check.
        for (Object child : arr) {
            if (!(child instanceof HashMap) || !(((HashMap<String, Object>) child).get("birthday") instanceof Date)) {
                showFileError();
                return;
            }
        }

        // 書き込み
        boolean result = new PlistWriter().write(mainActivity, arr, childConfigPath);

        if (result == false) {
            showStorageError();
            return;
        }
        // Runs only after the new file is written, so notifications are rebuilt from the imported
        // children.
        mainActivity.setLocalNotifications();
        childArray = arr;

        // 誕生日をセット
        StringBuffer sb = new StringBuffer();
        sb.append("birthday=");
        for (int i = 0; i < childArray.size(); i++) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            sdf.setTimeZone(TimeZone.getDefault());
            if (i > 0) {
                sb.append(",");
            }
            sb.append(sdf.format((Date) ((HashMap<String, Object>) childArray.get(i)).get("birthday")));
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The preference is rewritten, and updateRegistration called, only when the joined string
        // differs from the stored one, so an import that does not change birthdays skips the
        // update.
        if (pref.getString("birthday", "").equals("") ||
                !pref.getString("birthday", "").equals(sb.toString())) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("birthday", sb.toString());
            editor.commit();
            mainActivity.updateRegistration();
        }

        // Reloads from the file just written rather than reusing arr, so the list shows exactly
        // what is stored.
        loadData();

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage((String) paramDict.get("childConfigImportOK"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                ).show();

    }

    /**
     * Streams src into dst in 1 KB chunks; read returns -1 at end of file, which ends the loop.
     */
    private void copy(File src, File dst) throws IOException {
        // Opened before the try so the finally block can always close it, even if creating the
        // output stream throws.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

    private void exportData() {
        try {
            // インターナルストレージの「childConfig.plist」をパブリックなdownloadにコピー
            File sourceFile = new File(mainActivity.getFilesDir() + "/" + childConfigPath);
            File exportFile = new File(downloadsConfigPath);
            String path = exportFile.getPath();
            // Takes the parent directory by cutting the path at its last "/", and creates it when
            // absent so FileOutputStream can open the target.
            String dir = path.substring(0, path.lastIndexOf("/"));
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // A missing internal plist raises FileNotFoundException, an IOException, so the user
            // sees the storage error instead of the success message.
            copy(sourceFile, exportFile);

            // 作成したファイルをメディアストレージに登録
            MediaScannerConnection.scanFile(getActivity(), new String[]{exportFile.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (IOException e) {
            showStorageError();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage((String) paramDict.get("childConfigExportOK"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                ).show();

    }

    /**
     * Re-parses the internal plist on each call and installs a new adapter; if the file is
     * missing, the previous adapter and childArray stay as they were.
     */
    public void loadData() {
        try {
            childArray = (ArrayList<Object>) new PlistParser()
                    .parse(new FileInputStream(mainActivity.getFilesDir() + "/" + childConfigPath));

            // リストのレイアウト
            childListView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, childArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    if (convertView == null) {
                        // Inflated with a null parent, so row layout params must be set
                        // explicitly: full width and 44 units high, e.g. 88 px at factor 2.0.
                        convertView = mainActivity.getLayoutInflater().inflate(R.layout.child_cell, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(width, (int) (44.0f * factor)));
                        TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                        // Text is scaled only when a row is first inflated; recycled rows already
                        // carry the scaled size and would grow again if rescaled.
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                    }
                    // Items are read as string maps for display; only "name" is used here.
                    HashMap<String, String> child = (HashMap<String, String>) getItem(position);
                    TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                    textLabel.setText(child.get("name"));

                    return convertView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Every row stays tappable.
                    return true;
                }
            });

            // リストがタップされた
            childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position becomes the childID for the detail screen, matching the
                    // index in childArray.
                    toDetail(position);
                }
            });

        } catch (FileNotFoundException e1) {
        } catch (NullPointerException e2) {
        }
    }

    /**
     * Checks both this fragment's lock and the activity's lock, so an activity-wide transition
     * also blocks opening the detail.
     */
    private void toDetail(int childID) {
        if (locked) return;
        if (mainActivity.locked) return;
        setLock();

        ChildConfigDetailFragment childConfigDetailFragment = new ChildConfigDetailFragment();
        Bundle b = new Bundle();
        // childID, pushed and viewCode are the arguments the detail fragment receives; passing
        // pushed=true makes it behave as a pushed screen.
        b.putInt("childID", childID);
        b.putBoolean("pushed", true);
        b.putString("viewCode", viewCode);
        childConfigDetailFragment.setArguments(b);
        mainActivity.addModal(childConfigDetailFragment);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Opening slides the new screen in from the right and the old one out to the left; closing
        // reverses this. Any other transit falls back to the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // Private Methods -----------------------------------------------------------------------------

    private void setLock() {
        locked = true;
        // The Handler is bound to the calling thread's looper, here the UI thread, so locked is
        // cleared on the same thread that reads it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked = false;
            }
        }, 500);
    }

    // Override Methods ----------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a MainActivity, because every
        // other method depends on its members.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Cast to ImageView because only the menu button registers this listener; a press darkens
        // it with a 100/255-alpha black filter.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // シェードを上げる
            ((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // シェードを下げる
            ((ImageView) v).setColorFilter(MAIN_COLOR, PorterDuff.Mode.SRC_IN);
        }
        // Returning false leaves the event unconsumed, so the button's normal press and click
        // handling still run.
        return false;
    }
}
