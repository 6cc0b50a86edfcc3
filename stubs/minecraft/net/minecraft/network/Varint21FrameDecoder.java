// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** Splits inbound bytes into frames, each behind a VarInt length of at most three bytes. */
public class Varint21FrameDecoder extends ByteToMessageDecoder {
  private final ByteBuf helperBuf = Unpooled.directBuffer(3);
  private @Nullable BandwidthDebugMonitor monitor;

  public Varint21FrameDecoder(@Nullable BandwidthDebugMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
    in.markReaderIndex();
    helperBuf.clear();
    while (helperBuf.isWritable() && in.isReadable()) {
      byte b = in.readByte();
      helperBuf.writeByte(b);
      if (b >= 0) {
        int length = VarInt.read(helperBuf);
        if (in.readableBytes() < length) {
          break;
        }
        if (monitor != null) {
          monitor.onReceive(length + VarInt.getByteSize(length));
        }
        out.add(in.readBytes(length));
        return;
      }
    }
    if (!helperBuf.isWritable()) {
      throw new CorruptedFrameException("length wider than 21-bit");
    }
    in.resetReaderIndex();
  }

  @Override
  protected void handlerRemoved0(ChannelHandlerContext ctx) {
    helperBuf.release();
  }
}
