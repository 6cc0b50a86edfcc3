// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// the Java variant, on java.util.zip.
package com.velocitypowered.natives.compression;

import io.netty.buffer.ByteBuf;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class JavaVelocityCompressor implements VelocityCompressor {
  public static final VelocityCompressorFactory FACTORY = JavaVelocityCompressor::new;

  private final Deflater deflater;
  private final Inflater inflater = new Inflater();

  private JavaVelocityCompressor(int level) {
    this.deflater = new Deflater(level);
  }

  @Override
  public void inflate(ByteBuf source, ByteBuf destination, int uncompressedSize)
      throws DataFormatException {
    // One byte of room past the claimed size lets a caller see that the stream is larger.
    destination.ensureWritable(uncompressedSize + 1);
    ByteBuffer out = destination.nioBuffer(destination.writerIndex(), uncompressedSize + 1);
    inflater.setInput(source.nioBuffer());
    try {
      while (!inflater.finished() && out.hasRemaining()) {
        if (inflater.inflate(out) == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          break;
        }
      }
      destination.writerIndex(destination.writerIndex() + out.position());
    } finally {
      inflater.reset();
    }
  }

  @Override
  public void deflate(ByteBuf source, ByteBuf destination) {
    deflater.setInput(source.nioBuffer());
    deflater.finish();
    try {
      while (!deflater.finished()) {
        destination.ensureWritable(8192);
        ByteBuffer out = destination.nioBuffer(destination.writerIndex(), destination.writableBytes());
        destination.writerIndex(destination.writerIndex() + deflater.deflate(out));
      }
    } finally {
      deflater.reset();
    }
  }

  /**
   * Unlike Velocity, whose compressor marks itself disposed on close and throws
   * IllegalStateException on any later use, this stub keeps no such flag.
   */
  @Override
  public void close() {
    deflater.end();
    inflater.end();
  }

  @Override
  public boolean isNative() {
    return false;
  }
}
