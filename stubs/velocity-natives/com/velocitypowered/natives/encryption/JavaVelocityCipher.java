// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// the Java variant, AES/CFB8 keyed and IV'd by the shared secret, as the game's own ciphers are.
package com.velocitypowered.natives.encryption;

import io.netty.buffer.ByteBuf;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class JavaVelocityCipher implements VelocityCipher {
  public static final VelocityCipherFactory FACTORY = new VelocityCipherFactory() {
    @Override
    public VelocityCipher forEncryption(SecretKey key) throws GeneralSecurityException {
      return new JavaVelocityCipher(Cipher.ENCRYPT_MODE, key);
    }

    @Override
    public VelocityCipher forDecryption(SecretKey key) throws GeneralSecurityException {
      return new JavaVelocityCipher(Cipher.DECRYPT_MODE, key);
    }
  };

  private final Cipher cipher;

  private JavaVelocityCipher(int mode, SecretKey key) throws GeneralSecurityException {
    this.cipher = Cipher.getInstance("AES/CFB8/NoPadding");
    this.cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
  }

  /** Works on heap buffers, which MoreByteBufUtils hands this variant. */
  @Override
  public void process(ByteBuf source) throws ShortBufferException {
    // There is no hasArray check, so a direct buffer makes array() throw; Velocity's variant
    // checks for the array first.
    int offset = source.arrayOffset() + source.readerIndex();
    cipher.update(source.array(), offset, source.readableBytes(), source.array(), offset);
  }

  @Override
  public void close() {
    // A JDK cipher holds nothing to free.
  }

  @Override
  public boolean isNative() {
    return false;
  }
}
