// Stand-in for the game (Minecraft), which no registry serves: it plays what the game does when a
// player joins over the network, through the real netty NIO sockets on this machine. Start it
// through the stand-in loader, so that the mixins are applied and the entrypoints have run.
// Arguments: the compression threshold (negative: none), then the packets: a number N stands for
// N bytes of a pattern, any other word for its UTF-8 bytes. -Dgame.port sets the server's port.
package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.util.Crypt;

public final class Main {
  private static final long WAIT_SECONDS = 10;

  /** One end: its Connection, the events and the error its pipeline saw, what it received. */
  private record End(String name, Connection connection, CompletableFuture<Channel> channel,
      List<Object> events, AtomicReference<Throwable> error, BlockingQueue<byte[]> received) {
    End(String name) {
      this(name, new Connection(), new CompletableFuture<>(), new CopyOnWriteArrayList<>(),
          new AtomicReference<>(), new LinkedBlockingQueue<>());
      connection.setListener(received::add);
    }

    ChannelInitializer<Channel> initializer() {
      return new ChannelInitializer<>() {
        @Override
        protected void initChannel(Channel ch) {
          Connection.configureSerialization(ch.pipeline(), false, null);
          ch.pipeline().addLast("events", new ChannelInboundHandlerAdapter() {
            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
              events.add(evt);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
              // The game drops a connection whose pipeline fails.
              error.compareAndSet(null, cause);
              ctx.close();
            }
          });
          ch.pipeline().addLast("connection", connection);
          channel.complete(ch);
        }
      };
    }

    /** Runs a step on the end's own event loop, once its channel is active. */
    void run(Step step) throws Exception {
      channel.get(WAIT_SECONDS, TimeUnit.SECONDS).eventLoop()
          .submit(() -> {
            step.run();
            return null;
          }).get(WAIT_SECONDS, TimeUnit.SECONDS);
    }
  }

  private interface Step {
    void run() throws Exception;
  }

  public static void main(String[] args) throws Exception {
    int threshold = Integer.parseInt(args[0]);
    EventLoopGroup group = new NioEventLoopGroup(2);
    boolean ok;
    try {
      ok = play(group, threshold, Arrays.copyOfRange(args, 1, args.length));
    } finally {
      group.shutdownGracefully(0, 1, TimeUnit.SECONDS).await(WAIT_SECONDS, TimeUnit.SECONDS);
    }
    if (!ok) {
      System.exit(1);
    }
  }

  private static boolean play(EventLoopGroup group, int threshold, String[] packets)
      throws Exception {
    End server = new End("server");
    End client = new End("client");
    server.connection().setListener(packet -> server.connection().send(Unpooled.wrappedBuffer(packet)));
    Channel listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
        .childHandler(server.initializer())
        .bind(InetAddress.getLoopbackAddress(), Integer.getInteger("game.port", 0)).sync().channel();
    try {
      new Bootstrap().group(group).channel(NioSocketChannel.class).handler(client.initializer())
          .connect(listener.localAddress()).sync();

      // Login: the server takes the client's shared secret; the client keeps the game's ciphers.
      byte[] secret = new byte[16];
      new SecureRandom().nextBytes(secret);
      SecretKeySpec key = new SecretKeySpec(secret, "AES");
      server.run(() -> new ServerLoginPacketListenerImpl(server.connection()).handleKey(secret));
      client.run(() -> client.connection().setEncryptionKey(
          Crypt.getCipher(Cipher.DECRYPT_MODE, key), Crypt.getCipher(Cipher.ENCRYPT_MODE, key)));
      for (End end : List.of(server, client)) {
        end.run(() -> end.connection().setupCompression(threshold, true));
        Channel channel = end.channel().get();
        System.out.println(end.name() + " pipeline: " + channel.pipeline().names());
        System.out.println(end.name() + " events: " + end.events());
      }

      for (String word : packets) {
        byte[] packet = packet(word);
        ChannelFuture sent = client.connection().send(Unpooled.wrappedBuffer(packet.clone()));
        sent.awaitUninterruptibly(WAIT_SECONDS, TimeUnit.SECONDS);
        Throwable sendError = sent.cause();
        Channel clientChannel = client.channel().get();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        byte[] back = null;
        while (back == null && sendError == null && clientChannel.isActive()
            && System.nanoTime() < deadline) {
          back = client.received().poll(50, TimeUnit.MILLISECONDS);
        }
        if (back == null) {
          for (End end : List.of(client, server)) {
            Throwable error = end == client && sendError != null ? sendError : end.error().get();
            if (error != null) {
              System.out.println(end.name() + " error: " + error);
            }
          }
          System.out.println("packet of " + packet.length + " bytes did not come back");
          return false;
        }
        System.out.println("sent " + packet.length + " bytes, got " + back.length
            + " bytes back, same: " + Arrays.equals(packet, back));
      }
      return true;
    } finally {
      listener.close().sync();
    }
  }

  private static byte[] packet(String word) {
    if (!word.matches("\\d+")) {
      return word.getBytes(StandardCharsets.UTF_8);
    }
    byte[] packet = new byte[Integer.parseInt(word)];
    for (int i = 0; i < packet.length; i++) {
      packet[i] = (byte) (i % 64);
    }
    return packet;
  }
}
