/*
 * Walks through redeeming a present: the confirm dialog, then the completion dialog with an expiry
 * date and a nine-digit exchange ID. It then checks that the ID is stored in present.plist and
 * that the button is shown dimmed and disabled on every later visit. A second test serves content
 * without the present's data file and expects the screen to open with nothing to redeem.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;

import org.junit.Test;

public class PresentTest extends AppTest {

    @Test
    public void presentIsRedeemedOnceWithAnExchangeIDKeptForLater() throws Exception {
        startHome();
        open("3/present");
        View v = screen().getView();
        assertTrue(texts(v).containsAll(List.of("プレゼント", "ごみ袋プレゼント", "アプリ利用者に指定ごみ袋を1セット差し上げます。")));
        assertEquals(View.VISIBLE, v.findViewById(R.id.image_button).getVisibility());

        click(v.findViewById(R.id.present_button));
        assertEquals("引換の確認", shadowOf(dialog()).getTitle().toString());
        assertEquals("窓口で係員が確認してから押してください。引換は1回限りです。", shadowOf(dialog()).getMessage().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("引換完了", shadowOf(dialog()).getTitle().toString());
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, which is beyond the int range, so the
        // long suffix keeps the product from overflowing.
        String expire = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
        // The whole message must match, and the regex group captures exactly nine digits as the
        // ID.
        Matcher m = Pattern.compile("窓口でこの画面をお見せください。\n\n有効期限：" + expire + "\n\n引換ID：([0-9]{9})").matcher(shadowOf(dialog()).getMessage());
        assertTrue(m.matches());
        String id = m.group(1);
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "present.plist").toPath()), "UTF-8")
                .contains("<key>3/present:1</key>\n<string>" + id + "</string>"));
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertRedeemed(id);

        // Leaving for top and coming back rebuilds the screen, which must then read the stored ID
        // again.
        open("top");
        open("3/present");
        assertRedeemed(id);
    }

    @Test
    public void presentWithoutItsDataFileOpensWithNothingToRedeem() throws Exception {
        serveWithout("data:3/present");
        startHome();
        open("3/present");
        assertTrue(screen() instanceof PresentFragment);
        assertFalse(screen().getView().findViewById(R.id.present_button).isEnabled());
    }

    private void assertRedeemed(String id) {
        View v = screen().getView();
        assertFalse(v.findViewById(R.id.present_button).isEnabled());
        Transformation dimmed = new Transformation();
        // The dimming is an animation, so its alpha is read from the transformation at time 0 and
        // must be 0.3 within 0.01.
        v.findViewById(R.id.present_button).getAnimation().getTransformation(0, dimmed);
        assertEquals(0.3f, dimmed.getAlpha(), 0.01f);
        assertEquals("引換ID：" + id, ((TextView) v.findViewById(R.id.id_label)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.id_label).getVisibility());
        assertEquals("引換済みです。", ((TextView) v.findViewById(R.id.caution2_text_view)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.caution2_text_view).getVisibility());
    }
}
