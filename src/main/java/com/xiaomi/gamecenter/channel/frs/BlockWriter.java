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
        long time = apk.lastModified();
        byte[] file = Files.readAllBytes(apk.toPath());
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = file.length - 22;
        while (eocd >= 0 && in.getInt(eocd) != 0x06054b50) {
            eocd--;
        }
        int cdOffset = eocd < 0 ? 0 : in.getInt(eocd + 16);
        if (cdOffset < 32 || !MAGIC.equals(new String(file, cdOffset - 16, 16, StandardCharsets.US_ASCII))) {
            throw new FrsException("No APK Signing Block in " + apk);
        }
        int blockStart = (int) (cdOffset - 8 - in.getLong(cdOffset - 24));
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        for (int p = blockStart + 8; p < cdOffset - 24; ) {
            int length = (int) in.getLong(p);
            if (in.getInt(p + 8) != id) {
                pairs.write(file, p, 8 + length);
            }
            p += 8 + length;
        }
        pairs.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(4).putInt(id).array());
        long blockSize = pairs.size() + 24;
        ByteBuffer block = ByteBuffer.allocate(pairs.size() + 32).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize).put(pairs.toByteArray()).putLong(blockSize).put(MAGIC.getBytes(StandardCharsets.US_ASCII));
        in.putInt(eocd + 16, blockStart + block.capacity());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(file, 0, blockStart);
            out.write(block.array());
            out.write(file, cdOffset, file.length - cdOffset);
        }
        if (preserveTimeStamp) {
            apk.setLastModified(time);
        }
    }
}
