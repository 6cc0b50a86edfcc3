// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers.
package com.velocitypowered.natives.encryption;

import java.security.GeneralSecurityException;
import javax.crypto.SecretKey;

public interface VelocityCipherFactory {
  VelocityCipher forEncryption(SecretKey key) throws GeneralSecurityException;

  VelocityCipher forDecryption(SecretKey key) throws GeneralSecurityException;
}
