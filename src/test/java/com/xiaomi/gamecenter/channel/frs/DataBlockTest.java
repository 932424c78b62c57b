/*
 * Tests DataBlock against the APK Signing Block format: the size and buffer copy of one block, and
 * writeToFile rewriting a pair inside a signing block built by hand within a small ZIP. The block
 * is inserted just before the central directory, and the ZIP end record is patched to point past
 * it, as a signed APK lays them out. A reader walks the block back from the end record and checks
 * that both size fields agree before listing the pairs.
 */
package com.xiaomi.gamecenter.channel.frs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataBlockTest {
    /**
     * The 16-byte magic that closes an APK Signing Block.
     */
    private static final String MAGIC = "APK Sig Block 42";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizeAndBufferCopy() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{9, 9, 1, 2, 3}).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(2);
        DataBlock block = new DataBlock(1, buffer);
        // The size follows the pair layout: an 8-byte length, a 4-byte id and the 3 bytes left
        // after position 2, so 8 + 4 + 3 = 15.
        assertEquals(15, block.getSize());
        byte[] copy = block.getBuffer();
        assertArrayEquals(new byte[]{1, 2, 3}, copy);
        // Writing into the copy leaves the source buffer unchanged, so getBuffer hands out its own
        // array.
        copy[0] = 7;
        assertEquals(1, buffer.get(2));
        // A four-byte buffer left in ByteBuffer's default big-endian order is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DataBlock(1, ByteBuffer.allocate(4)));
    }

    @Test
    public void writeToFilePutsPairIntoSigningBlock() throws Exception {
        byte[] zip = zip();
        // With no ZIP comment, the end record is the last 22 bytes. The central directory offset
        // sits at byte 16 of that record, which is 6 bytes from the end.
        int cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.length - 6);
        // The block is 62 bytes: a leading size of 8, two pairs of 8 + 4 + 3 = 15 bytes each, a
        // trailing size of 8 and the 16-byte magic. Both size fields hold 54, the total minus the
        // leading field.
        ByteBuffer block = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN).putLong(54)
                .putLong(7).putInt(0x7109871a).put("sig".getBytes(StandardCharsets.US_ASCII))
                .putLong(7).putInt(0x4D494859).put("old".getBytes(StandardCharsets.US_ASCII))
                .putLong(54).put(MAGIC.getBytes(StandardCharsets.US_ASCII));
        ByteBuffer apk = ByteBuffer.allocate(zip.length + 62).order(ByteOrder.LITTLE_ENDIAN)
                .put(zip, 0, cd).put(block.array()).put(zip, cd, zip.length - cd);
        // The central directory now starts 62 bytes later, so the offset in the end record is
        // moved by the block's size.
        apk.putInt(apk.capacity() - 6, cd + 62);
        File file = tmp.newFile("signed.apk");
        Files.write(file.toPath(), apk.array());
        // A set timestamp lets the test check that writeToFile leaves it as it was.
        file.setLastModified(1_500_000_000_000L);

        DataBlock.writeToFile(file, true);

        // The first pair is kept and the second pair's value is now empty. Integer.toHexString
        // prints lowercase, which is why the id is spelled that way here.
        assertEquals(Arrays.asList("7109871a:sig", "4d494859:"), pairs(Files.readAllBytes(file.toPath())));
        try (ZipFile read = new ZipFile(file)) {
            // The entry still reads back, so the offsets in the end record and central directory
            // stay consistent after the rewrite.
            assertEquals("hello", new String(read.getInputStream(read.getEntry("a.txt")).readAllBytes()));
        }
        assertEquals(1_500_000_000_000L, file.lastModified());

        File plain = tmp.newFile("plain.zip");
        Files.write(plain.toPath(), zip);
        // A ZIP with no signing block is refused with FrsException.
        assertThrows(FrsException.class, () -> DataBlock.writeToFile(plain, false));
    }

    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("hello".getBytes(StandardCharsets.US_ASCII));
        }
        return bytes.toByteArray();
    }

    /** Reads the pairs of the signing block found through the end record, as "id:value". */
    private static List<String> pairs(byte[] apk) {
        ByteBuffer in = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN);
        // The same end record offset as in the writer test. The magic ends right where the central
        // directory starts.
        int cd = in.getInt(apk.length - 6);
        assertEquals(MAGIC, new String(apk, cd - 16, 16, StandardCharsets.US_ASCII));
        // The trailing size counts everything after the leading size field, so the block begins at
        // cd - 8 - size; with a size of 54 that is cd - 62.
        int start = (int) (cd - 8 - in.getLong(cd - 24));
        assertEquals(in.getLong(start), in.getLong(cd - 24));
        List<String> pairs = new ArrayList<>();
        // Each pair is an 8-byte length, a 4-byte id and length - 4 value bytes. The next pair
        // starts 8 + length bytes further on, and the pairs stop at the trailing size field at cd
        // - 24.
        for (int p = start + 8; p < cd - 24; p += 8 + (int) in.getLong(p)) {
            pairs.add(Integer.toHexString(in.getInt(p + 8)) + ":"
                    + new String(apk, p + 12, (int) in.getLong(p) - 4, StandardCharsets.US_ASCII));
        }
        return pairs;
    }
}
