// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import io.netty.channel.ChannelOutboundHandlerAdapter;

/** In-memory channels need no length prefix, so packets pass through unchanged. */
public class LocalFrameEncoder extends ChannelOutboundHandlerAdapter {
}
