/*
 * Test harness for one side of a game connection, since an EmbeddedChannel has no peer. open makes
 * the Connection both the tail of the pipeline and the source of received packets, with an event
 * recorder placed just ahead of it. written and sendTo move outbound bytes by hand from one End
 * into another's inbound side.
 */
package io.github.jaltetia.velonet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;

/**
 * One end of a connection as the game builds it ("splitter", "prepender", then the Connection) on
 * an EmbeddedChannel, recording the pipeline events and the packets it receives.
 */
record End(EmbeddedChannel channel, Connection connection, List<Object> events, List<byte[]> received) {
    static End open() {
        Connection connection = new Connection();
        List<Object> events = new ArrayList<>();
        List<byte[]> received = new ArrayList<>();
        // Every packet the Connection hands to its listener is stored as given, in arrival order.
        connection.setListener(received::add);
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                Connection.configureSerialization(ch.pipeline(), false, null);
                // This handler records each user event and does not pass it on, so the Connection
                // after it never sees user events.
                ch.pipeline().addLast("events", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                        events.add(evt);
                    }
                });
                ch.pipeline().addLast("connection", connection);
            }
        });
        return new End(channel, connection, events, received);
    }

    /** All that this end has written since the last call, in one buffer. */
    ByteBuf written() {
        ByteBuf written = Unpooled.buffer();
        // Each outbound buffer is copied and then released, so a second call returns only what was
        // written since the first.
        for (ByteBuf out; (out = channel.readOutbound()) != null; out.release()) {
            written.writeBytes(out);
        }
        return written;
    }

    void sendTo(End other) {
        // The other end receives all pending output as one buffer, much as a socket might deliver
        // coalesced writes.
        other.channel.writeInbound(written());
    }

    int indexOf(String name) {
        // List.indexOf gives -1 for a name that is not in the pipeline.
        return channel.pipeline().names().indexOf(name);
    }
}
