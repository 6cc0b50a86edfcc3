// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers.
package com.velocitypowered.natives.util;

import com.velocitypowered.natives.Native;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public final class MoreByteBufUtils {
  private MoreByteBufUtils() {}

  /**
   * Returns a buffer the caller owns one reference of: buf itself, retained, when its memory suits
   * the native, else a copy of its readable bytes.
   */
  public static ByteBuf ensureCompatible(ByteBufAllocator alloc, Native nativeStuff, ByteBuf buf) {
    // Decided by isNative alone; Velocity's version reads the native's buffer preference, where a
    // merely preferred kind accepts any buffer.
    if (nativeStuff.isNative() ? buf.hasMemoryAddress() : buf.hasArray()) {
      return buf.retain();
    }
    ByteBuf copy = preferredBuffer(alloc, nativeStuff, buf.readableBytes());
    return copy.writeBytes(buf, buf.readerIndex(), buf.readableBytes());
  }

  public static ByteBuf preferredBuffer(ByteBufAllocator alloc, Native nativeStuff,
      int initialCapacity) {
    return nativeStuff.isNative()
        ? alloc.directBuffer(initialCapacity)
        : alloc.heapBuffer(initialCapacity);
  }
}
