/*
 * Holds a version number and a little-endian payload buffer, and reports a size equal to the
 * payload length plus 12. A static helper passes a target file and a fixed int to BlockWriter.
 */
package com.xiaomi.gamecenter.channel.frs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DataBlock {
    private final int version;
    private final int size;
    private final ByteBuffer buffer;

    /**
     * The size is fixed when the object is built, so 100 remaining bytes give 112, and later moves
     * of the buffer position do not change it.
     */
    public DataBlock(int version, ByteBuffer buffer) {
        this.version = version;
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
        this.buffer = buffer;
        // payload plus a fixed 12 bytes
        size = 12 + buffer.remaining();
    }

    public static void writeToFile(File target, boolean preserveTimeStamp) throws FrsException, IOException {
        BlockWriter.write(target, 1296648281, preserveTimeStamp);
    }

    public int getVersion() {
        return version;
    }

    /**
     * The copy runs from position to limit, shifted by arrayOffset: offset 4, position 2 and limit
     * 10 copy array indices 6 to 14, which is 8 bytes.
     */
    public byte[] getBuffer() {
        byte bytes[] = buffer.array();
        int offset = buffer.arrayOffset() + buffer.position();
        return Arrays.copyOfRange(bytes, offset, buffer.arrayOffset() + buffer.limit());
    }

    public int getSize() {
        return size;
    }
}
