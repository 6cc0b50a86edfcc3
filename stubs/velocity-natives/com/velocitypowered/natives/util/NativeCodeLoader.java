// Stand-in for the native library behind com.velocitypowered.natives, which no registry serves here:
// written from this mod's callers.
package com.velocitypowered.natives.util;

public final class NativeCodeLoader<T> {
  private final String loadedVariant;
  private final T object;

  NativeCodeLoader(String loadedVariant, T object) {
    this.loadedVariant = loadedVariant;
    this.object = object;
  }

  public T get() {
    // Velocity's loader instead picks the first loadable variant.
    return object;
  }

  public String getLoadedVariant() {
    return loadedVariant;
  }
}
