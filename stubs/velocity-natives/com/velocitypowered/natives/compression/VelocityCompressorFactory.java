// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers.
package com.velocitypowered.natives.compression;

public interface VelocityCompressorFactory {
  VelocityCompressor create(int level);
}
