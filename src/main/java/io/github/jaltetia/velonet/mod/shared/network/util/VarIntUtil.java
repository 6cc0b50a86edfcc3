/*
 * Computes how many bytes a value takes in the seven-bits-per-byte varint encoding.
 */
package io.github.jaltetia.velonet.mod.shared.network.util;

public final class VarIntUtil {

  private VarIntUtil() {}

  /**
   * Each byte carries seven bits, so the width follows from the highest set bit; zero takes one
   * byte and a negative value, with bit 31 set, takes five.
   */
  public static int getVarIntLength(int value) {
    // For 300 the highest set bit is 8, so 8 / 7 + 1 = 2. For 0 it is (31 - 32) / 7 + 1, which
    // truncates to 1.
    return (31 - Integer.numberOfLeadingZeros(value)) / 7 + 1;
  }
}
