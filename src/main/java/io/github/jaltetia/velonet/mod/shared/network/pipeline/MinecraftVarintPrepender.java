/*
 * Frames outgoing packets by prefixing each one with its length as a VarInt. A packet over 128
 * bytes goes out as two buffers, a new length buffer and the retained original, so its body is not
 * copied. Smaller packets, and every packet on a channel whose pipeline has the vialegacy length
 * remover, are copied after the prefix into one buffer. That pipeline lookup runs once per
 * channel, and its result is cached in a channel attribute. The cipher implementation chosen at
 * class load decides between heap and direct allocation.
 */
package io.github.jaltetia.velonet.mod.shared.network.pipeline;

import com.velocitypowered.natives.encryption.JavaVelocityCipher;
import com.velocitypowered.natives.util.Natives;

import io.github.jaltetia.velonet.mod.shared.network.util.PipelineUtil;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.List;

import net.minecraft.network.VarInt;

@ChannelHandler.Sharable
public class MinecraftVarintPrepender extends MessageToMessageEncoder<ByteBuf> {

  public static final MinecraftVarintPrepender INSTANCE = new MinecraftVarintPrepender();
  /**
   * When true, prefix and frame buffers are taken from the heap; otherwise they are direct.
   */
  private static final boolean IS_JAVA_CIPHER = Natives.cipher.get() == JavaVelocityCipher.FACTORY;
  private static final int SMALL_PACKET_COALESCE_THRESHOLD = 128;
  private static final AttributeKey<Boolean> HAS_VIALEGACY =
      AttributeKey.valueOf("velonet:has_vialegacy");

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
      throws Exception {
    if (PipelineUtil.dropWriteIfInactive(ctx, msg, promise)) {
      return;
    }
    super.write(ctx, msg, promise);
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out)
      throws Exception {
    int length = msg.readableBytes();
    int varintLength = VarInt.getByteSize(length);

    Attribute<Boolean> viaAttr = ctx.channel().attr(HAS_VIALEGACY);
    Boolean hasViaLegacy = viaAttr.get();
    // Only the first write on a channel checks the pipeline. The result then stays fixed for that
    // channel.
    if (hasViaLegacy == null) {
      hasViaLegacy = ctx.pipeline().context("vialegacy-pre-netty-length-remover") != null;
      viaAttr.set(hasViaLegacy);
    }

    boolean viaLegacy = Boolean.TRUE.equals(hasViaLegacy);

    if (!viaLegacy && length > SMALL_PACKET_COALESCE_THRESHOLD) {
      ByteBuf lenBuf =
          IS_JAVA_CIPHER
              ? ctx.alloc().heapBuffer(varintLength)
              : ctx.alloc().directBuffer(varintLength);
      boolean addedLen = false;
      boolean retainedMsg = false;
      try {
        VarInt.write(lenBuf, length);
        // The encoder releases msg after encode returns, so this extra reference keeps it alive in
        // out. For example, a 300-byte packet yields a 2-byte VarInt buffer followed by the
        // original.
        msg.retain();
        retainedMsg = true;
        out.add(lenBuf);
        addedLen = true;
        out.add(msg);
        return;
      } catch (Throwable t) {
        // The length buffer is released only if out does not hold it yet, and the extra msg
        // reference is undone.
        if (!addedLen) {
          lenBuf.release();
        }
        if (retainedMsg) {
          msg.release();
        }
        throw t;
      }
    }

    // For example, a 50-byte packet needs a 1-byte VarInt, so a 51-byte buffer holds both.
    int totalLength = varintLength + length;
    ByteBuf outBuf =
        viaLegacy
            ? ctx.alloc().buffer(totalLength)
            : IS_JAVA_CIPHER
                ? ctx.alloc().heapBuffer(totalLength)
                : ctx.alloc().directBuffer(totalLength);

    boolean added = false;
    try {
      VarInt.write(outBuf, length);
      outBuf.writeBytes(msg);
      out.add(outBuf);
      added = true;
    } catch (Throwable t) {
      if (!added) {
        outBuf.release();
      }
      throw t;
    }
  }
}
