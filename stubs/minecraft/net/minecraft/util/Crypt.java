// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class Crypt {
  /** The protocol's cipher: AES/CFB8 with the shared secret as both key and IV. */
  public static Cipher getCipher(int mode, Key key) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
    cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
    return cipher;
  }
}
