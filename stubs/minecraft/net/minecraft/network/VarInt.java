// Stand-in for the game (Minecraft), which no registry serves: the members this mod and its
// start call, with plain bodies.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class VarInt {
  public static int getByteSize(int value) {
    for (int size = 1; size < 5; size++) {
      if ((value & -1 << size * 7) == 0) {
        return size;
      }
    }
    return 5;
  }

  public static int read(ByteBuf buf) {
    int value = 0;
    for (int i = 0; i < 5; i++) {
      byte b = buf.readByte();
      value |= (b & 0x7F) << i * 7;
      if (b >= 0) {
        return value;
      }
    }
    throw new RuntimeException("VarInt too big");
  }

  public static ByteBuf write(ByteBuf buf, int value) {
    while ((value & -128) != 0) {
      buf.writeByte(value & 0x7F | 0x80);
      value >>>= 7;
    }
    return buf.writeByte(value);
  }
}
