// Stand-in for the Fabric loader, which no registry serves: the members this mod calls.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
  void onInitializeServer();
}
