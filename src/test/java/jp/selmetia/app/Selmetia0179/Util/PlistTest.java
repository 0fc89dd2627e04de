/*
 * Checks PlistWriter and PlistParser together by writing a tree of every value type to app storage
 * and reading it back with openFileInput. It also feeds hand-written XML to the parser to check
 * nested dicts, empty arrays, entities, dates and a malformed document. parse() encodes a string
 * as UTF-8 and hands the stream to the parser.
 */
package jp.selmetia.app.Selmetia0179.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlistTest {

    private Object parse(String xml) throws Exception {
        return new PlistParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void writtenFileReadsBackWithEveryType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, Object> child = new HashMap<String, Object>();
        // The name holds &, <, > and a quote, so the writer's escaping and the parser's unescaping
        // are both exercised, and its Japanese text exercises UTF-8.
        child.put("name", "たろう & <はなこ> \"");
        child.put("sex", 2);
        child.put("birthday", new Date(1711897200000L));
        child.put("flag", true);
        ArrayList<Object> health = new ArrayList<Object>();
        HashMap<String, Object> record = new HashMap<String, Object>();
        record.put("weight", "4.2");
        health.add(record);
        health.add(false);
        child.put("health", health);
        ArrayList<Object> children = new ArrayList<Object>();
        children.add(child);

        // PlistWriter writes Apple's DOCTYPE: the parser must not fetch it
        new PlistWriter().write(context, children, "childConfig.plist");
        ArrayList<Object> read = (ArrayList<Object>) new PlistParser().parse(context.openFileInput("childConfig.plist"));

        // assertEquals compares by equals() all the way down. The reader must therefore give back
        // HashMap, ArrayList, Integer, Boolean, Date and String values equal to those written: sex
        // stays the Integer 2, and weight stays the String "4.2".
        assertEquals(children, read);
    }

    @Test
    public void nestedDictsKeepTheirKeys() throws Exception {
        HashMap<String, Object> root = (HashMap<String, Object>) parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>alert</key><dict><key>1</key><dict><key>2</key><date>2030-06-01T00:00:00Z</date></dict></dict>"
                + "<key>m0</key><array/><key>memo</key><string>a&amp;b</string></dict></plist>");

        // The trailing Z makes the date text UTC, and the parsed Date must equal that instant in
        // epoch milliseconds.
        assertEquals(new Date(1906502400000L), ((HashMap) ((HashMap) root.get("alert")).get("1")).get("2"));
        // An empty <array/> becomes an empty ArrayList rather than null.
        assertEquals(new ArrayList<Object>(), root.get("m0"));
        assertEquals("a&b", root.get("memo"));
    }

    @Test
    public void brokenFileGivesNull() throws Exception {
        // The string element is never closed. The parser answers null rather than throwing,
        // because a thrown exception would fail this test.
        assertNull(parse("<plist version=\"1.0\"><array><string>x</array></plist>"));
    }
}
