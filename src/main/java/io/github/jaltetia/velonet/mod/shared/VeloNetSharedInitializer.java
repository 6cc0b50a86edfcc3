/*
 * Logs which compression and encryption back ends the Velocity natives loader picked, once, when
 * the mod starts on either side. Each line shows the variant name the loader reports, plus a label
 * from comparing the active factory with the Java fallback.
 */
package io.github.jaltetia.velonet.mod.shared;

import com.velocitypowered.natives.compression.JavaVelocityCompressor;
import com.velocitypowered.natives.encryption.JavaVelocityCipher;
import com.velocitypowered.natives.util.Natives;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeloNetSharedInitializer implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("VeloNet");

    @Override
    public void onInitialize() {
        String compVariant = Natives.compress.getLoadedVariant();
        String encVariant = Natives.cipher.getLoadedVariant();
        // The factory is compared by identity with the Java fallback, and anything else is
        // labelled native. The labels are fixed strings and are not probed.
        String compType = Natives.compress.get() == JavaVelocityCompressor.FACTORY ? "JVM zlib" : "Native libdeflate";
        String encType = Natives.cipher.get() == JavaVelocityCipher.FACTORY ? "JVM AES-NI" : "Native OpenSSL";

        LOGGER.info("VeloNet initialized: compression [{} / {}], encryption [{} / {}]",
                compVariant, compType, encVariant, encType);
    }
}
