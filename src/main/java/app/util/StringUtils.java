/*
 * Stateless static helpers for null and blank handling, hashing, compression and Base64 encoding
 * of strings. None share state; the property lookup, hashing and gzip helpers catch exceptions and
 * return a fallback value (the default, null or "") rather than throwing.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串操作
 * 
 * 
 */
public final class StringUtils {

	/**
	 * Uses Character.isWhitespace, so " \t\n" counts as blank but a non-breaking space does not.
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		int length = str.length();
		if (length == 0) {
			return true;
		}
		for (int i = 0; i < length; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null equals only null; otherwise String.equals decides.
	 */
	public static boolean equalsNullSafe(String text1, String text2) {
		if(text1 == null) {
			return text2 == null;
		}
		return text1.equals(text2);
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static String getSystemProperty(String key, String def) {
		try {
			// android.os.SystemProperties is reached by reflection; any failure to find or call it
			// returns def.
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			java.lang.reflect.Method get = systemProperties.getMethod("get",
					String.class, String.class);

			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}

	public static String sha1(String str) {
		try {
			// Blank input returns null rather than the hash of an empty or whitespace string.
			if (isBlank(str)) {
				return null;
			}

			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(str.getBytes("UTF-8"));
			byte[] digest = md.digest();

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// %02x writes each byte as two hex digits, e.g. -1 becomes "ff", so the 20-byte
				// digest gives 40 characters.
				builder.append(String.format("%02x", digest[i]));
			}
			return builder.toString();
		} catch (Exception e) {
		}
		return null;
	}

	// 仅拒绝控制字符（0-31 和 127），非 ASCII 字节不拒绝
	public static boolean hasNoControlChars(String s) {
		// This uses the platform default charset. Bytes are signed, so every non-ASCII byte is
		// negative, fails the c >= 0 test and so matches none of the checks.
		for (byte c : s.getBytes()) {
			// A byte can't exceed 127, so c >= 127 only matches 127 itself.
			if ((c >= 0 && c <= 31) || c >= 127) {
				return false;
			}
		}
		return true;
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter errors = new StringWriter();
		// Captures the full printStackTrace output, including causes.
		e.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	public static String nullToEmpty(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	// 4 字节小端原始长度头 + gzip 数据，URL 安全的 Base64
	public static String gzipToBase64(String origin) {
		try {
			// The header holds origin.length(), the char count, not the UTF-8 byte count; e.g. "é"
			// writes 1 while 2 bytes get compressed.
			byte[] headerData = ByteBuffer.allocate(4)
					.order(ByteOrder.LITTLE_ENDIAN).putInt(origin.length())
					.array();
			ByteArrayOutputStream out = new ByteArrayOutputStream(
					origin.length());

			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(origin.getBytes("UTF-8"));
			// Closing the gzip stream writes its trailer, which must happen before out is read.
			gzip.close();
			out.close();

			byte[] resultData = new byte[4 + out.toByteArray().length];
			System.arraycopy(headerData, 0, resultData, 0, 4);
			System.arraycopy(out.toByteArray(), 0, resultData, 4,
					out.toByteArray().length);

			// URL_SAFE alone uses "-" and "_", keeps padding and still wraps lines, unlike the
			// NO_WRAP output of gzipCompressToBase64.
			return Base64.encodeToString(resultData, Base64.URL_SAFE);
		} catch (Exception ex) {
			return "";
		}
	}

	public static String gzipCompressToBase64(String originStr) {
		// Blank input returns "" without compressing.
		if (isBlank(originStr)) {
			return "";
		}

		String result = "";
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(
					originStr.getBytes("utf-8"));
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			GZIPOutputStream gzout = new GZIPOutputStream(output);
			byte[] buf = new byte[1024];
			int num;
			while ((num = input.read(buf, 0, buf.length)) != -1) {
				gzout.write(buf, 0, num);
			}
			gzout.flush();
			gzout.close();
			byte[] encode = output.toByteArray();
			output.flush();
			output.close();
			input.close();
			// Standard alphabet on one line and no length header, so this output differs from
			// gzipToBase64 for the same input.
			result = new String(Base64.encode(encode, Base64.NO_WRAP));
		} catch (Exception e) {
		}
		return result;
	}

	public static String getOrDefault(Map<String, String> map, String key,
			String defaultValue) {
		// A null map, a missing key and a null value all give defaultValue.
		if (map == null) {
			return defaultValue;
		}

		String value = map.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}
}
