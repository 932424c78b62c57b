/*
 * Builds bracketed debug messages from a text and alternating key-value pairs, and writes them to
 * the Android debug log under the tag OpenId only while enabled is true.
 */
package app.logging;

import android.util.Log;

public class DebugLog {

  public static boolean enabled;

  /**
   * A null key or value prints as empty text.
   */
  public static String formatPair(Object key, Object value) {
    return String.format(
        "%s:%s",
        key == null ? "" : key,
        value == null ? "" : value
    );
  }

  public static String formatMessage(String message, Object... pairs) {
    if (message == null && pairs == null) {
      return "";
    }
    var builder = new StringBuilder()
        .append(String.format("[%s] ", message == null ? "-" : message));
    if (pairs == null) {
      return builder.toString();
    }
    var index = 0;
    // Walks the pairs two at a time. For example, pairs a,1,b,2,c gives "[m] a:1,b:2,c", and the
    // comma after b:2 appears because c follows.
    for (; index + 1 < pairs.length ; index += 2) {
      var key = pairs[index];
      var value = pairs[index + 1];
      builder.append(formatPair(key, value));
      if (index + 1 < pairs.length - 1) {
        builder.append(",");
      }
    }
    // An odd trailing element has no value and is appended as is.
    if (index == pairs.length - 1) {
      builder.append(pairs[index]);
    }
    return builder.toString();
  }

  public static void log(String message, Object... pairs) {
    if (DebugLog.enabled) {
      Log.d("OpenId", formatMessage(message, pairs));
    }
  }
}
