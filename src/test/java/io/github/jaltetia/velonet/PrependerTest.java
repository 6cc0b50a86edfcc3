/*
 * Tests the frame stage that Connection.configureSerialization builds. Remote pipelines get the
 * shared MinecraftVarintPrepender, and local ones get LocalFrameEncoder and no splitter. Two Ends
 * check that a small and a large packet sent together come back whole. A write through an inactive
 * pipeline must fail its future with ClosedChannelException and release the packet.
 */
package io.github.jaltetia.velonet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.jaltetia.velonet.mod.shared.network.pipeline.MinecraftVarintPrepender;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.channels.ClosedChannelException;

import net.minecraft.network.Connection;
import net.minecraft.network.LocalFrameEncoder;

import org.junit.jupiter.api.Test;

class PrependerTest {
    @Test
    void theFrameEncoderIsTheSharedPrependerUnlessLocal() {
        EmbeddedChannel remote = new EmbeddedChannel();
        Connection.configureSerialization(remote.pipeline(), false, null);
        // The identical instance goes into every remote pipeline, so one prepender is shared
        // across channels.
        assertSame(MinecraftVarintPrepender.INSTANCE, remote.pipeline().get("prepender"));

        EmbeddedChannel local = new EmbeddedChannel();
        Connection.configureSerialization(local.pipeline(), true, null);
        assertInstanceOf(LocalFrameEncoder.class, local.pipeline().get("prepender"));
        assertNull(local.pipeline().get("splitter"));
    }

    @Test
    void smallAndCoalescedPacketsComeBackWholeThroughTheSplitter() {
        End client = End.open();
        End server = End.open();
        byte[] small = {1, 2, 3};
        byte[] large = new byte[1000];
        // Only the last byte is set, so a truncated or shifted frame fails the comparison.
        large[999] = 9;
        client.connection().send(Unpooled.wrappedBuffer(small));
        client.connection().send(Unpooled.wrappedBuffer(large));
        // The server gets one buffer of 4 + 1002 bytes: a one-byte prefix before the 3-byte packet
        // and a two-byte prefix before the 1000-byte one. The splitter must cut these apart.
        client.sendTo(server);
        assertEquals(2, server.received().size());
        assertArrayEquals(small, server.received().get(0));
        assertArrayEquals(large, server.received().get(1));
    }

    @Test
    void aWriteOnAClosedChannelFailsItsPromise() {
        // Overriding isActive makes the channel report itself inactive while it is still open.
        EmbeddedChannel closed = new EmbeddedChannel() {
            @Override
            public boolean isActive() {
                return false;
            }
        };
        Connection.configureSerialization(closed.pipeline(), false, null);
        ByteBuf packet = Unpooled.wrappedBuffer(new byte[] {1});
        ChannelFuture write = closed.writeAndFlush(packet);
        assertInstanceOf(ClosedChannelException.class, write.cause());
        // A reference count of 0 shows the failed write released the packet instead of leaking it.
        assertEquals(0, packet.refCnt());
    }
}
