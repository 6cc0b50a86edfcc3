// Stand-in for the Fabric loader, which no registry serves: the members this mod calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * The real FabricLoader declares more members.
 */
public interface FabricLoader {
  static FabricLoader getInstance() {
    return Launcher.INSTANCE;
  }

  /** Whether a mod of this id was found on the class path. */
  boolean isModLoaded(String id);
}
