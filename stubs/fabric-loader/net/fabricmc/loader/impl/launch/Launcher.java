// Stand-in for the Fabric loader's launcher, which no registry serves. For a side, it finds each
// fabric.mod.json on the class path, bootstraps the real Mixin and MixinExtras with the mods'
// mixin configs, loads the game's and the mods' classes through a class loader that applies the
// mixins, runs the entrypoints for the side ("main", then "client" or "server"), and last runs a
// main class that it is given, inside that class loader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher implements FabricLoader {
  public static final Launcher INSTANCE = new Launcher();

  private final Set<String> modIds = new HashSet<>();
  private final List<JsonObject> mods = new ArrayList<>();
  private boolean bootstrapped;
  final TransformingClassLoader classLoader =
      new TransformingClassLoader(Launcher.class.getClassLoader());

  /** Arguments: the main class, the side (client or server), then the main class's arguments. */
  public static void main(String[] args) throws Throwable {
    ClassLoader loader = launch(EnvType.valueOf(args[1].toUpperCase(Locale.ROOT)));
    Thread.currentThread().setContextClassLoader(loader);
    Method main = loader.loadClass(args[0]).getMethod("main", String[].class);
    try {
      main.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Bootstraps once, then runs the entrypoints for the side, and returns the class loader that
   * applies the mixins.
   */
  public static synchronized ClassLoader launch(EnvType side) throws Exception {
    if (!INSTANCE.bootstrapped) {
      INSTANCE.bootstrap();
      INSTANCE.bootstrapped = true;
    }
    // Entrypoints run again on every launch call, whereas the real loader runs them once per
    // process.
    INSTANCE.entrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
    if (side == EnvType.CLIENT) {
      INSTANCE.entrypoints("client", ClientModInitializer.class,
          ClientModInitializer::onInitializeClient);
    } else {
      INSTANCE.entrypoints("server", DedicatedServerModInitializer.class,
          DedicatedServerModInitializer::onInitializeServer);
    }
    return INSTANCE.classLoader;
  }

  /**
   * Each mixins entry is read as a plain string, whereas the real loader also accepts an object
   * with config and environment keys.
   */
  private void bootstrap() throws Exception {
    for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
      try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
        JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
        mods.add(mod);
        modIds.add(mod.get("id").getAsString());
      }
    }
    MixinBootstrap.init();
    for (JsonObject mod : mods) {
      if (mod.has("mixins")) {
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
          Mixins.addConfiguration(config.getAsString());
        }
      }
    }
    MixinExtrasBootstrap.init();
    // Mixin keeps gotoPhase to itself; its launchers step through INIT to DEFAULT this way.
    Method gotoPhase =
        MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
    gotoPhase.setAccessible(true);
    gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
    gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
  }

  /**
   * Each entry is read as a plain class name and built through its public no-argument constructor.
   * The real loader also accepts objects with an adapter and a value, and method or field
   * references.
   */
  private <T> void entrypoints(String key, Class<T> type, Consumer<T> call) throws Exception {
    for (JsonObject mod : mods) {
      JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
      if (entrypoints != null && entrypoints.has(key)) {
        for (JsonElement name : entrypoints.getAsJsonArray(key)) {
          Class<?> entrypoint = classLoader.loadClass(name.getAsString());
          call.accept(type.cast(entrypoint.getConstructor().newInstance()));
        }
      }
    }
  }

  @Override
  public boolean isModLoaded(String id) {
    return modIds.contains(id);
  }

  /**
   * Defines the classes that sit in class-path folders (the game's, the mods' and the tests'),
   * passing their bytes through the mixin transformer. The JDK, the libraries in jars and this
   * loader itself come from the parent.
   */
  static final class TransformingClassLoader extends ClassLoader {
    static {
      registerAsParallelCapable();
    }

    TransformingClassLoader(ClassLoader parent) {
      super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
          URL url = getParent().getResource(name.replace('.', '/') + ".class");
          if (url == null || !"file".equals(url.getProtocol()) || name.startsWith("net.fabricmc.")
              || name.startsWith("com.velocitypowered.")) {
            return super.loadClass(name, resolve);
          }
          byte[] bytes;
          try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
          bytes = MixinServiceLauncher.transformer.transformClassBytes(name, name, bytes);
          loaded = defineClass(name, bytes, 0, bytes.length);
        }
        if (resolve) {
          resolveClass(loaded);
        }
        return loaded;
      }
    }
  }
}
