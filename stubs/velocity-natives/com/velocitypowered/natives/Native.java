// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers; only the Java variants exist.
package com.velocitypowered.natives;

/** A compressor or cipher, telling MoreByteBufUtils which memory it works on. */
public interface Native {
  boolean isNative();
}
