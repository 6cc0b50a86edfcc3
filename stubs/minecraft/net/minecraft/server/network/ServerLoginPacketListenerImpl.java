// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.server.network;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import net.minecraft.network.Connection;
import net.minecraft.util.Crypt;

public class ServerLoginPacketListenerImpl {
  private final Connection connection;

  public ServerLoginPacketListenerImpl(Connection connection) {
    this.connection = connection;
  }

  /** Takes the client's shared secret and turns encryption on for this connection. */
  public void handleKey(byte[] sharedSecret) throws GeneralSecurityException {
    // Here the raw secret arrives; the game's handleKey decrypts it from a key packet with the
    // server's private key.
    SecretKey secretKey = new SecretKeySpec(sharedSecret, "AES");
    Cipher decryptCipher = Crypt.getCipher(Cipher.DECRYPT_MODE, secretKey);
    Cipher encryptCipher = Crypt.getCipher(Cipher.ENCRYPT_MODE, secretKey);
    this.connection.setEncryptionKey(decryptCipher, encryptCipher);
  }
}
