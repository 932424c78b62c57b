package com.xiaomi.gamecenter.channel.frs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes an ID-value pair into the APK Signing Block, which sits right before the central directory:
 * uint64 size, pairs [uint64 length][uint32 id][value], uint64 size, magic "APK Sig Block 42".
 */
public class BlockWriter {
    private static final String MAGIC = "APK Sig Block 42";

    /**
     * Puts a pair with this id and an empty value into the block, replacing one with the same id,
     * then moves the central directory and fixes its offset in the end record.
     */
    public static void write(File apk, int id, boolean preserveTimeStamp) throws FrsException, IOException {
        long lastModified = apk.lastModified();
        byte[] apkBytes = Files.readAllBytes(apk.toPath());
        ByteBuffer buf = ByteBuffer.wrap(apkBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The end record is at least 22 bytes. Scanning back from there skips any archive comment,
        // and eocd drops below 0 when no record is found.
        int eocd = apkBytes.length - 22;
        while (eocd >= 0 && buf.getInt(eocd) != 0x06054b50) {
            eocd--;
        }
        int cdOffset = eocd < 0 ? 0 : buf.getInt(eocd + 16);
        // A cdOffset of 0 fails this check, so a missing end record also ends in FrsException.
        if (cdOffset < 32 || !MAGIC.equals(new String(apkBytes, cdOffset - 16, 16, StandardCharsets.US_ASCII))) {
            throw new FrsException("No APK Signing Block in " + apk);
        }
        // Both size fields count everything after the leading one, so the block starts size + 8
        // bytes before the central directory.
        int blockStart = (int) (cdOffset - 8 - buf.getLong(cdOffset - 24));
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        // Walks the pairs up to the trailing size field. Each pair takes 8 + length bytes.
        for (int p = blockStart + 8; p < cdOffset - 24; ) {
            int length = (int) buf.getLong(p);
            if (buf.getInt(p + 8) != id) {
                pairs.write(apkBytes, p, 8 + length);
            }
            p += 8 + length;
        }
        // Length 4 covers only the id, so the value is empty.
        pairs.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(4).putInt(id).array());
        // The size counts pairs, trailing size and magic. 12 bytes of pairs give 36, so the block
        // is 44 bytes.
        long blockSize = pairs.size() + 24;
        ByteBuffer block = ByteBuffer.allocate(pairs.size() + 32).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize).put(pairs.toByteArray()).putLong(blockSize).put(MAGIC.getBytes(StandardCharsets.US_ASCII));
        // The end record lies in the copied tail, so patching it here carries the new offset into
        // the file.
        buf.putInt(eocd + 16, blockStart + block.capacity());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkBytes, 0, blockStart);
            out.write(block.array());
            out.write(apkBytes, cdOffset, apkBytes.length - cdOffset);
        }
        if (preserveTimeStamp) {
            apk.setLastModified(lastModified);
        }
    }
}
