/*
 * Robolectric runs one test on the app context that puts strings, string arrays and numbers into
 * the preferences file "emm", reads them back, then removes a key and clears the file; each step
 * relies on the file state the earlier steps left.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: values kept in a named preferences file; blank keys are not stored. */
@RunWith(RobolectricTestRunner.class)
public class SharedPrefUtilsTest {

    @Test
    public void putGetRemoveClearAndGetAll() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPrefUtils.putString(c, "emm", "user", "ann");
        // An empty key is expected to be skipped, which is why "lost" is missing from the getAll
        // map checked below.
        SharedPrefUtils.putString(c, "emm", "", "lost");
        // Keys and values pair by index, so the blank second key drops its value "2", leaving a=1
        // and b=3.
        SharedPrefUtils.putStringArray(c, "emm", new String[]{"a", "", "b"}, new String[]{"1", "2", "3"});
        Map<String, String> all = SharedPrefUtils.getAll(c, "emm");
        assertEquals(Map.of("user", "ann", "a", "1", "b", "3"), all);

        SharedPrefUtils.putInt(c, "emm", "n", 7);
        SharedPrefUtils.putLong(c, "emm", "t", 9L);
        SharedPrefUtils.putBoolean(c, "emm", "on", true);
        assertEquals(7, SharedPrefUtils.getInt(c, "emm", "n", 0));
        assertEquals(9L, SharedPrefUtils.getLong(c, "emm", "t", 0L));
        assertTrue(SharedPrefUtils.getBoolean(c, "emm", "on", false));

        SharedPrefUtils.remove(c, "emm", "user");
        // Once the key is removed, the two-argument getString gives "" and the overload with a
        // default gives that default.
        assertEquals("", SharedPrefUtils.getString(c, "emm", "user"));
        assertEquals("none", SharedPrefUtils.getString(c, "emm", "user", "none"));
        assertEquals("1", SharedPrefUtils.getString(c, "emm", "a"));

        SharedPrefUtils.clear(c, "emm");
        assertTrue(SharedPrefUtils.getAll(c, "emm").isEmpty());
    }
}
