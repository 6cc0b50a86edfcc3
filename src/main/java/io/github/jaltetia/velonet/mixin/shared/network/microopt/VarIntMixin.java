/*
 * Replaces the game's VarInt size and write methods. The size goes to VarIntUtil. Writing checks
 * how many 7-bit groups the value needs and emits the whole VarInt with as few ByteBuf writes as
 * the length allows.
 */
package io.github.jaltetia.velonet.mixin.shared.network.microopt;

import io.github.jaltetia.velonet.mod.shared.network.util.VarIntUtil;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VarInt.class)
public class VarIntMixin {

    /**
     * @reason Delegate VarInt length calculation to VarIntUtil
     */
    @Overwrite
    public static int getByteSize(int value) {
        return VarIntUtil.getVarIntLength(value);
    }

    /**
     * @reason Use a fast bit-twiddling implementation for VarInt encoding
     */
    @Overwrite
    public static ByteBuf write(ByteBuf output, int value) {
        // Bits 7 to 31 are all clear, so the value is 0..127 and fits in one byte with no
        // continuation flag.
        if ((value & (0xFFFFFFFF << 7)) == 0) {
            output.writeByte(value);
        } else if ((value & (0xFFFFFFFF << 14)) == 0) {
            // writeShort is big-endian, so the low 7 bits with the 0x80 flag go out first. For
            // example, 300 gives 0xAC in the high byte and 300 >>> 7 = 2 in the low byte, and the
            // bytes on the wire are AC 02.
            int w = (value & 0x7F | 0x80) << 8 | (value >>> 7);
            output.writeShort(w);
        } else {
            writeVarIntFull(output, value);
        }
        return output;
    }

    @Unique
    private static void writeVarIntFull(ByteBuf output, int value) {
        // Up to 21 bits: three bytes in one big-endian writeMedium, lowest group first.
        if ((value & (0xFFFFFFFF << 21)) == 0) {
            int w = (value & 0x7F | 0x80) << 16 | ((value >>> 7) & 0x7F | 0x80) << 8 | (value >>> 14);
            output.writeMedium(w);
        } else if ((value & (0xFFFFFFFF << 28)) == 0) {
            // Up to 28 bits: four bytes in one writeInt.
            int w = (value & 0x7F | 0x80) << 24 | (((value >>> 7) & 0x7F | 0x80) << 16) | ((value >>> 14) & 0x7F | 0x80) << 8 | (value >>> 21);
            output.writeInt(w);
        } else {
            // Negative values and values needing more than 28 bits take five bytes. These are four
            // flagged groups in one int, then the top 4 bits as a final byte.
            int w = (value & 0x7F | 0x80) << 24 | (((value >>> 7) & 0x7F | 0x80) << 16) | (((value >>> 14) & 0x7F | 0x80) << 8) | ((value >>> 21) & 0x7F | 0x80);
            output.writeInt(w);
            output.writeByte(value >>> 28);
        }
    }
}
