/*
 * Checks PrefStore's cache of named stores and its write paths: open returns wrappers sharing one
 * SharedPreferences for a repeated name, committed and applied values are read back through a
 * fresh open and through the application's own SharedPreferences, and getDefault maps to the
 * "cleaner_cache" file.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {
    @Test
    public void cachedPrefsWriteThroughToApp() {
        // The cache is static, so it is cleared first to make the first open create its entry
        // here.
        PrefStore.cache.clear();
        PrefStore store = PrefStore.open("test_prefs");
        assertSame(store.preferences, PrefStore.open("test_prefs").preferences);
        assertTrue(store.commitBoolean("flag", true));
        store.applyLong("count", 7L);
        assertTrue(PrefStore.open("test_prefs").getBoolean("flag", false));
        assertEquals(7L, RuntimeEnvironment.getApplication()
                .getSharedPreferences("test_prefs", Context.MODE_PRIVATE).getLong("count", 0));
        assertSame(RuntimeEnvironment.getApplication().getSharedPreferences("cleaner_cache", Context.MODE_PRIVATE),
                PrefStore.getDefault().preferences);
    }
}
