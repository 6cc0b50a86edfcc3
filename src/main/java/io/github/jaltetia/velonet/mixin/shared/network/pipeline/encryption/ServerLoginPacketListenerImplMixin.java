/*
 * Hooks the server login step that turns on encryption. The call to Connection.setEncryptionKey
 * inside handleKey is wrapped so that, when both vanilla ciphers exist and the connection
 * implements ClientConnectionEncryptionExtension, setupEncryption is given the handshake's
 * SecretKey local instead. If that throws, the vanilla call runs after a warning is logged.
 */
package io.github.jaltetia.velonet.mixin.shared.network.pipeline.encryption;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.jaltetia.velonet.mod.shared.network.ClientConnectionEncryptionExtension;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLoginPacketListenerImpl.class)
public class ServerLoginPacketListenerImplMixin {
    @Unique private static final Logger velonet$LOGGER = LoggerFactory.getLogger("VeloNet");

    @WrapOperation(
        method = "handleKey",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;setEncryptionKey(Ljavax/crypto/Cipher;Ljavax/crypto/Cipher;)V")
    )
    private void wrapSetEncryptionKey(
        Connection connection,
        Cipher decryptCipher,
        Cipher encryptCipher,
        Operation<Void> original,
        @Local SecretKey secretKey
    ) {
        // Null ciphers go straight to the vanilla call, so that case behaves as before.
        if (decryptCipher == null || encryptCipher == null) {
            original.call(connection, decryptCipher, encryptCipher);
            return;
        }

        if (secretKey != null && connection instanceof ClientConnectionEncryptionExtension ext) {
            try {
                ext.setupEncryption(secretKey);
                // Returning here skips the vanilla call, so vanilla cipher handlers are not added
                // on top of the ones just installed.
                return;
            } catch (Exception | LinkageError e) {
                velonet$LOGGER.warn("Failed to initialize native encryption on login, falling back to vanilla Java encryption: {}", e.toString());
            }
        }
        // Also reached when the key is null or the connection lacks the extension.
        original.call(connection, decryptCipher, encryptCipher);
    }
}
