/*
 * A DecoderException whose fillInStackTrace returns itself, so building one never walks the
 * thread's stack.
 */
package io.github.jaltetia.velonet.mod.shared.network.util;

import io.netty.handler.codec.DecoderException;

/**
 * Its instances are shared and thrown again and again, so it records no stack trace.
 */
public class QuietDecoderException extends DecoderException {

  public QuietDecoderException(String message) {
    super(message);
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
}
