// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import java.util.zip.Deflater;

/**
 * Unlike the game, whose encoder throws for packets over 8388608 bytes, this stub compresses a
 * packet of any length at or above the threshold.
 */
public class CompressionEncoder extends MessageToByteEncoder<ByteBuf> {
  protected final Deflater deflater = new Deflater();
  private int threshold;

  public CompressionEncoder(int threshold) {
    this.threshold = threshold;
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
    int length = msg.readableBytes();
    if (length < threshold) {
      VarInt.write(out, 0).writeBytes(msg);
      return;
    }
    VarInt.write(out, length);
    deflater.setInput(msg.nioBuffer());
    deflater.finish();
    byte[] chunk = new byte[8192];
    while (!deflater.finished()) {
      out.writeBytes(chunk, 0, deflater.deflate(chunk));
    }
    deflater.reset();
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }
}
