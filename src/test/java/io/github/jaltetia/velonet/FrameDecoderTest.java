/*
 * Tests Varint21FrameDecoder on its own in an EmbeddedChannel. A stream of frames with one- to
 * three-byte prefixes, fed in tiny and then large reads, must come out as whole frames in order,
 * and the BandwidthDebugMonitor must count every byte. Bad length prefixes must raise the shared
 * cached exceptions, checked by identity. Bytes arriving on an inactive channel must be released
 * without producing any output.
 */
package io.github.jaltetia.velonet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.jaltetia.velonet.mod.shared.network.compression.VeloNetCompressDecoder;
import io.github.jaltetia.velonet.mod.shared.network.util.WellKnownExceptions;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.BandwidthDebugMonitor;
import net.minecraft.network.VarInt;
import net.minecraft.network.Varint21FrameDecoder;

import org.junit.jupiter.api.Test;

class FrameDecoderTest {
    private static byte[] body(int length) {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            // The content depends on the length too, so frames of different sizes differ, and a
            // misplaced frame fails the comparison.
            body[i] = (byte) (i * 31 + length);
        }
        return body;
    }

    @Test
    void framesFedInPiecesComeOutWholeAndAreCounted() {
        BandwidthDebugMonitor monitor = new BandwidthDebugMonitor();
        EmbeddedChannel channel = new EmbeddedChannel(new Varint21FrameDecoder(monitor));
        // One-, two- and three-byte length prefixes.
        int[] lengths = {5, 300, 1, 20000, 127, 128};
        ByteBuf stream = Unpooled.buffer();
        for (int length : lengths) {
            // 20000 is above 16383, so it needs three prefix bytes. 127 and 128 sit on either side
            // of the one/two-byte edge.
            VarInt.write(stream, length).writeBytes(body(length));
        }
        // This total covers the prefixes as well as the bodies, so the monitor must report every
        // byte and not just the frame contents.
        long total = stream.readableBytes();
        // Pieces of one to seven bytes split prefixes across reads; the rest goes in large reads.
        for (int piece = 1; stream.isReadable(); piece = piece < 7 ? piece + 1 : 4096) {
            channel.writeInbound(stream.readRetainedSlice(Math.min(piece, stream.readableBytes())));
        }
        for (int length : lengths) {
            ByteBuf frame = channel.readInbound();
            assertArrayEquals(body(length), ByteBufUtil.getBytes(frame));
            // readInbound hands ownership of the frame to the caller, so it is released here.
            frame.release();
        }
        // Nothing extra may be left over from the split reads.
        assertNull(channel.readInbound());
        assertEquals(total, monitor.getBytesReceived());
    }

    @Test
    void badLengthsThrowTheSharedExceptions() {
        ByteBuf tooLarge = VarInt.write(Unpooled.buffer(), VeloNetCompressDecoder.getMaxFrameCap() + 1);
        // assertSame checks that the decoder throws the one shared instance rather than building a
        // new exception each time.
        assertSame(WellKnownExceptions.FRAME_TOO_LARGE_CACHED, decodeFailure(tooLarge.writeZero(8)));
        assertSame(WellKnownExceptions.ZERO_LENGTH_CACHED, decodeFailure(Unpooled.wrappedBuffer(new byte[] {0})));
        // A zero prefix fails even when more bytes follow it.
        assertSame(WellKnownExceptions.ZERO_LENGTH_CACHED, decodeFailure(Unpooled.wrappedBuffer(new byte[] {0, 1, 2, 3})));
        // The first four bytes all have the continuation bit set, so the prefix runs longer than
        // the decoder accepts.
        assertSame(WellKnownExceptions.VARINT_BIG_CACHED,
                decodeFailure(Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, -1, 0x08, 0})));
    }

    private static DecoderException decodeFailure(ByteBuf in) {
        // No monitor is passed, because these cases check only the exception.
        EmbeddedChannel channel = new EmbeddedChannel(new Varint21FrameDecoder(null));
        return assertThrows(DecoderException.class, () -> channel.writeInbound(in));
    }

    @Test
    void bytesOnAnInactiveChannelAreDropped() {
        EmbeddedChannel channel = new EmbeddedChannel(new Varint21FrameDecoder(null)) {
            @Override
            public boolean isActive() {
                return false;
            }
        };
        ByteBuf in = Unpooled.wrappedBuffer(new byte[] {3, 1, 2, 3});
        channel.writeInbound(in);
        assertNull(channel.readInbound());
        // A reference count of 0 shows the dropped input was released rather than leaked.
        assertEquals(0, in.refCnt());
    }
}
