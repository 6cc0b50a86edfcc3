/*
 * Static helpers shared by pipeline handlers. One drops writes to a closed channel. Two return
 * buffers suited to a native cipher or compressor, and release their own allocations if copying
 * throws.
 */
package io.github.jaltetia.velonet.mod.shared.network.util;

import com.velocitypowered.natives.compression.VelocityCompressor;
import com.velocitypowered.natives.encryption.VelocityCipher;
import com.velocitypowered.natives.util.MoreByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.nio.channels.ClosedChannelException;

public final class PipelineUtil {

  private PipelineUtil() {}

  /**
   * Returns true after releasing msg and failing the promise with ClosedChannelException, and the
   * caller must then skip the write. Void promises are not failed.
   */
  public static boolean dropWriteIfInactive(ChannelHandlerContext ctx, Object msg,
      ChannelPromise promise) {
    if (ctx.channel().isActive()) {
      return false;
    }
    ReferenceCountUtil.release(msg);
    if (!promise.isVoid()) {
      promise.tryFailure(new ClosedChannelException());
    }
    return true;
  }

  public static ByteBuf ensureMutableCompatibleBuffer(ByteBufAllocator alloc, VelocityCipher cipher,
      ByteBuf in) {
    // A sole reference lets the caller change the bytes in place. Otherwise the readable bytes are
    // copied into a new buffer, and in itself is not released.
    if (in.refCnt() == 1) {
      return MoreByteBufUtils.ensureCompatible(alloc, cipher, in);
    }
    ByteBuf copy = MoreByteBufUtils.preferredBuffer(alloc, cipher, in.readableBytes());
    try {
      copy.writeBytes(in, in.readerIndex(), in.readableBytes());
      return copy;
    } catch (Throwable t) {
      copy.release();
      throw t;
    }
  }

  public static ByteBuf ensureCompatibleSingleBuffer(ByteBufAllocator alloc,
      VelocityCompressor compressor, ByteBuf in) {
    ByteBuf compatible = MoreByteBufUtils.ensureCompatible(alloc, compressor, in);
    // A buffer backed by one NIO buffer is returned as it is. One spanning several is flattened
    // into a contiguous copy.
    if (compatible.nioBufferCount() == 1) {
      return compatible;
    }
    try {
      ByteBuf contiguous = MoreByteBufUtils.preferredBuffer(alloc, compressor,
          compatible.readableBytes());
      try {
        contiguous.writeBytes(compatible, compatible.readerIndex(), compatible.readableBytes());
        return contiguous;
      } catch (Throwable t) {
        contiguous.release();
        throw t;
      }
    } finally {
      // The buffer from ensureCompatible is released in every case, including when copying throws.
      compatible.release();
    }
  }
}
