/*
 * Replaces the frame decoding of Varint21FrameDecoder. It reads the VarInt length prefix straight
 * from the inbound buffer and passes on a retained slice of each frame without copying. The
 * target's helper buffer is released after construction, at every decode and on handler removal,
 * so the replaced decode never holds one. readRawVarInt21 picks one of three paths: a
 * word-at-a-time parse for 1 to 3 byte prefixes, a path for 4 and 5 byte prefixes, and a
 * byte-at-a-time path when fewer than four bytes are readable. An incomplete prefix leaves the
 * reader index where it was, and decode relies on that to wait for more data.
 */
package io.github.jaltetia.velonet.mixin.shared.network.pipeline;

import io.github.jaltetia.velonet.mod.shared.network.compression.VeloNetCompressDecoder;
import io.github.jaltetia.velonet.mod.shared.network.util.WellKnownExceptions;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.BandwidthDebugMonitor;
import net.minecraft.network.VarInt;
import net.minecraft.network.Varint21FrameDecoder;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Varint21FrameDecoder.class, priority = 1100)
public class Varint21FrameDecoderMixin {

    /**
     * May be null, and is only reported to when it is set.
     */
    @Shadow
    private @Nullable BandwidthDebugMonitor monitor;

    @Shadow
    @Mutable
    private @Nullable ByteBuf helperBuf;

