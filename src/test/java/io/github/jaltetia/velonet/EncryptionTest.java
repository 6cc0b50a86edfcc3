/*
 * Checks that the login listener's handleKey installs the mod's cipher handlers on a server End.
 * They must sit ahead of splitter and prepender and fire a single ENCRYPTION_ENABLED event. Their
 * output must match the game's own Crypt ciphers in both directions, starting from the first byte.
 * A second setupEncryption call must leave the installed decoder and the event list as they were.
 */
package io.github.jaltetia.velonet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.jaltetia.velonet.mod.shared.network.ClientConnectionEncryptionExtension;
import io.github.jaltetia.velonet.mod.shared.network.pipeline.MinecraftCipherDecoder;
import io.github.jaltetia.velonet.mod.shared.network.pipeline.MinecraftCipherEncoder;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import me.steinborn.krypton.mod.shared.misc.KryptonPipelineEvent;

import net.minecraft.network.VarInt;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.util.Crypt;

import org.junit.jupiter.api.Test;

class EncryptionTest {
    @Test
    void loginInstallsTheModsCiphersWhichInteroperateWithTheGames() throws Exception {
        // A fixed 16-byte AES key, shared by the server End and by the game ciphers built below.
        byte[] secret = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        SecretKey key = new SecretKeySpec(secret, "AES");
        End server = End.open();
        new ServerLoginPacketListenerImpl(server.connection()).handleKey(secret);

        ChannelPipeline pipeline = server.channel().pipeline();
        ChannelHandler decrypt = pipeline.get("decrypt");
        assertInstanceOf(MinecraftCipherDecoder.class, decrypt);
        assertInstanceOf(MinecraftCipherEncoder.class, pipeline.get("encrypt"));
        // decrypt sits just before splitter, so incoming bytes are deciphered before framing.
        // encrypt sits just before prepender, so on the outbound path it runs after the frame
        // length has been added.
        assertEquals(server.indexOf("splitter") - 1, server.indexOf("decrypt"));
        assertEquals(server.indexOf("prepender") - 1, server.indexOf("encrypt"));
        assertEquals(List.of(KryptonPipelineEvent.ENCRYPTION_ENABLED), server.events());

        byte[] packet = new byte[500];
        packet[0] = 42;
        // This is the expected plain wire form, the 500-byte packet behind its length prefix,
        // because encryption covers the prepender's output.
        byte[] framed = ByteBufUtil.getBytes(VarInt.write(Unpooled.buffer(), 500).writeBytes(packet));
        // The cipher works in place, so it gets a copy.
        server.connection().send(Unpooled.wrappedBuffer(packet.clone()));
        Cipher gameDecrypt = Crypt.getCipher(Cipher.DECRYPT_MODE, key);
        // The game's cipher, fed the server's output, must give back the framed bytes. This shows
        // both ciphers stay in step from the first byte.
        assertArrayEquals(framed, gameDecrypt.update(ByteBufUtil.getBytes(server.written())));

        Cipher gameEncrypt = Crypt.getCipher(Cipher.ENCRYPT_MODE, key);
        // This covers the other direction: a frame encrypted by the game goes in, and the plain
        // packet must reach the listener.
        server.channel().writeInbound(Unpooled.wrappedBuffer(gameEncrypt.update(framed)));
        assertArrayEquals(packet, server.received().get(0));

        ((ClientConnectionEncryptionExtension) (Object) server.connection()).setupEncryption(key);
        assertSame(decrypt, pipeline.get("decrypt"));
        assertEquals(1, server.events().size());
    }
}
