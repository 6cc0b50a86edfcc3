/*
 * Exercises the compression stage that Connection.setupCompression adds, driving End instances on
 * embedded channels. One test follows the stage through its whole life: it is installed next to
 * the frame handlers, kept when the threshold changes and removed at a negative threshold, each
 * step with its user event. The other tests hand-build compressed frames to show which claimed
 * sizes the decoder refuses, and check that the encoder fails a packet over the cap. The last test
 * shows that handlers named via-decoder and via-encoder, sitting ahead, are moved to just after
 * the new handlers.
 */
package io.github.jaltetia.velonet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jaltetia.velonet.mod.shared.network.compression.VeloNetCompressDecoder;
import io.github.jaltetia.velonet.mod.shared.network.compression.VeloNetCompressEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.Deflater;

import me.steinborn.krypton.mod.shared.misc.KryptonPipelineEvent;

import net.minecraft.network.VarInt;

import org.junit.jupiter.api.Test;

class CompressionTest {
    /**
     * The bytes cycle from 0 to 6, so large packets are highly repetitive and deflate to far fewer
     * bytes.
     */
    private static byte[] packet(int length) {
        byte[] packet = new byte[length];
        for (int i = 0; i < length; i++) {
            packet[i] = (byte) (i % 7);
        }
        return packet;
    }

    @Test
    void setUpRetunedAndRemoved() {
        End client = End.open();
        End server = End.open();
        // Both ends use the same threshold of 256, because the server must decompress exactly what
        // the client compresses.
        client.connection().setupCompression(256, true);
        server.connection().setupCompression(256, true);
        ChannelPipeline pipeline = client.channel().pipeline();
        assertInstanceOf(VeloNetCompressDecoder.class, pipeline.get("decompress"));
        assertInstanceOf(VeloNetCompressEncoder.class, pipeline.get("compress"));
        // Inbound data runs head to tail and outbound data tail to head. So frames are split
        // before they reach decompress, and packets are compressed before prepender puts the frame
        // length in front.
        assertEquals(client.indexOf("splitter") + 1, client.indexOf("decompress"));
        assertEquals(client.indexOf("prepender") + 1, client.indexOf("compress"));
        // This list keeps growing across the test, and the later checks index into it at positions
        // 1 and 2.
        assertEquals(List.of(KryptonPipelineEvent.COMPRESSION_ENABLED), client.events());

        // Under and over the threshold.
        client.connection().send(Unpooled.wrappedBuffer(packet(10)));
        // Both sends wait on the client's outbound side until sendTo moves them over as one
        // buffer, which the server's splitter must cut back into two frames.
        client.connection().send(Unpooled.wrappedBuffer(packet(5000)));
        client.sendTo(server);
        assertArrayEquals(packet(10), server.received().get(0));
        assertArrayEquals(packet(5000), server.received().get(1));

        Object decoder = pipeline.get("decompress");
        client.connection().setupCompression(8000, true);
        // The decoder is the same instance as before, which shows that a threshold change edits
        // the installed handlers rather than replacing them.
        assertSame(decoder, pipeline.get("decompress"));
        assertEquals(KryptonPipelineEvent.COMPRESSION_THRESHOLD_UPDATED, client.events().get(1));
        // Under the new threshold, the packet goes out uncompressed: a frame length, then 0.
        client.connection().send(Unpooled.wrappedBuffer(packet(5000)));
        // sendTo already drained the earlier output, so this buffer holds only the new frame.
        ByteBuf frame = client.written();
        // The value read here is discarded; the call only moves past the frame length.
        VarInt.read(frame);
        assertEquals(0, VarInt.read(frame));

        // A negative threshold switches compression off entirely instead of setting a new limit.
        client.connection().setupCompression(-1, true);
        assertNull(pipeline.get("decompress"));
        assertNull(pipeline.get("compress"));
        assertEquals(KryptonPipelineEvent.COMPRESSION_DISABLED, client.events().get(2));
    }

    @Test
    void theDecoderRefusesBadClaimedSizes() {
        // deflatedLength counts the bytes that deflate wrote into this 64-byte buffer; the
        // repeating content of packet(1000) compresses well below 64.
        byte[] deflated = new byte[64];
        Deflater deflater = new Deflater();
        deflater.setInput(packet(1000));
        deflater.finish();
        int deflatedLength = deflater.deflate(deflated);
        int cap = VeloNetCompressDecoder.getMaxUncompressedCap();
        // A claim of 100 lies under the receiving end's threshold of 256, and a compressed packet
        // may not claim that.
        assertRefused(100, deflated, deflatedLength, "is below server threshold");
        assertRefused(cap + 1, deflated, deflatedLength, "is larger than protocol maximum");
        assertRefused(deflatedLength * 1032 + 1025, deflated, deflatedLength, "exceeds theoretical DEFLATE maximum");
        // A claim of 999 gets past the other checks, but the data inflate to 1000 bytes.
        assertRefused(999, deflated, deflatedLength, "does not match claimed size");
    }

    /**
     * Builds a compressed frame by hand: the frame length, then the claimed uncompressed length,
     * then the deflated bytes. Each case gets a fresh End with threshold 256, so one refusal
     * leaves nothing behind for the next.
     */
    private static void assertRefused(int claimed, byte[] payload, int payloadLength, String reason) {
        End server = End.open();
        server.connection().setupCompression(256, true);
        ByteBuf body = VarInt.write(Unpooled.buffer(), claimed).writeBytes(payload, 0, payloadLength);
        ByteBuf frame = VarInt.write(Unpooled.buffer(), body.readableBytes()).writeBytes(body);
        // EmbeddedChannel.writeInbound rethrows the exception the pipeline raised, which is how
        // the decoder's failure reaches assertThrows.
        DecoderException e = assertThrows(DecoderException.class, () -> server.channel().writeInbound(frame));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    @Test
    void theEncoderRefusesAPacketOverTheCap() {
        End client = End.open();
        client.connection().setupCompression(256, true);
        int cap = VeloNetCompressDecoder.getMaxUncompressedCap();
        // The encoder's refusal comes back on the future returned by send rather than being
        // thrown, so it is read through cause().
        Throwable cause = client.connection().send(Unpooled.wrappedBuffer(new byte[cap + 1])).cause();
        assertTrue(cause.getMessage().contains("Packet too big"), cause.getMessage());
    }

    @Test
    void viaHandlersBeforeThemAreMovedAfterThem() {
        End client = End.open();
        ChannelPipeline pipeline = client.channel().pipeline();
        // addFirst puts both handlers ahead of splitter. After setupCompression, each one must sit
        // right behind the new handler for its own direction.
        pipeline.addFirst("via-decoder", new ChannelInboundHandlerAdapter());
        pipeline.addFirst("via-encoder", new ChannelOutboundHandlerAdapter());
        client.connection().setupCompression(256, true);
        assertEquals(client.indexOf("decompress") + 1, client.indexOf("via-decoder"));
        assertEquals(client.indexOf("compress") + 1, client.indexOf("via-encoder"));
    }
}
