// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import java.util.concurrent.atomic.AtomicLong;

public class BandwidthDebugMonitor {
  private final AtomicLong bytesReceived = new AtomicLong();

  public void onReceive(int bytes) {
    bytesReceived.addAndGet(bytes);
  }

  public long getBytesReceived() {
    return bytesReceived.get();
  }
}
