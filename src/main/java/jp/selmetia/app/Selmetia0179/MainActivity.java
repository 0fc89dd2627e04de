/*
 * Runs the whole app inside one activity. At start-up it shows a splash screen, then syncs a
 * remote list of data files into internal storage: it compares each entry's serial with a local
 * index and downloads the changed files one at a time. It then shows either the attribute setup
 * screen or the top screen, with a side menu that slides in. Navigation uses view codes, where the
 * last segment of the code picks a fragment: changeMainFragment replaces the main screen and
 * pushMainFragment opens a modal over it. Two flags, locked and locked2, block taps while slides,
 * transitions or reloads are running. Fragments share public state such as parameters, fileNames
 * and viewCode.
 */
package jp.selmetia.app.Selmetia0179;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.Child.ChildConfigFragment;
import jp.selmetia.app.Selmetia0179.Child.ChildHealthFragment;
import jp.selmetia.app.Selmetia0179.Child.MaternityFragment;
import jp.selmetia.app.Selmetia0179.Child.VaccineFragment;
import jp.selmetia.app.Selmetia0179.Config.ConfigAttributeFragment;
import jp.selmetia.app.Selmetia0179.Config.ConfigAreaFragment;
import jp.selmetia.app.Selmetia0179.Config.ConfigCategoryFragment;
import jp.selmetia.app.Selmetia0179.Garbage.ConfigAlertTimeFragment;
import jp.selmetia.app.Selmetia0179.Garbage.ConfigTypeAlertFragment;
import jp.selmetia.app.Selmetia0179.Garbage.TypeFragment;
import jp.selmetia.app.Selmetia0179.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0179.Generic.ContactFragment;
import jp.selmetia.app.Selmetia0179.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0179.Generic.FAQFragment;
import jp.selmetia.app.Selmetia0179.Generic.Image2Fragment;
import jp.selmetia.app.Selmetia0179.Generic.MapAddressFragment;
import jp.selmetia.app.Selmetia0179.Generic.MapDetailFragment;
import jp.selmetia.app.Selmetia0179.Generic.MapListFragment;
import jp.selmetia.app.Selmetia0179.Generic.PresentFragment;
import jp.selmetia.app.Selmetia0179.Generic.WebViewFragment;
import jp.selmetia.app.Selmetia0179.Global.EventFragment;
import jp.selmetia.app.Selmetia0179.Global.ItemFragment;
import jp.selmetia.app.Selmetia0179.Menu.MenuFragment;
import jp.selmetia.app.Selmetia0179.Top.TopFragment;
import jp.selmetia.app.Selmetia0179.UI.TranslateAnimationEx;
import jp.selmetia.app.Selmetia0179.Util.FcmIntentService;
import jp.selmetia.app.Selmetia0179.Util.LocalNotificationManager;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.app.Selmetia0179.Util.PlistWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainActivity extends FragmentActivity {

    public final int tintColor = 0xFF11A687;

    /**
     * Main screen container. While the menu is open it is shifted right by 80% of the display
     * width, so a window x-position of 0 is how onFragmentChanged, hideMenu and onKeyDown tell
     * that the menu is closed.
     */
    public FrameLayout mainContainer;
    public FrameLayout menuContainer;
    public FrameLayout modalContainer;
    public FrameLayout modalContainer2;
    /**
     * Created once in start and reused afterwards; reloadMenu and reloadMenuData forward to it, so
     * they depend on start having run first.
     */
    private MenuFragment menuFragment;
    /**
     * First modal layer shown in modal_container; non-null means a modal is open. Later modals
     * pushed on top replace the displayed fragment through the back stack but leave this field
     * pointing at the first one.
     */
    private Fragment modalFragment;
    /**
     * Second modal layer in modal_container2, set by addModal2 and cleared by removeModal2.
     */
    private Fragment modalFragment2;
    /**
     * View code of the main screen actually shown, copied from viewCode in onFragmentChanged.
     * changeMainFragment skips reloading when asked for this same code; setting it to "" forces
     * the next request through.
     */
    public String menuCode;
    /**
     * Determinate bar for the file sync. Its maximum is the number of entries in the remote list
     * and its progress is the index of the entry being handled.
     */
    private ProgressBar progressView;
    /**
     * Spinner shown while syncing or switching screens; the code that finishes a switch (start,
     * onFragmentChanged, hideMenu) hides it again.
     */
    public ProgressBar loading;
    private FrameLayout initialView;
    /**
     * Index in newList of the next entry loadFile checks or downloads; reset to 0 by loadData and
     * advanced only after an entry is skipped or saved.
     */
    private int counter;
    /**
     * Fragment to be placed in the main container. After the commit it still refers to the current
     * main fragment, which lets the delayed code call initialize on a TopFragment or
     * DictionaryFragment and lets onRestart inspect its date.
     */
    private Fragment nextFragment;
    /**
     * Maps a content code such as "data:menu" or "pdf:" plus a view code to the file name under
     * internal storage. start rebuilds it from list.plist.
     */
    public HashMap<String, String> fileNames;
    /**
     * Entries of list.plist from the last completed sync. An empty list means there is no cache,
     * which makes both error dialogs offer only Retry.
     */
    private ArrayList<Object> list;
    /**
     * Remote file list fetched by loadData. It is set to empty when the fetch fails, which the
     * retry handlers use to choose between fetching the list again and resuming downloads.
     */
    private ArrayList<Object> newList;
    /**
     * Name-to-serial index of the downloaded files, persisted as files.plist. During a sync it can
     * also hold ".old" backup names; allFilesLoaded drops these.
     */
    private HashMap<String, String> files;
    /**
     * Serial of the "data:menu" entry seen at the last start; when a later sync brings a different
     * serial, the menu data is reloaded.
     */
    private String menuSerial;

    private Context context;
    private final String SENDER_ID = "YOUR_FCM_SENDER_ID";

    /**
     * Name of read.plist; loadData creates it as an empty array if it is missing, and
     * showStorageError treats its absence as "no usable cache".
     */
    private String readPath;
    /**
     * Values read from the asset plist/Parameters.plist, including dataPath, logPath, res_version
     * and the titles and button labels of the error dialogs. It stays null if that asset cannot be
     * read.
     */
    public HashMap<String, String> parameters;
    /**
     * True while the menu slides or a date-triggered reload runs; showMenu, hideMenu,
     * pushMainFragment and changeMainFragment do nothing while it is set.
     */
    public boolean locked;
    /**
     * Short-term tap lock. It is set by changeMainFragment until onFragmentChanged or hideMenu
     * clears it, and by setLock for 500 ms after a modal push.
     */
    private boolean locked2;
    /**
     * Code of the screen being shown or just requested; pushMainFragment also overwrites it with a
     * modal's code and passes it to the fragment in its arguments.
     */
    public String viewCode;

    public boolean back_locked = false;

    /**
     * Item to open from the launching intent's "itemID" extra, read only on the first start toward
     * the top screen; it falls back to "0" when the extra is absent.
     */
    public String itemID = "0";

    /**
     * Builds a clean view state, schedules a resize of the splash image, loads the bundled
     * parameters, requests FCM registration if needed, and starts the data sync after one second.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the whole back stack and removes any fragment left in the three containers, so an
        // activity recreated by the system starts empty instead of showing restored fragments over
        // the splash.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if(fragmentManager.findFragmentById(R.id.modal_container) != null) {
            fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.modal_container)).commit();
        }
        if(fragmentManager.findFragmentById(R.id.menu_container) != null) {
            fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.menu_container)).commit();
        }
        if(fragmentManager.findFragmentById(R.id.main_container) != null) {
            fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.main_container)).commit();
        }

        mainContainer = (FrameLayout) findViewById(R.id.main_container);
        menuContainer = (FrameLayout) findViewById(R.id.menu_container);
        modalContainer = (FrameLayout) findViewById(R.id.modal_container);
        modalContainer2 = (FrameLayout) findViewById(R.id.modal_container2);
        mainContainer.removeAllViews();
        menuContainer.removeAllViews();
        modalContainer.removeAllViews();
        modalContainer2.removeAllViews();
        // Main and menu containers take touches; the modal containers don't until addModal or
        // addModal2 makes them clickable, so taps reach the main screen when no modal is open.
        mainContainer.setClickable(true);
        menuContainer.setClickable(true);
        modalContainer.setClickable(false);
        modalContainer2.setClickable(false);

        initialView = (FrameLayout) findViewById(R.id.initial_view);

        loading = (ProgressBar) findViewById(R.id.loading);
        progressView = (ProgressBar) findViewById(R.id.progress_view);
        // Both bars stay hidden until load and loadFile need them.
        loading.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);

        ImageView splashImageView = (ImageView) findViewById(R.id.splash_image_view);

        // The display size is only reliable after the first layout pass. The one-shot flag keeps
        // later layout passes from scaling the already scaled bitmap again.
        splashImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private boolean splashImageViewResized = false;

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if(splashImageViewResized) return;
                splashImageViewResized = true;

                ImageView splashImageView = (ImageView) findViewById(R.id.splash_image_view);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                options.inPurgeable = true;
                options.inDither = true;
                Bitmap bitmap = ((BitmapDrawable) splashImageView.getDrawable()).getBitmap();

                Bitmap scaledBitmap;
                // Scales the splash to the display width and keeps its aspect ratio, e.g. a
                // 640x1136 bitmap on a 720-pixel-wide display becomes 720x1278.
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, getDisplaySize().x, (int) (1.0f * getDisplaySize().x * bitmap.getHeight() / bitmap.getWidth()), true);

                splashImageView.setImageBitmap(scaledBitmap);

                float baseWidth = 320.0f;
                // Factor relative to a 320-pixel-wide layout, e.g. 720 / 320 = 2.25 on a
                // 720-pixel-wide display.
                float scale = getDisplaySize().x / baseWidth;

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                // Taken when the screen is wider than 2:3, e.g. 720x1000 gives 2160 > 2000. The
                // image is then pinned top-left and shifted up by 20 * scale pixels (45 px at a
                // scale of 2.25).
                if(getDisplaySize().x * 3 > getDisplaySize().y * 2) {
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.setMargins(0, (int) (-20.0f * scale), 0, 0);
                }
                findViewById(R.id.splash_image_view).setLayoutParams(layoutParams);
            }
        });

        AssetManager assetManager = getResources().getAssets();

        try {
            InputStream inputStream = assetManager.open("plist/Parameters.plist");
            PlistParser plistParser = new PlistParser();
            // On an IOException the catch is empty and parameters stays null.
            parameters = (HashMap<String, String>) plistParser.parse(inputStream);
        } catch (IOException e) {}

        context = getApplicationContext();

        // Registration is requested on every launch while the "FCMregistered" preference is false;
        // this class never writes that flag itself.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean registeredFCM = prefs.getBoolean("FCMregistered", false);
        if(!registeredFCM) {
            updateRegistration();
        }


        modalFragment = null;
        modalFragment2 = null;
        locked = false;
        locked2 = false;
        menuCode = "";

        // The one-second delay keeps the splash visible for at least that long before the sync
        // starts.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 1000);

        log("start");
    }

    /**
     * Reloads the local index (files.plist) and the cached list (list.plist) into files and list;
     * either stays empty when its file is missing or unreadable. It then shows the spinner and
     * posts loadData so the spinner can draw first. Besides start-up, it runs for news, mail,
     * information, event and childEvent screens and after a date change in onRestart, so those
     * screens re-sync their data before being shown.
     */
    private void load() {
        list = new ArrayList<>();
        newList = new ArrayList<>();
        files = new HashMap<>();

        InputStream input = null;
        PlistParser plistParser = new PlistParser();
        if(getFileStreamPath("files.plist").exists()) {
            try {
                input = new FileInputStream(getFilesDir() + "/files.plist");
                files = (HashMap<String, String>) plistParser.parse(input);
            } catch (IOException e) {}
        }
        if(getFileStreamPath("list.plist").exists()) {
            try {
                input = new FileInputStream(getFilesDir() + "/list.plist");
                list = (ArrayList<Object>) plistParser.parse(input);
            } catch (IOException e) {}
        }

        // The posted call with zero delay runs loadData on a later pass of the main loop, after
        // this method returns.
        loading.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 0);
    }

    /**
     * Finishes a sync or a "use cache" choice. It rebuilds fileNames from list.plist on disk, then
     * either sets up the first screens (first start) or commits nextFragment (later syncs). Both
     * list fields are cleared here, and load must run again before the error dialogs, which read
     * their sizes, can be shown.
     */
    private void start() {
        list = null;
        newList = null;

        loading.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String res_version = prefs.getString("res_version", "");
        // Stores the bundled res_version; the error dialogs offer the cache only when this stored
        // value matches the current parameters.
        if(res_version.equals("") || !res_version.equals(parameters.get("res_version"))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("res_version", parameters.get("res_version"));
            editor.commit();
        }

        try {
            InputStream input = new FileInputStream(getFilesDir() + "/list.plist");
            PlistParser plistParser = new PlistParser();
            // Each entry carries code, name and serial; the entry whose code is "data:menu"
            // supplies the menu serial compared below.
            ArrayList<HashMap<String, String>> l = (ArrayList<HashMap<String, String>>) plistParser.parse(input);
            fileNames = new HashMap<String, String>();
            String ms = "";
            for(int i = 0; i < l.size(); i++) {
                fileNames.put(l.get(i).get("code"), l.get(i).get("name"));
                if(l.get(i).get("code").equals("data:menu")) {
                    ms = l.get(i).get("serial");
                }
            }


            // The initial view is visible only before the first start: hideInitialView hides it at
            // the end of the 500 ms fade, so later calls take the else branch.
            if(initialView.getVisibility() == View.VISIBLE) {

                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideInitialView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.setDuration(500);
                animation.setFillAfter(true);
                initialView.startAnimation(animation);

                menuSerial = ms;

                menuFragment = new MenuFragment();
                // The setup screen comes first until both the category and attribute preferences
                // are non-empty.
                if(prefs.getString("category", "").equals("") || prefs.getString("attribute", "").equals("")) {
                    nextFragment = new ConfigAttributeFragment();
                    viewCode = "Config/attribute";
                } else {
                    itemID = getIntent().getStringExtra("itemID");
                    if(itemID == null) {
                        itemID = "0";
                    }
                    nextFragment = new TopFragment();
                    viewCode = "top";
                    menuCode = viewCode;
                    // On the top path the spinner stays up; onFragmentChanged hides it after
                    // calling initialize on the TopFragment.
                    loading.setVisibility(View.VISIBLE);
                }

                // The commit may come from a network callback after the activity saved its state
                // or started finishing, hence the isFinishing check and commitAllowingStateLoss.
                if(!isFinishing()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, nextFragment);
                    transaction.commitAllowingStateLoss();

                    getSupportFragmentManager().beginTransaction().add(R.id.menu_container, menuFragment).commitAllowingStateLoss();
                }

            } else {
                goToNextFragment();
                // A changed "data:menu" serial means the menu content changed during this sync.
                if(!menuSerial.equals(ms)) {
                    menuSerial = ms;
                    reloadMenuData();
                }
            }

            // Releases the lock that onRestart set before forcing a reload.
            locked = false;

        } catch (FileNotFoundException e) {
        } catch (IllegalStateException e) {
        }
    }

    public void reloadMenu() {
        menuFragment.reloadMenu();
    }

    public void reloadMenuData() {
        menuFragment.reloadMenuData();
    }

    /**
     * Removing the children lets the splash bitmap be freed once the fade is over.
     */
    private void hideInitialView() {
        initialView.setVisibility(View.INVISIBLE);
        initialView.removeAllViews();
    }

    /**
     * Ensures read.plist and childConfig.plist exist as empty arrays and shows the storage dialog
     * if either cannot be written. It then fetches dataPath + "list.plist" in the background. A
     * parsed 200 response goes to newList and starts loadFile. A non-200 status, an IOException or
     * a null parse result empties newList and shows the network dialog.
     */
    private void loadData() {
        counter = 0;

        readPath = "read.plist";
        PlistWriter plistWriter = new PlistWriter();

        if(!getFileStreamPath(readPath).exists()) {
            if(!plistWriter.write(context, new ArrayList<Object>(), readPath)) {
                showStorageError();
                return;
            }
        }

        if(!getFileStreamPath("childConfig.plist").exists()) {
            if(!plistWriter.write(context, new ArrayList<Object>(), "childConfig.plist")) {
                showStorageError();
                return;
            }
        }

        new AsyncTask<Void, Void, Void>() {

            // Starts true and is cleared only after a 200 response has been parsed, so every other
            // outcome counts as a failure.
            private boolean error = true;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                // Connect and read timeouts are both 120000 ms, i.e. two minutes.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
                HttpConnectionParams.setSoTimeout(httpParameters, 120000);

                HttpGet httpGet = new HttpGet(parameters.get("dataPath") + "list.plist");

                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    if(response.getStatusLine().getStatusCode() == 200) {
                        PlistParser plistParser = new PlistParser();
                        newList = (ArrayList<Object>) plistParser.parse(response.getEntity().getContent());
                        error = false;
                    }
                } catch (IOException e) {}

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if(error || newList == null) {
                    newList = new ArrayList<Object>();
                    showLoadingError();

                } else {
                    loadFile();
                }
            }
        }.execute();
    }

    /**
     * Handles one entry of newList per call and chains the next call through a posted runnable or
     * the download's callback, so the UI and progress bar update between files. An entry whose
     * name is in files with the same serial and whose file exists is skipped; any other entry is
     * downloaded. Example with 3 entries where only the second changed: call 0 skips, call 1
     * downloads, call 2 skips, call 3 finds counter == 3 and calls allFilesLoaded.
     */
    private void loadFile() {
        if(newList.size() > 0) {
            progressView.setMax(newList.size());
            progressView.setProgress(counter);

        }

        // This also covers an empty remote list: counter 0 equals size 0, so the sync commits at
        // once.
        if(counter == newList.size()) {
            allFilesLoaded();
            return;
        }

        final HashMap<String, String> file = (HashMap<String, String>) newList.get(counter);

        // Serials are compared as strings, so any textual change, not only an increase, causes a
        // download.
        if(files.containsKey(file.get("name")) && files.get(file.get("name")).equals(file.get("serial")) && new File(getFilesDir() + "/" + file.get("name")).exists()) {
            counter++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFile();
                }
            }, 0);

        } else {

            // The bar fades in over 500 ms the first time a download is needed, so a run where
            // every file is cached never shows it.
            if(progressView.getVisibility() == View.INVISIBLE) {
                progressView.setVisibility(View.VISIBLE);

                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                progressView.startAnimation(animation);

            }

            new AsyncTask<Void, Void, Void>() {

                // 0 means success, 1 a storage failure (storage dialog) and 2 a network failure
                // (network dialog). After either failure, Retry re-enters loadFile at the same
                // counter.
                private int error = 0;

                @Override
                protected Void doInBackground(Void... params) {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParameters = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 120000);

                    // An entry with no name, or whose path resolves outside the files directory,
                    // returns with error still 0, so onPostExecute advances past it without
                    // downloading.
                    if(file.get("name") == null || !isInside(getFilesDir(), new File(getFilesDir() + "/" + file.get("name")))) {
                        return null;
                    }

                    HttpGet httpGet = new HttpGet(parameters.get("dataPath") + "files/" + file.get("name"));

                    try {
                        HttpResponse response = httpClient.execute(httpGet);

                        if(response.getStatusLine().getStatusCode() == 200) {
                            // Before it is overwritten, the current file is copied to name +
                            // ".old" and the backup is recorded under its old serial. The index is
                            // persisted before any new bytes are written.
                            if(new File(getFilesDir() + "/" + file.get("name")).exists()) {
                                String oldFile = file.get("name") + ".old";
                                if(new File(getFilesDir() + "/" + oldFile).exists()) {
                                    new File(getFilesDir() + "/" + oldFile).delete();
                                }

                                FileInputStream input = new FileInputStream(getFilesDir() + "/" + file.get("name"));
                                FileOutputStream output = new FileOutputStream(getFilesDir() + "/" + oldFile);
                                try {
                                    FileChannel source = input.getChannel();
                                    FileChannel destination = output.getChannel();
                                    source.transferTo(0, source.size(), destination);
                                    source.close();
                                    destination.close();

                                    input.close();
                                    output.close();

                                    files.put(oldFile, files.get(file.get("name")));
                                    PlistWriter plistWriter = new PlistWriter();
                                    // If the index cannot be saved, the backup is removed and the
                                    // download for this entry is skipped with a storage error.
                                    if (!plistWriter.write(context, files, "files.plist")) {
                                        new File(getFilesDir() + "/" + oldFile).delete();
                                        error = 1;
                                    }

                                } catch(Exception e) {
                                    error = 1;
                                    input.close();
                                    output.close();
                                }

                            }
                            if(error == 0) {
                                InputStream is = response.getEntity().getContent();
                                String path = getFilesDir() + "/" + file.get("name");
                                // Creates parent folders for names with subpaths, e.g. "img/a.png"
                                // needs the folder img under the files directory.
                                File dir = new File(path.substring(0, path.lastIndexOf("/")));
                                if(!dir.exists()) {
                                    dir.mkdirs();
                                }
                                OutputStream os = new FileOutputStream(getFilesDir() + "/" + file.get("name"));

                                try {
                                    byte[] buffer = new byte[4096];
                                    int len;
                                    while ((len = is.read(buffer)) != -1) {
                                        os.write(buffer, 0, len);
                                    }
                                } finally {
                                    is.close();
                                    os.close();
                                }

                                // The new serial is recorded only after the whole body is written;
                                // if writing fails, the index keeps the old serial and the next
                                // sync fetches the file again.
                                files.put(file.get("name"), file.get("serial"));
                                PlistWriter plistWriter = new PlistWriter();
                                if(!plistWriter.write(context, files, "files.plist")) {
                                    // If the index cannot be saved, the new file is deleted so
                                    // that the next sync downloads it again.
                                    new File(getFilesDir() + "/" + file.get("name")).delete();
                                    error = 1;
                                }

                            }

                        } else {
                            // Any status other than 200 is treated like a lost connection.
                            error = 2;
                        }

                    } catch (IOException e) {
                        error = 2;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if(error == 0) {
                        counter++;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadFile();
                            }
                        }, 0);

                    } else if(error == 1) {
                        showStorageError();

                    } else if(error == 2) {
                        showLoadingError();

                    }

                }
            }.execute();

        }

    }

    /**
     * Chooses what the user may do after a network failure. With no cached list, or a stored
     * res_version that is empty or differs from the bundled one, only Retry is offered. Otherwise,
     * if the remote list was never fetched, the cache is used at once through start. If the list
     * was fetched but a file failed, the user chooses Retry or Use cache. Retry calls loadData
     * when newList is empty, otherwise it resumes loadFile at the failed entry.
     */
    private void showLoadingError() {
        loading.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String res_version = prefs.getString("res_version", "");
        if(list.size() == 0 || res_version.equals("") || !res_version.equals(parameters.get("res_version"))) {
            new AlertDialog.Builder(this).setTitle(parameters.get("networkErrorTitle")).setPositiveButton(parameters.get("retry"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loading.setVisibility(View.VISIBLE);
                    if(newList.size() == 0) {
                        loadData();
                    } else {
                        loadFile();
                    }
                }
            }).show();

        } else {
            if(newList.size() == 0) {
                start();
            }else {
                new AlertDialog.Builder(this).setTitle(parameters.get("networkErrorTitle")).setPositiveButton(parameters.get("retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);
                        if(newList.size() == 0) {
                            loadData();
                        } else {
                            loadFile();
                        }
                    }
                }).setNegativeButton(parameters.get("useCache"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);

                        start();
                    }
                }).show();
            }
        }
    }

    /**
     * Same choices as showLoadingError, with the storage dialog titles, except that a missing
     * read.plist also rules out the cache and leaves only Retry.
     */
    private void showStorageError() {
        loading.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String res_version = prefs.getString("res_version", "");
        if(list.size() == 0 || !getFileStreamPath(readPath).exists() || res_version.equals("") || !res_version.equals(parameters.get("res_version"))) {
            new AlertDialog.Builder(this).setTitle(parameters.get("storageErrorTitle")).setPositiveButton(parameters.get("retry"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loading.setVisibility(View.VISIBLE);
                    if(newList.size() == 0) {
                        loadData();
                    } else {
                        loadFile();
                    }
                }
            }).show();

        } else {
            if(newList.size() == 0) {
                start();
            } else {
                new AlertDialog.Builder(this).setTitle(parameters.get("storageErrorTitle")).setPositiveButton(parameters.get("retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);
                        if(newList.size() == 0) {
                            loadData();
                        } else {
                            loadFile();
                        }
                    }
                }).setNegativeButton(parameters.get("useCache"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);

                        start();
                    }
                }).show();
            }
        }
    }

    /**
     * Commits a finished sync. It saves newList as list.plist and builds a new index from its
     * names and serials. It deletes every indexed file the new list no longer names, which
     * includes all ".old" backups. It then saves the new index as files.plist and calls start. A
     * failed write at either step stops here with the storage dialog.
     */
    private void allFilesLoaded() {
        PlistWriter plistWriter = new PlistWriter();
        if(!plistWriter.write(context, newList, "list.plist")) {
            showStorageError();
            return;
        }

        HashMap<String, String> newFiles = new HashMap<String, String>();
        for(int i = 0; i < newList.size(); i++) {
            HashMap<String, String> file = (HashMap<String, String>) newList.get(i);
            newFiles.put(file.get("name"), file.get("serial"));
        }
        for(String name : files.keySet()) {
            if(!newFiles.containsKey(name)) {
                File oldEntry = new File(getFilesDir() + "/" + name);
                // A name that resolves outside the files directory is left on disk.
                if(isInside(getFilesDir(), oldEntry)) {
                    oldEntry.delete();
                }
            }
        }
        if(!plistWriter.write(context, newFiles, "files.plist")) {
            showStorageError();
            return;
        }

        start();
    }

    /**
     * On Android 6.0 and later without write permission, remembers the view code in pdf and
     * requests permission with request code 2; onRequestPermissionsResult resumes the copy if the
     * permission is granted.
     */
    public void toPDF(String viewCode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
            pdf = viewCode;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            toPDF0(viewCode);
        }
    }

    /**
     * Copies the file mapped to "pdf:" plus the view code from internal storage into a fixed
     * subfolder of the public Downloads directory. It then opens the copy with ACTION_VIEW through
     * the FileProvider authority package name + ".fileprovider", granting read access. If either
     * path resolves outside its base folder, it returns without any message; an IOException shows
     * a dialog instead.
     */
    private void toPDF0(String viewCode) {
        File pdfFile = new File(getFilesDir() + "/" + fileNames.get("pdf:" + viewCode));
        File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Gomisuke0179/" + fileNames.get("pdf:" + viewCode));
        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Gomisuke0179");
        if(!isInside(getFilesDir(), pdfFile) || !isInside(downloadDir, downloadFile)) {
            return;
        }
        String path = downloadFile.getPath();
        // The file name may contain subfolders, so the parent of the destination is created rather
        // than only the fixed folder.
        File dir = new File(path.substring(0, path.lastIndexOf("/")));
        if(!dir.exists()) {
            dir.mkdirs();
        }

        try {
            copy(pdfFile, downloadFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", downloadFile);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IOException e) {
            new AlertDialog.Builder(this).setTitle("Failed to save the file.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
            e.printStackTrace();
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator stops a sibling such as files2 from matching files, and makes the base folder
     * itself not count as inside. Example: base /data/x/files and name "../y" give /data/x/y,
     * which fails the test.
     */
    private boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Streams the source in 1 KB chunks until read returns -1, overwriting any existing
     * destination.
     */
    private void copy(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(destination);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Opens content as a modal over the current main screen rather than replacing it. The last
     * segment of viewCode picks the kind of content. anchor1 selects a category or item and
     * anchor2 selects an entry inside it; 0 means "none". Requests are ignored while either lock
     * is set or the main container is not clickable.
     */
    public void pushMainFragment(String viewCode, int anchor1, int anchor2) {
        if(!locked && !locked2 && mainContainer.isClickable()) {

            // Takes the last segment after "_" or "/": "3/news" gives "news" and "a_b/garbageFAQ"
            // gives "garbageFAQ". With no match the code stays "" and no branch applies.
            Matcher matcher = Pattern.compile("(_|^|/)([^_/]+)$").matcher(viewCode);
            String code = "";
            if(matcher.find()) {
                code = matcher.group(2);
            }

            Fragment innerModal = null;
            Bundle bundle = new Bundle();

            if(code.equals("FAQ") || code.equals("garbageFAQ")) {
                this.viewCode = viewCode;

                // If a category's categoryID equals anchor1 and one of its QAIDs equals anchor2,
                // that question opens directly. Otherwise the FAQ list opens scrolled to the
                // category, and with no matching category the plain list opens.
                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, Object>> category = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));

                        for(int i = 0; i < category.size(); i++) {
                            if(Integer.parseInt((String) category.get(i).get("categoryID")) == anchor1) {

                                if(anchor2 != 0) {
                                    ArrayList<HashMap<String, String>> QandA = (ArrayList<HashMap<String, String>>) category.get(i).get("QandA");
                                    for(int j = 0; j < QandA.size(); j++) {
                                        if(Integer.parseInt(QandA.get(j).get("QAID")) == anchor2) {
                                            innerModal = new FAQDetailFragment();
                                            bundle.putSerializable("faq", QandA.get(j));
                                            break;
                                        }
                                    }
                                }
                                if(innerModal == null) {
                                    innerModal = new FAQFragment();
                                    bundle.putInt("anchor", anchor1);
                                }
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new FAQFragment();
                }

            } else if(code.equals("map")) {
                this.viewCode = viewCode;

                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, Object>> category = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));

                        // k is the position of the matching category. Both map fragments receive
                        // positions, not IDs: e.g. categoryID 7 stored third gives "categoryID" =
                        // 2, and the address's list position becomes "addressID".
                        int k = 0;
                        for(int i = 0; i < category.size(); i++) {
                            if(Integer.parseInt((String) category.get(i).get("categoryID")) == anchor1) {
                                k = i;

                                if(anchor2 != 0) {
                                    ArrayList<HashMap<String, Object>> addresses = (ArrayList<HashMap<String, Object>>) category.get(i).get("addresses");
                                    for(int j = 0; j < addresses.size(); j++) {
                                        if(Integer.parseInt((String) addresses.get(j).get("addressID")) == anchor2) {
                                            innerModal = new MapDetailFragment();
                                            bundle.putInt("categoryID", k);
                                            bundle.putInt("addressID", j);
                                            break;
                                        }
                                    }
                                }
                                if(innerModal == null) {
                                    innerModal = new MapAddressFragment();
                                    bundle.putInt("categoryID", k);
                                    bundle.putSerializable("addresses", (ArrayList<HashMap<String, Object>>) category.get(i).get("addresses"));
                                }
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new MapListFragment();
                }

            } else if(code.equals("contact") || code.equals("trader")) {
                this.viewCode = viewCode;

                // Contact screens take both anchors as they are, without reading any data file.
                innerModal = new ContactFragment();
                bundle.putInt("anchor", anchor1);
                bundle.putInt("subAnchor", anchor2);

            } else if(code.equals("PDF")) {
                // PDF and external links create no modal, so no lock is set and viewCode is not
                // changed.
                toPDF(viewCode);

            } else if(code.equals("external")) {
                try {
                    HashMap<String, String> info = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + viewCode)));

                    String url = info.get("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                } catch (FileNotFoundException e) {}


            } else if(code.equals("present")) {
                this.viewCode = viewCode;

                innerModal = new PresentFragment();

            } else if(code.equals("article")) {
                this.viewCode = viewCode;

                innerModal = new ArticleFragment();
                try {
                    // The whole data plist of the view code is passed as the article.
                    bundle.putSerializable("article", (HashMap<String, String>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + viewCode))));
                } catch (FileNotFoundException e) {}

            } else if(code.equals("news")) {

                this.viewCode = viewCode;

                // The item whose itemID equals anchor1 opens directly as an article; otherwise the
                // item list opens.
                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, String>> articles = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));
                        for(int i = 0; i < articles.size(); i++) {
                            if(Integer.parseInt(articles.get(i).get("itemID")) == anchor1) {
                                innerModal = new ArticleFragment();
                                bundle.putSerializable("article", articles.get(i));
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new ItemFragment();
                }

            } else if(code.equals("mail")) {

                this.viewCode = viewCode;

                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, String>> articles = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));
                        for(int i = 0; i < articles.size(); i++) {
                            if(Integer.parseInt(articles.get(i).get("itemID")) == anchor1) {
                                innerModal = new ArticleFragment();
                                bundle.putSerializable("article", articles.get(i));
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new ItemFragment();
                }

            } else if(code.equals("event")) {

                this.viewCode = viewCode;

                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, String>> articles = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));
                        for(int i = 0; i < articles.size(); i++) {
                            if(Integer.parseInt(articles.get(i).get("itemID")) == anchor1) {
                                innerModal = new ArticleFragment();
                                bundle.putSerializable("article", articles.get(i));
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new EventFragment();
                }

            } else if(code.equals("globalFAQ")) {

                this.viewCode = viewCode;

                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, String>> articles = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));
                        for(int i = 0; i < articles.size(); i++) {
                            if(Integer.parseInt(articles.get(i).get("itemID")) == anchor1) {
                                innerModal = new FAQDetailFragment();
                                bundle.putSerializable("faq", articles.get(i));
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new ItemFragment();
                }

            } else if(code.equals("articleList")) {
                this.viewCode = viewCode;

                if(anchor1 != 0) {
                    try {
                        ArrayList<HashMap<String, Object>> category = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + this.viewCode)));

                        for(int i = 0; i < category.size(); i++) {
                            if(Integer.parseInt((String) category.get(i).get("categoryID")) == anchor1) {

                                if(anchor2 != 0) {
                                    ArrayList<HashMap<String, String>> articles = (ArrayList<HashMap<String, String>>) category.get(i).get("articles");
                                    for(int j = 0; j < articles.size(); j++) {
                                        // A non-numeric itemID leaves 0 here, and anchor2 is never
                                        // 0 in this loop, so such an item can match only by its
                                        // suffix; e.g. "12-45" matches anchor2 45.
                                        int itemID = 0;
                                        try {
                                            itemID = Integer.parseInt(articles.get(j).get("itemID"));
                                        } catch (Exception e) {}
                                        // item IDs may also be composite, ending in "-<id>"
                                        if(itemID == anchor2 || articles.get(j).get("itemID").endsWith("-" + anchor2)) {
                                            innerModal = new ArticleFragment();
                                            bundle.putSerializable("article", articles.get(j));
                                            break;
                                        }
                                    }
                                }
                                if(innerModal == null) {
                                    innerModal = new ArticleListFragment();
                                    bundle.putInt("anchor", anchor1);
                                }
                                break;
                            }
                        }

                    } catch (FileNotFoundException e) {}

                }

                if(innerModal == null) {
                    innerModal = new ArticleListFragment();
                }

            }

            // setLock blocks another push for 500 ms. The fragment receives "pushed" = true and
            // the code that was just set.
            if(innerModal != null) {
                setLock();

                bundle.putBoolean("pushed", true);
                bundle.putString("viewCode", MainActivity.this.viewCode);
                innerModal.setArguments(bundle);

                addModal(innerModal);
            }
        }
    }

    /**
     * Time-based lock for modal pushes, which have no completion callback; main-screen changes are
     * unlocked by onFragmentChanged instead.
     */
    private void setLock() {
        locked2 = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locked2 = false;
            }
        }, 500);
    }

    /**
     * Switches the main screen. If the code equals menuCode, it only closes the menu. Otherwise it
     * shows the spinner, picks nextFragment and posts either goToNextFragment or, for news, mail,
     * information, event and childEvent, load, which re-syncs before start commits the fragment.
     * PDF, webview, external links and unknown codes leave the main screen as it is and unlock at
     * once. For the others, locked2 stays set until onFragmentChanged or hideMenu clears it.
     */
    public void changeMainFragment(String viewCode) {
        if(!locked && !locked2 && mainContainer.isClickable()) {
            locked2 = true;
            nextFragment = null;

            if (!menuCode.equals(viewCode)) {
                Matcher matcher = Pattern.compile("(_|^|/)([^_/]+)$").matcher(viewCode);
                String code = "";
                if (matcher.find()) {
                    code = matcher.group(2);
                }

                loading.setVisibility(View.VISIBLE);

                if (code.equals("top")) {
                    this.viewCode = viewCode;
                    nextFragment = new TopFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);

                } else if(code.equals("FAQ") || code.equals("garbageFAQ")) {
                    this.viewCode = viewCode;
                    nextFragment = new FAQFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);

                } else if(code.equals("map")) {
                    this.viewCode = viewCode;
                    nextFragment = new MapListFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);

                } else if(code.equals("contact") || code.equals("trader")) {
                    this.viewCode = viewCode;
                    nextFragment = new ContactFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("news")) {
                    this.viewCode = viewCode;
                    nextFragment = new ItemFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After this load, start sees the initial view already hidden and
                            // commits nextFragment in its else branch.
                            load();
                        }
                    }, 0);
                } else if(code.equals("mail")) {
                    this.viewCode = viewCode;
                    nextFragment = new ItemFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    }, 0);
                } else if(code.equals("information")) {
                    this.viewCode = viewCode;
                    nextFragment = new ItemFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    }, 0);
                } else if(code.equals("globalFAQ")) {
                    this.viewCode = viewCode;
                    nextFragment = new ItemFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("event")) {
                    this.viewCode = viewCode;
                    nextFragment = new EventFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    }, 0);
                } else if(code.equals("childEvent")) {
                    // Whatever code was passed, this screen always uses the code "2/childEvent".
                    this.viewCode = "2/childEvent";
                    nextFragment = new EventFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    }, 0);
                } else if(code.equals("childHealth")) {
                    this.viewCode = viewCode;
                    nextFragment = new ChildHealthFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("maternity")) {
                    this.viewCode = viewCode;
                    nextFragment = new MaternityFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("childConfig")) {
                    this.viewCode = viewCode;
                    nextFragment = new ChildConfigFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("vaccine")) {
                    this.viewCode = viewCode;
                    nextFragment = new VaccineFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("present")) {
                    this.viewCode = viewCode;
                    nextFragment = new PresentFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("article")) {
                    this.viewCode = viewCode;
                    nextFragment = new ArticleFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("articleList")) {
                    this.viewCode = viewCode;
                    nextFragment = new ArticleListFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("PDF")) {
                    toPDF(viewCode);

                    locked = false;
                    locked2 = false;
                    loading.setVisibility(View.INVISIBLE);

                } else if(code.equals("webview")) {
                    // Opens the URL from the view's data plist as a web modal; viewCode and
                    // menuCode keep the current screen.
                    try {
                        HashMap<String, String> info = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + viewCode)));
                        String url = info.get("url");
                        Fragment fragment = new WebViewFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("url", url);
                        bundle.putBoolean("pushed", true);
                        fragment.setArguments(bundle);
                        addModal(fragment);
                    } catch (FileNotFoundException e) {}

                    locked = false;
                    locked2 = false;
                    loading.setVisibility(View.INVISIBLE);

                } else if(code.equals("external")) {
                    try {
                        HashMap<String, String> info = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(getFilesDir() + "/" + fileNames.get("data:" + viewCode)));

                        String url = info.get("url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);

                    } catch (FileNotFoundException e) {}

                    locked = false;
                    locked2 = false;
                    loading.setVisibility(View.INVISIBLE);

                } else if(code.equals("attribute")) {
                    this.viewCode = viewCode;
                    nextFragment = new ConfigAttributeFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("category")) {
                    this.viewCode = viewCode;
                    nextFragment = new ConfigCategoryFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("area")) {
                    this.viewCode = viewCode;
                    nextFragment = new ConfigAreaFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("dictionary")) {
                    this.viewCode = viewCode;
                    nextFragment = new DictionaryFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("type")) {
                    this.viewCode = viewCode;
                    nextFragment = new TypeFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("alertTime")) {
                    this.viewCode = viewCode;
                    nextFragment = new ConfigAlertTimeFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else if(code.equals("typeAlert")) {
                    this.viewCode = viewCode;
                    nextFragment = new ConfigTypeAlertFragment();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            goToNextFragment();
                        }
                    }, 0);
                } else {

                    // Unknown codes unlock and show a placeholder dialog instead of navigating.
                    locked = false;
                    locked2 = false;
                    loading.setVisibility(View.INVISIBLE);

                    new AlertDialog.Builder(this).setTitle("Coming soon...").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }

                // log ignores "top", so switches to the top screen are not reported.
                log(viewCode);

            } else {
                // Same screen as shown: only the menu closes.
                hideMenu(null);
            }
        }
    }

    /**
     * Replaces the main fragment with a fade. With no fragment chosen it just closes the menu.
     * onFragmentChanged is what then records menuCode and clears locked2.
     */
    private void goToNextFragment() {
        if(nextFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.main_container, nextFragment);
            transaction.commit();
        } else {
            hideMenu(null);
        }
    }

    /**
     * Request code 2 comes from toPDF; on denial or an empty result the pending PDF is dropped
     * without a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if(grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
                    toPDF0(pdf);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * View code waiting for the storage permission result.
     */
    private String pdf;

    /**
     * Public completion step after a main screen is shown. It records the new menuCode, clears
     * locked2 and closes any open modal layers. With the menu closed and the top screen showing,
     * it calls initialize on the TopFragment on the next loop pass and hides the spinner; in every
     * other case hideMenu finishes the job.
     */
    public void onFragmentChanged() {
        locked2 = false;
        menuCode = viewCode;

        int[] array = new int[2];
        mainContainer.getLocationInWindow(array);

        if(modalFragment != null) {
            removeModal(modalFragment);
        }
        if(modalFragment2 != null) {
            removeModal(modalFragment2);
        }

        // An x of 0 means the main container is not shifted, so the menu is closed.
        if(array[0] == 0 && "top".equals(viewCode)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(nextFragment instanceof TopFragment) {
                        ((TopFragment) nextFragment).initialize();
                        loading.setVisibility(View.INVISIBLE);
                    }
                }
            }, 0);
        } else {
            hideMenu(null);
        }
    }

    /**
     * Slides the menu and the main screen by 80% of the display width in 200 ms, e.g. 576 px on a
     * 720-pixel-wide display, with locked set during the slide. At the end the main container gets
     * a matching left margin, so its real position stays shifted and getLocationInWindow reports a
     * non-zero x.
     */
    public void showMenu() {
        if(!locked && mainContainer.isClickable()) {
            menuContainer.setClickable(true);
            menuContainer.setFocusable(true);
            menuContainer.setEnabled(true);
            locked = true;
            TranslateAnimationEx animation = new TranslateAnimationEx(menuContainer, 200, (int) (0.8 * -getDisplaySize().x), 0, 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @SuppressWarnings("deprecation")
                @Override
                public void onAnimationEnd(Animation animation) {
                    locked = false;

                    // Resets the animated layout before applying the margin, so the view does not
                    // stay at its animated position on top of the new margin.
                    mainContainer.layout(0, 0, mainContainer.getWidth(), mainContainer.getHeight());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getDisplaySize().x, mainContainer.getHeight());
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.setMargins((int) (0.8f * getDisplaySize().x), 0, 0, 0);
                    mainContainer.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.animate();

            animation = new TranslateAnimationEx(mainContainer, 200, (int) (0.8 * getDisplaySize().x), 0);
            animation.animate();
        }
    }

    /**
     * Closes the menu or, if it is already closed, finishes a pending screen switch. With the main
     * screen at x 0, it clears locked2 and initializes a dictionary screen or hides the spinner.
     * Otherwise it slides both containers back, resets the margin to 0 and initializes the top or
     * dictionary fragment. When the menu slide ends, both locks clear and the menu container
     * becomes hidden and unclickable.
     */
    public void hideMenu(View view) {
        if(!locked) {
            int[] array = new int[2];
            mainContainer.getLocationInWindow(array);

            if(array[0] == 0) {
                locked2 = false;

                Matcher matcher = Pattern.compile("(_|^|/)([^_/]+)$").matcher(viewCode);
                String code = "";
                if (matcher.find()) {
                    code = matcher.group(2);
                }

                if(code.equals("dictionary")) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(nextFragment instanceof DictionaryFragment) {
                                ((DictionaryFragment) nextFragment).initialize();
                                loading.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 0);
                } else {
                    loading.setVisibility(View.INVISIBLE);
                }

            } else {
                locked = true;

                TranslateAnimationEx animation = new TranslateAnimationEx(mainContainer, 200, (int) (0.8 * -getDisplaySize().x), 0);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mainContainer.layout(0, 0, mainContainer.getWidth(), mainContainer.getHeight());
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getDisplaySize().x, mainContainer.getHeight());
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        layoutParams.setMargins(0, 0, 0, 0);
                        mainContainer.setLayoutParams(layoutParams);

                        Matcher matcher = Pattern.compile("(_|^|/)([^_/]+)$").matcher(viewCode);
                        String code = "";
                        if (matcher.find()) {
                            code = matcher.group(2);
                        }

                        // nextFragment is null when changeMainFragment found the code already
                        // shown; then there is nothing to initialize.
                        if(nextFragment != null) {
                            if ("top".equals(viewCode)) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (nextFragment instanceof TopFragment) {
                                            ((TopFragment) nextFragment).initialize();
                                            loading.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 0);
                            }  else if(code.equals("dictionary")) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(nextFragment instanceof DictionaryFragment) {
                                            ((DictionaryFragment) nextFragment).initialize();
                                            loading.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }, 0);
                            } else {
                                loading.setVisibility(View.INVISIBLE);
                            }

                        } else {
                            loading.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.animate();

                animation = new TranslateAnimationEx(menuContainer, 200, (int) (0.8 * -getDisplaySize().x), 0);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        locked = false;
                        locked2 = false;

                        menuContainer.setClickable(false);
                        menuContainer.setFocusable(false);
                        menuContainer.setFocusable(false);
                        menuContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.animate();
            }
        }
    }

    /**
     * Returns the display size minus the top of the window's visible frame, e.g. 720x1280 with a
     * 50-pixel status bar gives 720x1230. Before API level 12 it uses the older width and height
     * getters.
     */
    @SuppressWarnings("deprecation")
    public Point getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = null;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            point = new Point();
            display.getSize(point);
        } else {
            point = new Point(display.getWidth(), display.getHeight());
        }

        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        point = new Point(point.x, point.y - rectangle.top);

        return point;
    }

    /**
     * Only the LocalNotificationManager constructor runs; the instance is not kept.
     */
    public void setLocalNotifications() {
        LocalNotificationManager localNotificationManager = new LocalNotificationManager(this);
    }

    /**
     * The first modal is stored in modalFragment, makes its container clickable and slides the
     * main screen out, unless it is a web view. Later modals replace it on the back stack, so
     * removeModal or Back pops back to the previous one.
     */
    public void addModal(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(modalFragment != null) {
            fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.modal_container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            
        } else {
            modalFragment = fragment;
            modalContainer.setClickable(true);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            animation.setFillAfter(true);
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.modal_container, fragment).commit();

            if(!(fragment instanceof WebViewFragment)) {
                mainContainer.startAnimation(animation);
            }
        }
    }

    /**
     * Adds the second layer above the first modal and slides the first modal out, unless the new
     * fragment is an Image2Fragment.
     */
    public void addModal2(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        modalFragment2 = fragment;
        modalContainer2.setClickable(true);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        animation.setFillAfter(true);
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.modal_container2, fragment).commit();

        if(!(fragment instanceof Image2Fragment)) {
            modalContainer.startAnimation(animation);
        }

    }

    /**
     * With an empty back stack, removes the fragment, slides the main screen back unless the modal
     * was a web view, and clears modalFragment. Otherwise it pops one entry to return to the
     * previous modal, and the argument is not used.
     */
    public void removeModal(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() == 0) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            animation.setFillAfter(true);
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
            if(!(modalFragment instanceof WebViewFragment)) {
                mainContainer.startAnimation(animation);
            }

            modalFragment = null;
            modalContainer.setClickable(false);

        } else {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Removes the second layer and slides the first modal back in, unless the layer was an
     * Image2Fragment.
     */
    public void removeModal2(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animation.setFillAfter(true);
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
        if(!(modalFragment2 instanceof Image2Fragment)) {
            modalContainer.startAnimation(animation);
        }

        modalFragment2 = null;
        modalContainer2.setClickable(false);
    }

    /**
     * Back goes to the web view's history, then closes a single modal. With stacked modals it
     * falls through to the default handling, which pops the fragment back stack. With no modal
     * open, Back closes an open menu, then returns to the top screen, and only on the top screen
     * reaches the default. The menu key opens the menu when it is closed and no modal is shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int[] array = new int[2];
        mainContainer.getLocationInWindow(array);

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(modalFragment != null) {
                if(modalFragment instanceof WebViewFragment) {
                    ((WebViewFragment) modalFragment).goBack();
                    return true;
                } else {
                    if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        removeModal(modalFragment);
                        return true;
                    }
                }

            } else {
                if (array[0] != 0) {
                    hideMenu(null);
                    return true;

                } else if(!menuCode.equals("top")) {
                    changeMainFragment("top");
                    return true;
                }
            }

        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(array[0] == 0 && modalFragment == null) {
                showMenu();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decodes the file mapped by fileNames for the given code. An image wider than the display is
     * scaled down to the display width with the same aspect ratio, e.g. 1440x960 becomes 720x480
     * on a 720-pixel-wide display, and the original is recycled. Any exception, including a
     * missing file or a stream that decodes to null, returns null.
     */
    public Bitmap decodeFile(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inPurgeable = true;
        options.inDither = true;
        int width = getDisplaySize().x;

        try {
            InputStream input = new FileInputStream(getFilesDir() + "/" + fileNames.get(fileName));

            Bitmap bitmap = BitmapFactory.decodeStream(input);

            try {
                input.close();
            } catch (IOException e) {
            }

            if (bitmap.getWidth() > getDisplaySize().x) {
                Bitmap scaledBitmap;
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, getDisplaySize().x, (int) (1.0f * getDisplaySize().x * bitmap.getHeight() / bitmap.getWidth()), true);
                bitmap.recycle();
                return scaledBitmap;

            } else {
                return bitmap;
            }

        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Returning to the app on the top screen on a different calendar day forces a full reload. It
     * clears the visible views, empties menuCode so the top screen is rebuilt, and runs load with
     * a new TopFragment. locked stays set until start clears it, and locked2 until
     * onFragmentChanged.
     */
    @Override
    public void onRestart () {
        super.onRestart();

        // Formats only year, month and day, so two times on the same day compare equal.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        Date date = calendar.getTime();

        if(menuCode.equals("top") && nextFragment instanceof TopFragment) {
            if(!sdf.format(((TopFragment) nextFragment).today).equals(sdf.format(date))) {
                if(!locked && !locked2) {
                    locked = true;
                    locked2 = true;

                    menuContainer.setClickable(false);
                    ((ViewGroup) nextFragment.getView()).removeAllViews();
                    if (modalFragment != null) {
                        ((ViewGroup) modalFragment.getView()).removeAllViews();
                    }
                    menuCode = "";
                    loading.setVisibility(View.VISIBLE);
                    nextFragment = new TopFragment();

                    load();
                }
            }
        }
    }

    /**
     * Passes the map availability to the MapDetailFragment, and only when one is the fragment
     * shown in the first modal container.
     */
    public void mapInitialize(boolean b) {
        Fragment fragment1 = getSupportFragmentManager().findFragmentById(R.id.modal_container);
        if(modalFragment != null) {
            if(fragment1 instanceof MapDetailFragment) {
                ((MapDetailFragment) fragment1).initialize(b);
            }
        }
        Fragment fragment2 = getSupportFragmentManager().findFragmentById(R.id.modal_container2);
    }

    /**
     * Ready services initialize the map with true. A recoverable error shows the service's dialog
     * with request code 1; the outcome comes back in onActivityResult, and cancelling the dialog
     * initializes with false. Any other error initializes with false.
     */
    public void checkGooglePlayAvailability() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            mapInitialize(true);
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, 1,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mapInitialize(false);
                            }
                        }).show();
            } else {
                mapInitialize(false);
            }
        }
    }

    public void updateRegistration() {
        FcmIntentService service = new FcmIntentService();
        service.updateRegistration(this);
    }

    /**
     * Request code 1 is the services dialog; availability is checked again after it closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    mapInitialize(true);
                } else {
                    mapInitialize(false);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reports a viewed code in the background by POSTing to logPath + "&code=" + code; "top" is
     * skipped. The task reads Parameters.plist from the assets again instead of using the field,
     * and IO errors are caught and ignored.
     */
    public void log(String code) {
        if(code.equals("top")) return;

        Log.e("hoge", "log:" + code);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                HttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParameters = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
                HttpConnectionParams.setSoTimeout(httpParameters, 120000);

                try {
                    AssetManager assetManager = getResources().getAssets();
                    InputStream inputStream = assetManager.open("plist/Parameters.plist");
                    PlistParser plistParser = new PlistParser();
                    HashMap<String, String> parameters = (HashMap<String, String>) plistParser.parse(inputStream);

                    HttpPost httpPost = new HttpPost(parameters.get("logPath") + "&code=" + code);
                    HttpResponse response = httpClient.execute(httpPost);
                    response.getStatusLine().getStatusCode();

                } catch (IOException e) {}

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }
}
