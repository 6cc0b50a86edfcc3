/*
 * Swaps a connection's cipher handlers for ones built on the Velocity natives cipher factory,
 * using the shared AES key. setupEncryption makes a decrypt and an encrypt cipher from the key and
 * puts the decoder just before the "splitter" handler and the encoder just before the "prepender"
 * handler, or at the head of the pipeline when those are absent. It then fires the Krypton
 * encryption event and sets a flag so later calls change nothing. If wiring fails, any "decrypt"
 * or "encrypt" handlers are removed, both ciphers are closed and the error is rethrown.
 */
package io.github.jaltetia.velonet.mixin.shared.network.pipeline.encryption;

import com.velocitypowered.natives.encryption.VelocityCipher;
import com.velocitypowered.natives.util.Natives;

import io.github.jaltetia.velonet.mod.shared.network.ClientConnectionEncryptionExtension;
import io.github.jaltetia.velonet.mod.shared.network.pipeline.MinecraftCipherDecoder;
import io.github.jaltetia.velonet.mod.shared.network.pipeline.MinecraftCipherEncoder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

import me.steinborn.krypton.mod.shared.misc.KryptonPipelineEvent;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Connection.class)
public class ConnectionMixin implements ClientConnectionEncryptionExtension {
    @Shadow private Channel channel;

    /**
     * Set only after both handlers are in place and the event has fired, so a failed attempt
     * leaves it false and a later call may try again.
     */
    @Unique private boolean velonetEncryptionEnabled = false;

    @Override
    public void setupEncryption(SecretKey key) throws GeneralSecurityException {
        // With no channel or no key this returns quietly and installs nothing.
        if (this.velonetEncryptionEnabled || this.channel == null || key == null) {
            return;
        }

        VelocityCipher decryption = Natives.cipher.get().forDecryption(key);
        VelocityCipher encryption;
        try {
            encryption = Natives.cipher.get().forEncryption(key);
        } catch (Throwable t) {
            decryption.close();
            throw t;
        }

        ChannelPipeline pipeline = this.channel.pipeline();

        try {
            // Netty rejects a second handler with the same name, so any existing "decrypt" handler
            // is removed first.
            if (pipeline.context("decrypt") != null) {
                pipeline.remove("decrypt");
            }
            if (pipeline.context("splitter") != null) {
                // Inbound data flows from the head toward the tail, so sitting before "splitter"
                // means frames are decrypted before their length prefixes are read.
                pipeline.addBefore("splitter", "decrypt", new MinecraftCipherDecoder(decryption));
            } else {
                pipeline.addFirst("decrypt", new MinecraftCipherDecoder(decryption));
            }

            if (pipeline.context("encrypt") != null) {
                pipeline.remove("encrypt");
            }
            if (pipeline.context("prepender") != null) {
                // Outbound data flows from the tail toward the head, so sitting before "prepender"
                // means the whole length-prefixed frame is encrypted.
                pipeline.addBefore("prepender", "encrypt", new MinecraftCipherEncoder(encryption));
            } else {
                pipeline.addFirst("encrypt", new MinecraftCipherEncoder(encryption));
            }

            pipeline.fireUserEventTriggered(KryptonPipelineEvent.ENCRYPTION_ENABLED);
            this.velonetEncryptionEnabled = true;
        } catch (Throwable t) {
            // Rollback removes only the handler names this method adds.
            if (pipeline.context("decrypt") != null) {
                pipeline.remove("decrypt");
            }
            if (pipeline.context("encrypt") != null) {
                pipeline.remove("encrypt");
            }
            decryption.close();
            encryption.close();
            throw t;
        }
    }
}
