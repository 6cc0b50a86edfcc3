// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers.
package com.velocitypowered.natives.compression;

import com.velocitypowered.natives.Native;
import io.netty.buffer.ByteBuf;
import java.util.zip.DataFormatException;

public interface VelocityCompressor extends Native {
  /** Inflates source into destination; at most one byte past uncompressedSize is written. */
  void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize)
      throws DataFormatException;

  void deflate(ByteBuf source, ByteBuf destination) throws DataFormatException;

  void close();
}
