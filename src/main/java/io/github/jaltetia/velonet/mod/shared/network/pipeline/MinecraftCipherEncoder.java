/*
 * Encrypts each outgoing ByteBuf with a VelocityCipher and passes the result down the pipeline.
 * Writes on an inactive channel are dropped before encoding. The cipher is closed when the handler
 * leaves the pipeline, so each instance owns the cipher it was given.
 */
package io.github.jaltetia.velonet.mod.shared.network.pipeline;

import com.google.common.base.Preconditions;
import com.velocitypowered.natives.encryption.VelocityCipher;

import io.github.jaltetia.velonet.mod.shared.network.util.PipelineUtil;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class MinecraftCipherEncoder extends MessageToMessageEncoder<ByteBuf> {

  private final VelocityCipher cipher;

  public MinecraftCipherEncoder(VelocityCipher cipher) {
    this.cipher = Preconditions.checkNotNull(cipher, "cipher");
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
      throws Exception {
    if (PipelineUtil.dropWriteIfInactive(ctx, msg, promise)) {
      return;
    }
    super.write(ctx, msg, promise);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
    // A buffer with more than one reference is copied first, so encrypting in place cannot change
    // bytes another holder still reads.
    ByteBuf compatible = PipelineUtil.ensureMutableCompatibleBuffer(ctx.alloc(), cipher, msg);
    boolean added = false;
    try {
      cipher.process(compatible);
      out.add(compatible);
      added = true;
    } finally {
      // If process or add throws, the buffer is released here. Once it is in out, the downstream
      // chain owns it.
      if (!added) {
        compatible.release();
      }
    }
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
    super.handlerRemoved(ctx);
    // The cipher is closed only after the superclass has finished removing the handler.
    this.cipher.close();
  }
}
