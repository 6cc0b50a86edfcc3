/*
 * Lets a connection install encryption from a raw SecretKey.
 */
package io.github.jaltetia.velonet.mod.shared.network;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

public interface ClientConnectionEncryptionExtension {
    void setupEncryption(SecretKey key) throws GeneralSecurityException;
}
