/*
 * Tests ItemCondition.checkAttribute against user settings kept in the default shared preferences:
 * attribute and category switches, the user's area, an expiry date and birthday ranges. Each test
 * seeds those settings through condition(), which stores them before it builds the ItemCondition.
 */
package jp.selmetia.app.Selmetia0179.Util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemConditionTest {

    /**
     * Takes alternating key and value strings. An odd count would read past the end at prefs[i +
     * 1]. Writes are not cleared between calls, so a later call in the same test adds to or
     * overwrites the earlier keys.
     */
    private ItemCondition condition(String... prefs) {
        Context context = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < prefs.length; i += 2) editor.putString(prefs[i], prefs[i + 1]);
        // commit() stores the values synchronously, so they are in place when the next line
        // constructs ItemCondition.
        editor.commit();
        return new ItemCondition(context);
    }

    @Test
    public void attributeMustMatchTheUsersValueUnlessUnset() {
        // The stored setting holds name=value pairs joined by &. The item string holds
        // name=allowed values, with commas between values and spaces between names. attribute1 is
        // 2, so the list 1,2 passes and 1,3 fails. attribute2 is 0, which counts as unset, and
        // attribute3 is not stored, so neither blocks the item.
        ItemCondition ic = condition("attribute", "attribute1=2&attribute2=0");
        assertTrue(ic.checkAttribute("attribute1=1,2", "", "", "", "", ""));
        assertFalse(ic.checkAttribute("attribute1=1,3", "", "", "", "", ""));
        assertTrue(ic.checkAttribute("attribute2=1 attribute3=1", "", "", "", "", ""));
        assertFalse(ic.checkAttribute("attribute2=1 attribute1=3", "", "", "", "", ""));
    }

    @Test
    public void switchedOffCategoryIsHidden() {
        // Category 2 is switched to 0 and is hidden. Category 5 has no stored switch and passes,
        // just as category 1 does with its switch at 1.
        ItemCondition ic = condition("category", "category1=1&category2=0");
        assertTrue(ic.checkAttribute("", "1", "", "", "", ""));
        assertFalse(ic.checkAttribute("", "2", "", "", "", ""));
        assertTrue(ic.checkAttribute("", "5", "", "", "", ""));
    }

    @Test
    public void areaListMustHoldTheUsersArea() {
        // With no areaID stored, a non-empty area list fails, while null for every argument
        // passes.
        assertFalse(condition().checkAttribute("", "", "", "", "", "1"));
        assertTrue(condition().checkAttribute(null, null, null, null, null, null));
        assertTrue(condition("areaID", "2").checkAttribute("", "", "", "", "", "1,2"));
        assertFalse(condition("areaID", "3").checkAttribute("", "", "", "", "", "1,2"));
    }

    @Test
    public void expiredItemIsHidden() {
        ItemCondition ic = condition();
        // Expiry uses the yyyy.MM.dd HH:mm form. A date far ahead passes and a past one hides the
        // item.
        assertTrue(ic.checkAttribute("", "", "2999.01.01 00:00", "", "", ""));
        assertFalse(ic.checkAttribute("", "", "2000.01.01 00:00", "", "", ""));
    }

    @Test
    public void birthdayRangeNeedsOneStoredBirthdayInside() {
        // Without a stored birthday, a range fails.
        assertFalse(condition().checkAttribute("", "", "", "2020/01/01", "2020/12/31", ""));
        ItemCondition ic = condition("birthday0", "1980/05/05", "birthday", "birthday=2020/04/01,2023/10/10");
        // The range holds the stored birthday 2020/04/01, so it passes. On the next line, an empty
        // end still matches a birthday equal to the start, 2023/10/10.
        assertTrue(ic.checkAttribute("", "", "", "2020/01/01", "2020/12/31", ""));
        assertTrue(ic.checkAttribute("", "", "", "2023/10/10", "", ""));
        // Neither 2020/04/01, 2023/10/10 nor birthday0 1980/05/05 lies within 2021 to 2022.
        assertFalse(ic.checkAttribute("", "", "", "2021/01/01", "2022/12/31", ""));
    }
}
