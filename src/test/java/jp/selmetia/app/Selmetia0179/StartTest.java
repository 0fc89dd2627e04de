/*
 * Covers app start against a stub content server: downloading the file list and changed files, the
 * error dialog when the server or a file fails, routing on first run, usage logs, push
 * registration, a launch from a notification and opening a PDF. Each test starts the activity
 * through AppTest's start helpers or Host.launch and runs the host clock until a screen appears.
 * Content changes are made on a copy of the stub content that Host.serve then serves, so the stubs
 * stay as they are and can be compared with what the app saved.
 */
package jp.selmetia.app.Selmetia0179;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.selmetia.app.Selmetia0179.Config.ConfigAttributeFragment;
import jp.selmetia.app.Selmetia0179.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0179.Top.TopFragment;
import jp.selmetia.app.Selmetia0179.Util.PlistParser;
import jp.selmetia.host.Host;
import jp.selmetia.stub.ContentServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTest {

    /**
     * Downloaded files are looked up by name directly in the app's files directory.
     */
    private Path file(String name) {
        return RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name);
    }

    @Test
    public void downloadsTheListAndChangedFiles() throws Exception {
        activity = Host.launch(Host.launcherIntent());
        ProgressBar progress = activity.findViewById(R.id.progress_view);
        Host.runUntil(() -> screen() != null);
        // Counts the list's entries as its <dict> elements: a list with three entries splits into
        // four parts, giving 3.
        int entries = Files.readString(Path.of("stubs/content/list.plist")).split("<dict>").length - 1;
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Max and progress both equal the entry count once the first screen appears: one step per
        // listed file, all done.
        assertEquals(entries, progress.getMax());
        assertEquals(entries, progress.getProgress());
        // After a further second the initial view is hidden.
        Host.run(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.initial_view).getVisibility());
        assertEquals(entries, ((List<?>) new PlistParser().parse(Files.newInputStream(file("list.plist")))).size());
        // files.plist maps each saved file name to the serial it was downloaded at.
        assertEquals("1", ((Map<?, ?>) new PlistParser().parse(Files.newInputStream(file("files.plist")))).get("menu.plist"));
        assertEquals(Files.readString(Path.of("stubs/content/files/menu.plist")), Files.readString(file("menu.plist")));
        assertTrue(Files.exists(file("news.plist")));

        // the server's list: menu.plist's serial changed, parameter.plist changed under the same serial, news dropped
        Path content = copyContent();
        Files.writeString(content.resolve("list.plist"), Files.readString(content.resolve("list.plist"))
                .replace("<string>menu.plist</string><key>serial</key><string>1</string>", "<string>menu.plist</string><key>serial</key><string>2</string>")
                .replaceAll(".*data:news.*\n", ""));
        Files.writeString(content.resolve("files/menu.plist"), Files.readString(content.resolve("files/menu.plist")).replace("ホーム", "ホーム2"));
        // The parameter file's content changes but its serial does not.
        Files.writeString(content.resolve("files/parameter.plist"), Files.readString(content.resolve("files/parameter.plist")).replace("：", ":"));
        Host.serve(content.toFile());
        start();
        // As on a first run, with no attributes saved, the start ends on the attribute settings
        // screen.
        assertTrue(screen() instanceof ConfigAttributeFragment);
        assertTrue(Files.readString(file("menu.plist")).contains("ホーム2"));
        // The saved parameter file still equals the unchanged stub: a file is fetched again only
        // when its serial changes.
        assertEquals(Files.readString(Path.of("stubs/content/files/parameter.plist")), Files.readString(file("parameter.plist")));
        // A file no longer in the list is removed from the files directory.
        assertFalse(Files.exists(file("news.plist")));
    }

    @Test
    public void unreachableServer() throws Exception {
        // first start: only retry, which succeeds once the server answers
        Host.serve(null);
        start();
        assertNull(screen());
        assertEquals("通信エラーが発生しました", shadowOf(dialog()).getTitle());
        // With nothing cached there is no choice to use the previous data, so the negative button
        // is gone.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Host.serve(new File("stubs/content"));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Host.runUntil(() -> screen() != null);
        assertTrue(screen() instanceof ConfigAttributeFragment);

        // a cache of the same res_version: starts from it
        Host.serve(null);
        start();
        assertNull(dialog());
        assertTrue(screen() instanceof ConfigAttributeFragment);

        // a cache of another res_version: only retry
        prefs().edit().putString("res_version", "0").commit();
        start();
        assertNull(screen());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void fileFailingWithACache() throws Exception {
        start();
        Path content = copyContent();
        Files.writeString(content.resolve("list.plist"), Files.readString(content.resolve("list.plist")).replace("<!-- start -->",
                "<!-- start -->\n<dict><key>code</key><string>data:missing</string><key>name</key><string>missing.plist</string><key>serial</key><string>1</string></dict>"));
        Host.serve(content.toFile());
        start();
        assertNull(screen());
        assertEquals("通信エラーが発生しました", shadowOf(dialog()).getTitle());
        assertEquals("再試行", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("前回のデータを使う", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The negative button starts from the cached files.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        Host.runUntil(() -> screen() != null);
        assertTrue(screen() instanceof ConfigAttributeFragment);
    }

    @Test
    public void firstRunRouting() throws Exception {
        // Only a category is saved, so the start opens the attribute settings under the
        // Config/attribute view code.
        start("category", "category1=1");
        assertTrue(screen() instanceof ConfigAttributeFragment);
        assertEquals("Config/attribute", activity.viewCode);
        assertTrue(texts(screen().getView()).containsAll(List.of("利用者情報", "世帯", "年代")));
        // Once attributes are saved as well, the start goes to the home screen.
        start("attribute", "attribute1=0&attribute2=0");
        assertTrue(screen() instanceof TopFragment);
    }

    @Test
    public void usageLog() throws Exception {
        startHome();
        open("Config/category");
        ContentServer server = Host.server();
        // Logs are posted in the background, so the test waits for them; the trailing space ends
        // the code, so a longer code with the same start would not match.
        Host.runUntil(() -> server.received().contains("POST /log?app=0179&code=Config/category "));
        assertTrue(server.received().contains("POST /log?app=0179&code=start "));
    }

    private static List<String> registrations(ContentServer server) {
        List<String> registrations = new ArrayList<String>();
        // Keeps the request lines of /register posts in the order the server received them.
        for (String received : server.received()) if (received.startsWith("POST /register")) registrations.add(received);
        return registrations;
    }

    @Test
    public void pushRegistration() throws Exception {
        ContentServer server = Host.server();
        start();
        Host.runUntil(() -> prefs().getBoolean("FCMregistered", false));
        // The first registration carries a token of hex digits and dashes and empty user fields,
        // as none are saved yet.
        assertTrue(registrations(server).get(0).matches("POST /register token=[-0-9a-f]+&os=android&attribute=&category=&areaID=&birthday0=&birthday="));

        // saving the attributes sends them
        click(screen().getView().findViewById(R.id.save_button));
        Host.runUntil(() -> registrations(server).size() == 2);
        // The attributes are sent URL-encoded: attribute1=0&attribute2=0 becomes
        // attribute1%3D0%26attribute2%3D0.
        assertTrue(registrations(server).get(1).contains("&attribute=attribute1%3D0%26attribute2%3D0&"));

        // a later start does not register again
        start();
        // A second of clock time gives any further registration time to arrive before the count is
        // checked.
        Host.run(1000);
        assertEquals(2, registrations(server).size());
    }

    @Test
    public void notificationLaunchOpensTheNews() throws Exception {
        // Attributes and categories are saved so the start goes straight to the home screen.
        prefs().edit().putString("attribute", "attribute1=0&attribute2=0").putString("category", "category1=1&category2=1&category3=1").commit();
        // The itemID extra of the launch intent names the news item to open over the home screen.
        start(Host.launcherIntent().putExtra("itemID", "2"));
        Host.runUntil(() -> modal() != null);
        Host.run(1000);
        assertTrue(screen() instanceof TopFragment);
        assertTrue(modal() instanceof ArticleFragment);
        assertTrue(texts(modal().getView()).contains("市民まつりを開催します"));
    }

    @Test
    public void pdf() throws Exception {
        // as on a device, the public folders (Download) lie in the external storage that FileProvider's external-path names
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        startHome();
        activity.changeMainFragment("3/PDF");
        // Opening the PDF view first asks for storage permission with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).getNextStartedActivity(); // the permission dialog
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Gomisuke0179/pdf/calendar.pdf");
        assertFalse(copy.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting answers that request; the app then copies the PDF into
        // Download/Gomisuke0179/pdf and opens it through the file provider as application/pdf.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("content://jp.selmetia.app.Selmetia0179.fileprovider/download/Gomisuke0179/pdf/calendar.pdf", intent.getData().toString());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/content/files/pdf/calendar.pdf")), Files.readAllBytes(copy.toPath()));

        // granted: pushMainFragment's PDF opens it at once
        copy.delete();
        // Lets the earlier view open settle before the second push.
        Host.run(600);
        activity.pushMainFragment("3/PDF", 0, 0);
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        // The copy is written again, since it was deleted above.
        assertTrue(copy.exists());
    }
}
