// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.MessageToMessageDecoder;
import java.util.List;
import java.util.function.Consumer;
import javax.crypto.Cipher;
import org.jspecify.annotations.Nullable;

/** One end of a connection: it sends raw packets and hands received ones to its listener. */
public class Connection extends SimpleChannelInboundHandler<ByteBuf> {
  private Channel channel;
  private @Nullable Consumer<byte[]> listener;

  /** Frames the pipeline: "splitter" (unless local) and "prepender"; the Connection goes last. */
  public static void configureSerialization(ChannelPipeline pipeline, boolean local,
      @Nullable BandwidthDebugMonitor monitor) {
    if (!local) {
      pipeline.addLast("splitter", new Varint21FrameDecoder(monitor));
    }
    pipeline.addLast("prepender", createFrameEncoder(local));
  }

  private static ChannelOutboundHandler createFrameEncoder(boolean local) {
    return local ? new LocalFrameEncoder() : new MessageToByteEncoder<ByteBuf>() {
      @Override
      protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        VarInt.write(out, msg.readableBytes()).writeBytes(msg);
      }
    };
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    super.channelActive(ctx);
    this.channel = ctx.channel();
  }

  /**
   * Each raw frame reaches the listener as a byte copy, whereas the game's own Connection receives
   * decoded Packet objects and dispatches them to its packet listener.
   */
  @Override
  protected void channelRead0(ChannelHandlerContext ctx, ByteBuf packet) {
    if (listener != null) {
      listener.accept(ByteBufUtil.getBytes(packet));
    }
  }

  public void setListener(Consumer<byte[]> listener) {
    this.listener = listener;
  }

  public ChannelFuture send(ByteBuf packet) {
    return channel.writeAndFlush(packet);
  }

  public void setupCompression(int threshold, boolean validateDecompressed) {
    ChannelPipeline pipeline = channel.pipeline();
    // The handlers are removed by name without a check, so netty throws NoSuchElementException
    // when they are absent; the game removes each only if it is there.
    if (threshold < 0) {
      pipeline.remove("decompress");
      pipeline.remove("compress");
    } else if (pipeline.get("decompress") instanceof CompressionDecoder decoder
        && pipeline.get("compress") instanceof CompressionEncoder encoder) {
      decoder.setThreshold(threshold, validateDecompressed);
      encoder.setThreshold(threshold);
    } else {
      pipeline.addAfter("splitter", "decompress", new CompressionDecoder(threshold, validateDecompressed));
      pipeline.addAfter("prepender", "compress", new CompressionEncoder(threshold));
    }
  }

  /** The game's own encryption: plain javax ciphers around the frame handlers. */
  public void setEncryptionKey(Cipher decryptCipher, Cipher encryptCipher) {
    channel.pipeline().addBefore("splitter", "decrypt", new MessageToMessageDecoder<ByteBuf>() {
      @Override
      protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        out.add(Unpooled.wrappedBuffer(decryptCipher.update(ByteBufUtil.getBytes(in))));
      }
    });
    channel.pipeline().addBefore("prepender", "encrypt", new MessageToByteEncoder<ByteBuf>() {
      @Override
      protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        out.writeBytes(encryptCipher.update(ByteBufUtil.getBytes(msg)));
      }
    });
  }
}
