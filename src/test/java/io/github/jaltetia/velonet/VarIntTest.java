/*
 * Compares VarInt.write and getByteSize against a plain varint encoder at the edges of each byte
 * width, including negatives and the int extremes.
 */
package io.github.jaltetia.velonet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;

import net.minecraft.network.VarInt;

import org.junit.jupiter.api.Test;

class VarIntTest {
    @Test
    void writeAndSizeAgreeWithThePlainEncodingAtEachWidthsEdges() {
        int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, 268435456, -1,
                Integer.MIN_VALUE, Integer.MAX_VALUE};
        for (int value : values) {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            int rest = value;
            // rest & -128 is nonzero while bits above the low seven remain. The unsigned shift
            // lets a negative value end after five bytes: -1 gives four 0xFF bytes, then 0x0F.
            while ((rest & -128) != 0) {
                plain.write(rest & 0x7F | 0x80);
                rest >>>= 7;
            }
            plain.write(rest);
            byte[] written = ByteBufUtil.getBytes(VarInt.write(Unpooled.buffer(), value));
            assertArrayEquals(plain.toByteArray(), written, "write(" + value + ")");
            assertEquals(plain.size(), VarInt.getByteSize(value), "getByteSize(" + value + ")");
        }
    }
}