    /**
     * Runs after the constructor, so any helper buffer the target created is freed at once because
     * the replaced decode never uses it.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void velonet$releaseUnusedHelperBuf(BandwidthDebugMonitor monitor, CallbackInfo ci) {
        velonet$releaseHelperBuf();
    }

    /**
     * Inline VarInt21 parsing to avoid per-frame helper buffers.
     * <p>
     * Flow summary:
     * - Validate channel is active; discard if not
     * - Mark reader index to allow resetting on incomplete reads
     * - Parse VarInt21 without allocating a helper buffer
     * - Enforce frame cap and non-zero length
     * - Ensure the full frame is available before slicing
     * - Update bandwidth monitor and pass a retained slice downstream
     */
    @Inject(method = "decode", at = @At("HEAD"), cancellable = true)
    private void velonet$decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci) {
        // Cancelled first, so the original decode never runs on any of the return or throw paths
        // below.
        ci.cancel();

        // Ensure helper buffer is not left allocated.
        velonet$releaseHelperBuf();

        // Bytes on an inactive channel are dropped rather than parsed.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // The mark lets the short-frame case rewind to before the length prefix, so the prefix is
        // parsed again on the next call.
        in.markReaderIndex();
        int preIndex = in.readerIndex();
        int length = readRawVarInt21(in);
        // Success is judged by reader movement, not by the value, because 0 is both the
        // "incomplete" result and a decodable length. A complete zero prefix moves the index and
        // is then rejected below.
        if (preIndex == in.readerIndex()) {
            return;
        }

        // The cap comes from VeloNetCompressDecoder. Both checks throw shared cached exception
        // instances.
        if (length > VeloNetCompressDecoder.getMaxFrameCap()) {
            throw WellKnownExceptions.FRAME_TOO_LARGE_CACHED;
        }
        if (length == 0) {
            throw WellKnownExceptions.ZERO_LENGTH_CACHED;
        }
        if (in.readableBytes() < length) {
            // Not enough bytes yet for the full frame.
            in.resetReaderIndex();
            return;
        }

        if (monitor != null) {
            // Counts the prefix bytes as well as the payload. For example, a 300-byte frame has a
            // 2-byte prefix and records 302.
            monitor.onReceive(length + VarInt.getByteSize(length));
        }

        // Slice without copying and pass a retained reference downstream.
        out.add(in.readRetainedSlice(length));
    }

    /**
     * The original removal logic is skipped entirely, and only the helper buffer is released.
     */
    @Inject(method = "handlerRemoved0", at = @At("HEAD"), cancellable = true)
    private void velonet$handlerRemoved0(ChannelHandlerContext ctx, CallbackInfo ci) {
        // Avoid allocating/freeing the helper buffer on pipeline mutations.
        ci.cancel();
        velonet$releaseHelperBuf();
    }

    @Unique
    private void velonet$releaseHelperBuf() {
        // The refCnt check keeps an already-freed buffer from being released again. Nulling the
        // field makes later calls do nothing.
        if (this.helperBuf != null) {
            if (this.helperBuf.refCnt() > 0) {
                this.helperBuf.release();
            }
            this.helperBuf = null;
        }
    }

    /**
     * Fast VarInt parsing that reads up to four bytes at once.
     */
    @Unique
    private static int readRawVarInt21(ByteBuf buffer) {
        // getIntLE below needs four readable bytes.
        if (buffer.readableBytes() < 4) {
            return readRawVarintSmallBuf(buffer);
        }

        // Little-endian, so the first prefix byte sits in bits 0..7, the second in 8..15 and the
        // third in 16..23.
        int wholeOrMore = buffer.getIntLE(buffer.readerIndex());
        // Sets bit 7, 15 or 23 for each of the first three bytes whose continuation bit is clear.
        // Zero means all three continue, so the prefix is at least four bytes long.
        int atStop = ~wholeOrMore & 0x808080;
        if (atStop == 0) {
            return readRawVarintLarge(buffer, wholeOrMore);
        }

        // The lowest stop bit is 7, 15 or 23, which gives 8, 16 or 24 bits and so 1, 2 or 3 bytes
        // to consume.
        int bitsToKeep = Integer.numberOfTrailingZeros(atStop) + 1;
        buffer.skipBytes(bitsToKeep >> 3);

        // atStop ^ (atStop - 1) masks every bit up to and including the first stop bit. This drops
        // the bytes after the VarInt, and the stop bit itself is already 0 in wholeOrMore.
        int preservedBytes = wholeOrMore & (atStop ^ (atStop - 1));
        // Moves the second byte's 7 bits down by one so they sit just above the first byte's 7
        // bits. The next line moves the third byte's bits from 16 down to 14. For AC 02, 0x02AC
        // becomes 0x002C | 0x0100 = 300.
        preservedBytes = (preservedBytes & 0x007F007F) | ((preservedBytes & 0x00007F00) >> 1);
        preservedBytes = (preservedBytes & 0x00003FFF) | ((preservedBytes & 0x3FFF0000) >> 2);
        return preservedBytes;
    }

    @Unique
    private static int readRawVarintLarge(ByteBuf buffer, int wholeOrMore) {
        // The first three bytes all carry continuation flags, so their 21 data bits are combined
        // here.
        int result = (wholeOrMore & 0x7F)
                | (((wholeOrMore >> 8) & 0x7F) << 7)
                | (((wholeOrMore >> 16) & 0x7F) << 14);
        // The fourth byte ends the VarInt. Its bit 31 is clear, so >>> 24 yields just its 7 data
        // bits.
        if ((wholeOrMore & 0x80000000) == 0) {
            result |= (wholeOrMore >>> 24) << 21;
            buffer.skipBytes(4);
            return result;
        }
        // A fifth byte is needed but not yet readable. The return is 0 with nothing skipped, so
        // decode sees no movement and waits.
        if (buffer.readableBytes() < 5) {
            return 0;
        }
        byte byte4 = buffer.getByte(buffer.readerIndex() + 4);
        // The fifth byte may only use its low 3 bits, which keeps the result within 31 bits and
        // non-negative. A continuation flag there is also rejected.
        if ((byte4 & 0xF8) != 0) {
            throw WellKnownExceptions.VARINT_BIG_CACHED;
        }
        result |= ((wholeOrMore >>> 24) & 0x7F) << 21;
        result |= (byte4 & 0x7F) << 28;
        buffer.skipBytes(5);
        return result;
    }

    @Unique
    private static int readRawVarintSmallBuf(ByteBuf buffer) {
        // Nothing is readable, so the index stays put and decode treats the prefix as incomplete.
        if (!buffer.isReadable()) {
            return 0;
        }
        buffer.markReaderIndex();
        byte tmp = buffer.readByte();
        // A non-negative byte has no continuation flag, so it is the whole value.
        if (tmp >= 0) {
            return tmp;
        } else {
            int result = tmp & 127;
            if (!buffer.isReadable()) {
                // The prefix is cut off after one byte, so the reset restores the mark and nothing
                // counts as consumed.
                buffer.resetReaderIndex();
                return 0;
            }
            if ((tmp = buffer.readByte()) >= 0) {
                return result | tmp << 7;
            } else {
                result |= (tmp & 127) << 7;
                if (!buffer.isReadable()) {
                    buffer.resetReaderIndex();
                    return 0;
                }
                if ((tmp = buffer.readByte()) >= 0) {
                    return result | tmp << 14;
                } else {
                    // A third flagged byte would need a fourth, which cannot be present with fewer
                    // than four readable. The prefix is treated as incomplete.
                    buffer.resetReaderIndex();
                    return 0;
                }
            }
        }
    }
}
