/*
 * Robolectric tests that pin down small settings and measurement helpers: a chained ConfigBuilder,
 * and a PrefsStore whose separate instances write to and read from one shared preferences store,
 * also reachable through PrefsProvider. They also cover RequestInfo's key lookup over parallel
 * arrays and its app-id lookup, and the null-tolerant equality in WebViewUtils. Only the
 * preferences test relies on state that outlives an object.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.measure.RequestInfo;
import app.measure.WebViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMeasurePartsTest {

    @Test
    public void configBuilderChainsItsSettings() {
        // Each setter returns the builder, so one chain sets all four values.
        ConfigBuilder config = new ConfigBuilder().setScale(1.5f).setCount(3).setLimit(10).setEnabled(true);
        // A delta of zero demands the exact float back.
        assertEquals(1.5f, config.getScale(), 0f);
        assertEquals(3, config.getCount());
        assertEquals(10, config.getLimit());
        assertTrue(config.isEnabled());
    }

    @Test
    public void prefsStoreKeepsEachTypeInTheAppsSettingsStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Three separate instances write and a fourth reads, so the values must live in the shared
        // store rather than in any one object.
        new PrefsStore(context).setBoolean("shake", true);
        new PrefsStore(context).setFloat("scale", 1.25f);
        new PrefsStore(context).setInt("count", 7);
        PrefsStore store = new PrefsStore(context);
        assertTrue(store.getBoolean("shake", false));
        assertEquals(1.25f, store.getFloat("scale", 0f), 0f);
        assertEquals(Integer.valueOf(7), store.getInt("count", 0));
        // The key was never written, so the given default 5 comes back.
        assertEquals(Integer.valueOf(5), store.getInt("missing", 5));
        SharedPreferences prefs = PrefsProvider.getPreferences(context);
        assertEquals(7, prefs.getInt("count", 0));
    }

    @Test
    public void requestInfoSelectsByKeyAndReadsTheGoogleAppId() {
        String[] keys = {"a", null, "b"};
        String[] values = {"1", "2"};
        assertEquals("1", RequestInfo.selectByKey("a", keys, values));
        // Keys and values pair by index: the null key matches the null entry at index 1, giving
        // "2".
        assertEquals("2", RequestInfo.selectByKey(null, keys, values));
        // "b" sits at index 2, but values has only two entries, so the lookup yields null instead
        // of failing.
        assertNull("past the shorter array", RequestInfo.selectByKey("b", keys, values));
        assertNull(RequestInfo.selectByKey("c", keys, values));

        Context context = RuntimeEnvironment.getApplication();
        // With the test application's resources and null arguments, no id is found.
        assertNull("the app ships none", RequestInfo.getGoogleAppId(context, null, null));
        assertNull(RequestInfo.getGoogleAppId(context, null, "android"));
    }

    @Test
    public void objectsEqualToleratesNulls() {
        assertTrue(WebViewUtils.objectsEqual(null, null));
        assertFalse(WebViewUtils.objectsEqual(null, "a"));
        assertFalse(WebViewUtils.objectsEqual("a", null));
        assertTrue(WebViewUtils.objectsEqual("a", new String("a")));
    }
}
