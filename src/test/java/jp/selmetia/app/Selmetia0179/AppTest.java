package jp.selmetia.app.Selmetia0179;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selmetia.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app from its start against the stub content server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;

    @Before
    public void clearServer() throws Exception {
        Host.server().clearReceived();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Sets prefs (key, value, ...) and starts the app from the launcher until its first screen or a dialog shows. */
    protected MainActivity start(String... keyValues) throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        // The arguments are key/value pairs of strings; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
        // commit writes synchronously, so the prefs are stored before the app launches.
        editor.commit();
        return start(Host.launcherIntent());
    }

    protected MainActivity start(Intent intent) throws Exception {
        activity = Host.launch(intent);
        Host.runUntil(() -> dialog() != null || (screen() != null && activity.loading.getVisibility() != View.VISIBLE));
        Host.run(1000);
        return activity;
    }

    /** Starts on the home screen: attribute, category and area already chosen. */
    protected MainActivity startHome(String... keyValues) throws Exception {
        // The default pairs are put first and the caller's after them, so a caller key that equals
        // a default wins.
        String[] all = new String[keyValues.length + 6];
        System.arraycopy(new String[]{"attribute", "attribute1=0&attribute2=0", "category", "category1=1&category2=1&category3=1&category4=1&category5=1", "areaID", "1"}, 0, all, 0, 6);
        System.arraycopy(keyValues, 0, all, 6, keyValues.length);
        return start(all);
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    protected Fragment modal() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
    }

    protected AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts; a dismissed latest dialog gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Opens a menu code as the menu does, until its screen shows. */
    protected Fragment open(String code) throws Exception {
        Fragment before = screen();
        activity.changeMainFragment(code);
        // Compared by identity, so the code must bring up a new fragment instance for the wait to
        // end without a dialog.
        Host.runUntil(() -> dialog() != null || (screen() != before && activity.loading.getVisibility() != View.VISIBLE));
        Host.run(1000);
        return screen();
    }

    protected void click(View view) {
        view.performClick();
        // 600 ms is longer than the 500 ms lock VaccineListFragment sets on a tap, so the next
        // click is not dropped.
        Host.run(600);
    }

    /** The text of the TextView with the id under the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the shown TextViews (buttons included) under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Hidden or gone views are skipped with all their children, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @After
    public void stopServer() {
        Host.stop();
    }

    /** A temp copy of stubs/content, to change and serve with Host.serve (until the test ends). */
    protected static Path copyContent() throws Exception {
        Path from = new File("stubs/content").toPath(), to = Files.createTempDirectory("content");
        // Files.walk lists a directory before its contents, so each directory is copied, empty,
        // before its files.
        for (Path path : (Iterable<Path>) Files.walk(from)::iterator) {
            if (!path.equals(from)) Files.copy(path, to.resolve(from.relativize(path).toString()));
        }
        return to;
    }

    /** Serves a copy of the content whose list.plist lacks the file of the code. */
    protected static void serveWithout(String code) throws Exception {
        Path content = copyContent();
        Files.writeString(content.resolve("list.plist"), Files.readString(content.resolve("list.plist"))
                .replaceFirst("<dict><key>code</key><string>" + code + "</string>.*?</dict>", ""));
        Host.serve(content.toFile());
    }

    /** Taps the list's row at the position. */
    protected static void tapRow(ListView list, int position) {
        // A fresh row view from the adapter stands in as the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Host.run(600);
    }

    /** The subjects of the list's items. */
    protected static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<String>();
        // Each row must be a Map; a row without "subject" gives null.
        for (int i = 0; i < list.getCount(); i++) subjects.add((String) ((Map) list.getItemAtPosition(i)).get("subject"));
        return subjects;
    }

    /** FileProvider keeps the roots it read (the external storage of the first test that used it) in a static cache that outlives the test. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider.sCache is private, so it is reached by reflection and cleared before every
        // test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
