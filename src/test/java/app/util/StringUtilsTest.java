/*
 * Covers the StringUtils helpers: isBlank is true for null, empty and whitespace-only text; sha1
 * gives lowercase hex and null for blank input; hasNoControlChars rejects tab and DEL. Two gzip
 * encoders are checked: gzipToBase64 prefixes the compressed bytes with the uncompressed length
 * and encodes them as URL-safe Base64, while gzipCompressToBase64 encodes plain gzip with no line
 * breaks and returns an empty string for blank text.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void blankSha1AndNoControlChars() {
        assertTrue(StringUtils.isBlank(null) && StringUtils.isBlank("") && StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isBlank(" a"));
        // This is the published SHA-1 test vector for "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringUtils.sha1("abc"));
        assertNull(StringUtils.sha1(" "));
        assertTrue(StringUtils.hasNoControlChars("Hi ~"));
        assertFalse(StringUtils.hasNoControlChars("a\tb"));
        assertFalse(StringUtils.hasNoControlChars("a\u007f"));
    }

    @Test
    public void gzipBase64Forms() throws Exception {
        String text = "hello hello hello";
        byte[] headed = Base64.decode(StringUtils.gzipToBase64(text), Base64.URL_SAFE);
        // The first four bytes hold the text length as a little-endian int, 17 for this text, and
        // the gzip stream starts at offset 4.
        assertEquals(text.length(), ByteBuffer.wrap(headed).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(text, gunzip(Arrays.copyOfRange(headed, 4, headed.length)));

        String plain = StringUtils.gzipCompressToBase64(text);
        // No line breaks means the whole output is a single Base64 line.
        assertFalse(plain.contains("\n"));
        assertEquals(text, gunzip(Base64.decode(plain, Base64.DEFAULT)));
        assertEquals("", StringUtils.gzipCompressToBase64(" "));
    }

    /**
     * Reads the whole decompressed stream and decodes it as UTF-8.
     */
    private static String gunzip(byte[] data) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), "UTF-8");
    }
}
