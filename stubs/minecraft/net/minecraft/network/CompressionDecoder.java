// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;
import java.util.List;
import java.util.zip.Inflater;

public class CompressionDecoder extends ByteToMessageDecoder {
  protected final Inflater inflater = new Inflater();
  private int threshold;
  private boolean validateDecompressed;

  public CompressionDecoder(int threshold, boolean validateDecompressed) {
    this.threshold = threshold;
    this.validateDecompressed = validateDecompressed;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    int length = VarInt.read(in);
    if (length == 0) {
      out.add(in.readBytes(in.readableBytes()));
      return;
    }
    // Only the lower bound is checked here; the game's decoder also rejects a claimed size above
    // its maximum uncompressed length.
    if (validateDecompressed && length < threshold) {
      throw new DecoderException("Badly compressed packet - size of " + length
          + " is below server threshold of " + threshold);
    }
    inflater.setInput(ByteBufUtil.getBytes(in));
    in.skipBytes(in.readableBytes());
    byte[] data = new byte[length];
    inflater.inflate(data);
    inflater.reset();
    out.add(Unpooled.wrappedBuffer(data));
  }

  public void setThreshold(int threshold, boolean validateDecompressed) {
    this.threshold = threshold;
    this.validateDecompressed = validateDecompressed;
  }
}
