/*
 * formatMessage writes "[tag] " followed by comma-joined key:value pairs. A null tag becomes "-",
 * a null key becomes empty, an unpaired trailing key is written alone, and a null tag together
 * with null pairs yields an empty string.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @Test
    public void formatMessagePairs() {
        assertEquals("[m] a:1,b:2", DebugLog.formatMessage("m", "a", 1, "b", 2));
        assertEquals("[m] a:1,b", DebugLog.formatMessage("m", "a", 1, "b"));
        assertEquals("[-] :5", DebugLog.formatMessage(null, null, 5));
        assertEquals("[m] ", DebugLog.formatMessage("m", (Object[]) null));
        assertEquals("", DebugLog.formatMessage(null, (Object[]) null));
    }
}
