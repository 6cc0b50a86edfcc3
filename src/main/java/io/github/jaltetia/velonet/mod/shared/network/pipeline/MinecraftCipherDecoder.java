/*
 * Inbound pipeline step that runs every received buffer through a VelocityCipher and passes the
 * result on to the next handler. decode first gets a buffer the cipher can work on from
 * MoreByteBufUtils, then processes that buffer. handlerRemoved is what ends the cipher's life, so
 * no other code needs to close it.
 */
package io.github.jaltetia.velonet.mod.shared.network.pipeline;

import com.google.common.base.Preconditions;
import com.velocitypowered.natives.encryption.VelocityCipher;
import com.velocitypowered.natives.util.MoreByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * Decrypts each incoming buffer in place. The cipher belongs to this handler and is closed when
 * the handler is removed.
 */
public class MinecraftCipherDecoder extends MessageToMessageDecoder<ByteBuf> {

  private final VelocityCipher cipher;

  public MinecraftCipherDecoder(VelocityCipher cipher) {
    this.cipher = Preconditions.checkNotNull(cipher, "cipher");
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    // The buffer that gets processed and forwarded is compatible, not in; MessageToMessageDecoder
    // releases in itself once decode returns.
    ByteBuf compatible = MoreByteBufUtils.ensureCompatible(ctx.alloc(), cipher, in);
    // This flag makes the finally release compatible only when it never reached out. Once it is
    // added, the next handler owns it.
    boolean added = false;
    try {
      cipher.process(compatible);
      out.add(compatible);
      added = true;
    } finally {
      if (!added) {
        compatible.release();
      }
    }
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
    // The base class is removed first and the cipher closed after, so the cipher is freed only
    // once the handler has left the pipeline.
    super.handlerRemoved(ctx);
    this.cipher.close();
  }
}
