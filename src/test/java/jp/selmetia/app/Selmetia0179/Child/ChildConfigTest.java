/*
 * Drives the child registration screen of the running app end to end: adding, editing and removing
 * a child through the detail modal, a removal retried after a failed write, and export and import
 * of childConfig.plist through the public Downloads folder. Each step works through the views and
 * dialogs, then checks the results in several places: the stored plist read by children(), the
 * birthday preference, the registration request logged by the stub server, the scheduled alarms
 * and the names shown in the list.
 */
package jp.selmetia.app.Selmetia0179.Child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.selmetia.app.Selmetia0179.R;
import jp.selmetia.host.Host;
import org.junit.Test;

public class ChildConfigTest extends ChildTest {

    /**
     * Confirms the open alert dialog with its positive button, then runs the host for 600 so that
     * the confirmed action can finish before the test checks what it left behind.
     */
    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(600);
    }

    /**
     * Runs the host first so that the list reflects the last step, then returns the texts of the
     * screen's child list.
     */
    private List<String> names() {
        Host.run(600);
        return texts(screen().getView().findViewById(R.id.child_list_view));
    }

    /** The child with a maternity reminder a few days ahead, as the maternity screen keeps it. */
    private static HashMap<String, Object> withReminder(HashMap<String, Object> child, String memo) {
        HashMap<String, Object> reminder = new HashMap<String, Object>();
        // 3 * 86400000L is three days in milliseconds, so the alert lies three days after now.
        reminder.put("alert", new Date(System.currentTimeMillis() + 3 * 86400000L));
        reminder.put("memo", memo);
        // Stored under m0 as a one-entry list, which replaces any reminders the child map already
        // held.
        child.put("m0", new ArrayList<Object>(List.of(reminder)));
        return child;
    }

    @Test
    public void addEditAndRemoveAChild() throws Exception {
        startHome();
        View list = open("2/childConfig").getView();
        // Clears the server log so that the wait further down can only match a registration sent
        // by this save.
        Host.server().clearReceived();

        // a new child: Save only with a name, after the privacy policy
        click(list.findViewById(R.id.add_child_button));
        View detail = modal().getView();
        Button save = detail.findViewById(R.id.save_button);
        // With the name still empty, Save starts disabled, and typing a name enables it.
        assertFalse(save.isEnabled());
        ((EditText) detail.findViewById(R.id.nameTextField)).setText("たろう");
        assertTrue(save.isEnabled());
        ((RadioGroup) detail.findViewById(R.id.sex_switch)).check(R.id.sex_switch_center);
        ((DatePicker) detail.findViewById(R.id.birthdayPicker)).updateDate(2024, 3, 1);
        // The picker month set above is zero-based: 3 is April, which is why the stored birthday
        // reads 2024/04/01.
        click(save);
        assertEquals("登録した情報はこの端末内にのみ保存され、お知らせの配信条件として誕生日のみ送信されます。登録しますか？",
                shadowOf(dialog()).getMessage().toString());
        ok();

        HashMap<String, Object> child = children().get(0);
        assertEquals("たろう", child.get("name"));
        // sex_switch_center is stored as 1; the edit below picks sex_switch_right, which is stored
        // as 2.
        assertEquals(1, child.get("sex"));
        assertEquals("2024/04/01", ymd((java.util.Date) child.get("birthday")));
        // The birthday preference holds a birthday= prefix followed by the date. The POST form
        // carries that whole string URL-encoded (= as %3D, / as %2F) in its birthday field.
        assertEquals("birthday=2024/04/01", prefs().getString("birthday", ""));
        jp.selmetia.stub.ContentServer server = Host.server();
        Host.runUntil(() -> server.received().stream().anyMatch(line ->
                line.startsWith("POST /register") && line.contains("birthday=birthday%3D2024%2F04%2F01")));
        // The detail modal is closed once the confirmed save has gone through.
        assertNull(modal());
        assertEquals(Arrays.asList("たろう"), names());

        // edit: the form holds the child; a girl, saved straight away
        tapRow((ListView) list.findViewById(R.id.child_list_view), 0);
        detail = modal().getView();
        assertEquals("たろう", ((EditText) detail.findViewById(R.id.nameTextField)).getText().toString());
        assertEquals(R.id.sex_switch_center, ((RadioGroup) detail.findViewById(R.id.sex_switch)).getCheckedRadioButtonId());
        // getMonth is zero-based, so 3 confirms that the April birthday was loaded back into the
        // form.
        assertEquals(3, ((DatePicker) detail.findViewById(R.id.birthdayPicker)).getMonth());
        ((EditText) detail.findViewById(R.id.nameTextField)).setText("");
        assertFalse(detail.findViewById(R.id.save_button).isEnabled());
        ((EditText) detail.findViewById(R.id.nameTextField)).setText("はなこ");
        ((RadioGroup) detail.findViewById(R.id.sex_switch)).check(R.id.sex_switch_right);
        click(detail.findViewById(R.id.save_button));
        // Saving an existing child shows no dialog, unlike the privacy confirmation that a new
        // child needs.
        assertNull(dialog());
        assertEquals("はなこ", children().get(0).get("name"));
        assertEquals(2, children().get(0).get("sex"));
        assertEquals(Arrays.asList("はなこ"), names());

        // remove after confirmRemove: the child's reminder goes with it
        writeChildren(withReminder(children().get(0), "両親学級に申し込む"));
        // Schedules the reminder just written under m0, so that the removal below can be seen to
        // cancel its alarm.
        activity.setLocalNotifications();
        assertEquals(Arrays.asList("両親学級に申し込む"), alarmMemos());
        tapRow((ListView) list.findViewById(R.id.child_list_view), 0);
        click(modal().getView().findViewById(R.id.removeButton));
        assertEquals("削除しますか？", shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(children().isEmpty());
        // With no children left, the preference keeps only the empty birthday= prefix.
        assertEquals("birthday=", prefs().getString("birthday", ""));
        assertTrue(alarmMemos().isEmpty());
        assertEquals(Collections.emptyList(), names());
    }

    @Test
    public void aRemoveRetriedAfterAFailedWriteRemovesOnlyThatChild() throws Exception {
        // Three children are stored, so that the retried removal can show that only the first,
        // tapped row goes.
        writeChildren(child("たろう", 1, date(2024, 4, 1)), child("はなこ", 2, date(2023, 5, 10)), child("じろう", 1, date(2025, 1, 20)));
        startHome();
        View list = open("2/childConfig").getView();
        tapRow((ListView) list.findViewById(R.id.child_list_view), 0);

        // a directory where childConfig.plist is written: the remove is not stored
        File file = new File(activity.getFilesDir(), "childConfig.plist");
        // A directory with the plist's name makes the next write of childConfig.plist fail. Both
        // delete and mkdir must succeed for this setup to hold.
        assertTrue(file.delete() && file.mkdir());
        click(modal().getView().findViewById(R.id.removeButton));
        ok();
        assertEquals("データを保存できませんでした", shadowOf(dialog()).getTitle().toString());
        // Dismisses the error. The child's modal is still open, which is why the remove button is
        // then found again through modal().
        ok();

        // written at the second try: only たろう is gone
        assertTrue(file.delete());
        // The directory was empty, so the delete above succeeds and this second removal is
        // written.
        click(modal().getView().findViewById(R.id.removeButton));
        ok();
        assertEquals(Arrays.asList("はなこ", "じろう"), names());
        assertEquals(2, children().size());
    }

    @Test
    public void exportAndImportThroughDownloads() throws Exception {
        writeChildren(child("たろう", 1, date(2024, 4, 1)));
        startHome();
        View list = open("2/childConfig").getView();
        // Both export and import use this file name in the public Downloads directory.
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "childConfig.plist");

        click(list.findViewById(R.id.export_button));
        assertEquals("子どもの登録データを「ダウンロード」フォルダに書き出しますか？", shadowOf(dialog()).getMessage().toString());
        ok();
        assertEquals("書き出しました。", shadowOf(dialog()).getMessage().toString());
        // The exported copy must match the app's own childConfig.plist byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(activity.getFilesDir(), "childConfig.plist").toPath()), Files.readAllBytes(download.toPath())));

        // another device's file replaces the children, and its reminders are scheduled
        writeChildren(withReminder(child("はなこ", 2, date(2023, 5, 10)), "両親学級に申し込む"), child("じろう", 1, date(2025, 1, 20)));
        // The file to import is made with the app's writer and copied out. The internal file is
        // then overwritten with たろう alone, so only a successful import can bring はなこ and じろう back.
        Files.copy(new File(activity.getFilesDir(), "childConfig.plist").toPath(), download.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        writeChildren(child("たろう", 1, date(2024, 4, 1)));
        click(list.findViewById(R.id.import_button));
        assertEquals("「ダウンロード」フォルダの登録データを読み込みますか？現在の登録内容は置き換えられます。", shadowOf(dialog()).getMessage().toString());
        ok();
        assertEquals("読み込みました。", shadowOf(dialog()).getMessage().toString());
        assertEquals("じろう", children().get(1).get("name"));
        // Birthdays are joined with commas, in the order of the imported list.
        assertEquals("birthday=2023/05/10,2025/01/20", prefs().getString("birthday", ""));
        assertEquals(Arrays.asList("はなこ", "じろう"), names());
        assertEquals(Arrays.asList("両親学級に申し込む"), alarmMemos());

        // unreadable, then missing
        for (boolean exists : new boolean[]{true, false}) {
            // The first pass writes garbage into the file; the second also deletes it. Both cases
            // must give the same message and leave the two imported children in place.
            Files.write(download.toPath(), "壊れたファイル".getBytes("UTF-8"));
            if (!exists) download.delete();
            click(list.findViewById(R.id.import_button));
            ok();
            assertEquals("読み込めるファイルがありません。", shadowOf(dialog()).getMessage().toString());
            assertEquals(2, children().size());
        }
    }
}
