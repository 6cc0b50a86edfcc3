// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers.
package com.velocitypowered.natives.encryption;

import com.velocitypowered.natives.Native;
import io.netty.buffer.ByteBuf;
import javax.crypto.ShortBufferException;

public interface VelocityCipher extends Native {
  /** Encrypts or decrypts the readable bytes in place. */
  void process(ByteBuf source) throws ShortBufferException;

  void close();
}
