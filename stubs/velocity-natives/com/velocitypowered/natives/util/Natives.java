// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// only the Java variants are written, so they are the ones loaded.
package com.velocitypowered.natives.util;

import com.velocitypowered.natives.compression.JavaVelocityCompressor;
import com.velocitypowered.natives.compression.VelocityCompressorFactory;
import com.velocitypowered.natives.encryption.JavaVelocityCipher;
import com.velocitypowered.natives.encryption.VelocityCipherFactory;

public final class Natives {
  /**
   * Always Java here; Velocity's loaders try native variants first.
   */
  public static final NativeCodeLoader<VelocityCompressorFactory> compress =
      new NativeCodeLoader<>("Java", JavaVelocityCompressor.FACTORY);
  public static final NativeCodeLoader<VelocityCipherFactory> cipher =
      new NativeCodeLoader<>("Java", JavaVelocityCipher.FACTORY);

  private Natives() {}
}
