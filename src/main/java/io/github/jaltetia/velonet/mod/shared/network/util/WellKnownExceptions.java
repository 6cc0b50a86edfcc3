/*
 * Holds preallocated QuietDecoderException instances for common framing failures: oversized
 * frames, oversized VarInts and zero-length frames. They are shared, so throwing one allocates
 * nothing new.
 */
package io.github.jaltetia.velonet.mod.shared.network.util;

public final class WellKnownExceptions {

  private WellKnownExceptions() {}

  public static final QuietDecoderException FRAME_TOO_LARGE_CACHED = new QuietDecoderException(
      "Frame length exceeds allowed maximum");

  public static final QuietDecoderException VARINT_BIG_CACHED = new QuietDecoderException(
      "VarInt too big");

  public static final QuietDecoderException ZERO_LENGTH_CACHED = new QuietDecoderException(
      "Frame length cannot be zero");
}
