/*
 * Drives the contact and trader screens through the shared AppTest helpers, checking each card's
 * text lines, the link spans on its URL and mail labels, and the map intent its address button
 * starts. Cards are built one at a time from the list adapter, so no check depends on which rows
 * happen to be laid out on screen.
 */
package jp.selmetia.app.Selmetia0179.Generic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.selmetia.app.Selmetia0179.AppTest;
import jp.selmetia.app.Selmetia0179.R;

import org.junit.Test;

public class ContactTest extends AppTest {

    private View card(int position) {
        ListView list = (ListView) screen().getView().findViewById(R.id.contact_list_view);
        // Passing null as the recycled view makes the adapter inflate a fresh card for the
        // position, so every call returns a separate view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void contactCardsShowTheirFieldsLinksAndMap() throws Exception {
        startHome();
        open("3/contact");
        assertEquals(List.of("連絡先", "市役所", "市民課", "本町1-1", "TEL:072-000-0001", "FAX:072-000-0002", "Mail:shimin@example.jp",
                "Web:https://example.jp/shimin", "平日8時45分〜17時15分"), texts(screen().getView()).subList(0, 9));
        View card = card(1);
        assertEquals("https://example.jp/shimin", ((TextView) card.findViewById(R.id.url_label)).getUrls()[0].getURL());
        assertEquals("mailto:shimin@example.jp", ((TextView) card.findViewById(R.id.mail_label)).getUrls()[0].getURL());
        assertEquals(List.of("税務課", "TEL:072-000-0003"), texts(card(2)));
        assertEquals("病院", texts(card(3)).get(0));

        click(card.findViewById(R.id.address_button));
        // The geo URI carries the card's coordinates and uses its encoded section name as the pin
        // label.
        assertEquals("geo:0,0?q=34.4607,135.3706(" + Uri.encode("市民課") + ")", shadowOf(activity).getNextStartedActivity().getDataString());

        open("3/trader");
        assertEquals(List.of("みどり環境", "TEL:072-000-0020", "Web:https://example.jp/midori"), texts(card(1)));
        // The trader card still shows its Web line as text, but that label carries no link span.
        assertEquals(0, ((TextView) card(1).findViewById(R.id.url_label)).getUrls().length);
    }
}
