/*
 * When the JUnit Platform opens its session, this launches the loader for the server side and
 * makes the returned class loader the thread's context loader. Because launch runs for SERVER, the
 * main and server entrypoints have already run by the time the first test starts.
 */
package io.github.jaltetia.velonet;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Launches the stand-in loader before any test class is loaded, so that the tests, loaded by name
 * through the context class loader, see the game's classes as the mixins leave them.
 */
public class LoaderSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Thread.currentThread().setContextClassLoader(Launcher.launch(EnvType.SERVER));
        } catch (Exception e) {
            // Wrapping the checked failure lets it leave a method that declares no exceptions.
            throw new IllegalStateException("The loader did not start", e);
        }
    }
}
