/*
 * readFileLines(dir, name) reads a file and joins its lines with no separator, dropping both \n
 * and \r\n endings, so "one\ntwo\r\nthree" becomes "onetwothree"; a missing file yields null
 * rather than an exception. TemporaryFolder gives each test a fresh directory that is removed
 * afterwards.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readFileLinesJoinsLines() throws Exception {
        Files.write(tmp.newFile("a.txt").toPath(), "one\ntwo\r\nthree".getBytes("UTF-8"));
        String dir = tmp.getRoot().getPath();
        assertEquals("onetwothree", FileUtils.readFileLines(dir, "a.txt"));
        assertNull(FileUtils.readFileLines(dir, "missing.txt"));
    }
}
