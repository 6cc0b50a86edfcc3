/*
 * Launches the loader once for each side while capturing System.err, then checks the mod's startup
 * log. The shared line must appear on both sides, and on the server it must come before the
 * server-specific line.
 */
package io.github.jaltetia.velonet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;

class StartupTest {
    private static final String SHARED =
            "VeloNet initialized: compression [Java / JVM zlib], encryption [Java / JVM AES-NI]";

    private static String launch(EnvType side) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for an autoflushing stream and restored in the finally block even
        // if launch throws, so later output is not lost.
        System.setErr(new PrintStream(log, true));
        try {
            Launcher.launch(side);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void eachSideRunsTheSharedEntrypointThenItsOwn() throws Exception {
        String client = launch(EnvType.CLIENT);
        assertTrue(client.contains(SHARED), client);
        assertTrue(client.contains("VeloNet is accelerating Minecraft networking with"), client);

        // Both launches use the one Launcher instance, so this call skips the bootstrap and reruns
        // the main entrypoints, then the server ones.
        String server = launch(EnvType.SERVER);
        assertTrue(server.contains(SHARED), server);
        assertTrue(server.contains("VeloNet is accelerating Minecraft dedicated server networking"), server);
        assertTrue(server.indexOf(SHARED) < server.indexOf("dedicated server"), server);
    }
}
