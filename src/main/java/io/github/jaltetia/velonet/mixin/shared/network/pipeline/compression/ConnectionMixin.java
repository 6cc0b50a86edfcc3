/*
 * Replaces Connection.setupCompression. A non-negative threshold updates existing VeloNet
 * compression handlers in place, or installs new ones backed by a native Velocity compressor after
 * "splitter" and "prepender". A negative threshold removes both handlers. When ViaFabricPlus
 * handlers are present, they are then moved after the compression handlers. Krypton pipeline
 * events are fired last, so listeners see the final order, and the original method is always
 * cancelled.
 */
package io.github.jaltetia.velonet.mixin.shared.network.pipeline.compression;

import com.velocitypowered.natives.compression.VelocityCompressor;
import com.velocitypowered.natives.util.Natives;

import io.github.jaltetia.velonet.mod.shared.network.compression.VeloNetCompressDecoder;
import io.github.jaltetia.velonet.mod.shared.network.compression.VeloNetCompressEncoder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.util.List;
import java.util.function.Function;

import me.steinborn.krypton.mod.shared.misc.KryptonPipelineEvent;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public class ConnectionMixin {
    /**
     * Checked once when the class initialises. Any failure of the check counts as not loaded.
     */
    @Unique
    private static final boolean HAS_VIAFABRICPLUS = isViaFabricPlusLoaded();

    @Shadow
    private Channel channel;

    @Inject(method = "setupCompression", at = @At("HEAD"), cancellable = true)
    public void setupCompression(int threshold, boolean validateDecompressed, CallbackInfo ci) {
        // Without a channel there is no pipeline to change, so the call is simply cancelled.
        if (this.channel == null) {
            ci.cancel();
            return;
        }

        ChannelPipeline pipeline = this.channel.pipeline();

        // Negative thresholds go to the cleanup branch.
        if (threshold >= 0) {
            boolean added = false;
            boolean updated = false;

            // Decompression
            ChannelHandler decompressHandler = pipeline.get("decompress");
            // Reusing the existing decoder only changes its settings and allocates no new native
            // compressor.
            if (decompressHandler instanceof VeloNetCompressDecoder kryptonDecoder) {
                kryptonDecoder.setThreshold(threshold, validateDecompressed);
                updated = true;
            } else {
                if (decompressHandler != null) {
                    // Netty refuses a duplicate handler name, so a foreign handler under this name
                    // is removed before the new one is added.
                    pipeline.remove("decompress");
                }
                installCompressorHandler(
                        pipeline,
                        "splitter",
                        "decompress",
                        compressor -> new VeloNetCompressDecoder(threshold, validateDecompressed, compressor));
                added = true;
            }

            // Compression
            ChannelHandler compressHandler = pipeline.get("compress");
            if (compressHandler instanceof VeloNetCompressEncoder kryptonEncoder) {
                kryptonEncoder.setThreshold(threshold);
                updated = true;
            } else {
                if (compressHandler != null) {
                    pipeline.remove("compress");
                }
                // Outbound data runs from tail to head, so placing compress after prepender
                // compresses packets before they are length-prefixed.
                installCompressorHandler(
                        pipeline,
                        "prepender",
                        "compress",
                        compressor -> new VeloNetCompressEncoder(threshold, compressor));
                added = true;
            }

            // Done before the events so that listeners observe the reordered pipeline.
            reorderForViaFabricPlus(pipeline);

            // Fire events
            if (updated) {
                // If one handler was updated and the other newly installed, both this event and
                // COMPRESSION_ENABLED fire.
                pipeline.fireUserEventTriggered(KryptonPipelineEvent.COMPRESSION_THRESHOLD_UPDATED);
            }
            if (added) {
                // With ViaFabricPlus loaded, only fire once its handlers are present in the pipeline.
                boolean hasViaHandlers = pipeline.context("via-decoder") != null && pipeline.context("via-encoder") != null;
                // With ViaFabricPlus loaded but its handlers still absent, no enable event is
                // fired here.
                if (!HAS_VIAFABRICPLUS || hasViaHandlers) {
                    pipeline.fireUserEventTriggered(KryptonPipelineEvent.COMPRESSION_ENABLED);
                }
            }
        } else {
            // Cleanup
            if (pipeline.context("decompress") != null) {
                pipeline.remove("decompress");
            }
            if (pipeline.context("compress") != null) {
                pipeline.remove("compress");
            }
            // Fires even when neither handler was present.
            pipeline.fireUserEventTriggered(KryptonPipelineEvent.COMPRESSION_DISABLED);
        }

        ci.cancel();
    }

    @Unique
    private static void installCompressorHandler(
            ChannelPipeline pipeline,
            String afterName,
            String handlerName,
            Function<VelocityCompressor, ChannelHandler> handlerFactory) {
        // Each handler gets its own compressor. It is closed only if building or inserting the
        // handler throws, and otherwise stays with the handler.
        VelocityCompressor compressor = Natives.compress.get().create(4);
        boolean attached = false;
        try {
            ChannelHandler handler = handlerFactory.apply(compressor);
            // If the anchor handler is missing, the new handler goes at the head of the pipeline
            // instead.
            if (pipeline.context(afterName) != null) {
                pipeline.addAfter(afterName, handlerName, handler);
            } else {
                pipeline.addFirst(handlerName, handler);
            }
            attached = true;
        } finally {
            if (!attached) {
                compressor.close();
            }
        }
    }

    @Unique
    private static void reorderForViaFabricPlus(ChannelPipeline pipeline) {
        // Only acts when at least one ViaFabricPlus handler exists.
        if (pipeline.context("via-decoder") == null && pipeline.context("via-encoder") == null) {
            return;
        }

        ensureAfter(pipeline, "decompress", "via-decoder");
        ensureAfter(pipeline, "compress", "via-encoder");
        ensureAfter(pipeline, "via-decoder", "via-flow-control");
    }

    @Unique
    private static void ensureAfter(ChannelPipeline pipeline, String anchorName, String targetName) {
        // Moves the target to just after the anchor only when it currently sits before it. For
        // example, [splitter, via-decoder, decompress] becomes [splitter, decompress,
        // via-decoder].
        ChannelHandlerContext targetCtx = pipeline.context(targetName);
        if (pipeline.context(anchorName) == null || targetCtx == null) {
            return;
        }

        List<String> names = pipeline.names();
        int anchorIdx = names.indexOf(anchorName);
        int targetIdx = names.indexOf(targetName);
        if (anchorIdx == -1 || targetIdx == -1 || targetIdx >= anchorIdx) {
            return;
        }

        ChannelHandler existing = targetCtx.handler();
        ChannelHandler toInsert = existing;
        // Netty will not re-add a non-sharable handler instance, so a fresh one is built with a
        // no-arg constructor. If that fails, nothing has been removed yet and the order is left as
        // is.
        if (existing instanceof ChannelHandlerAdapter adapter && !adapter.isSharable()) {
            try {
                toInsert = existing.getClass().getConstructor().newInstance();
            } catch (Throwable ignored) {
                // Give up on reordering.
                return;
            }
        }

        // The handler is re-added only if removal succeeded and the anchor is still there.
        if (pipeline.remove(targetName) != null && pipeline.context(anchorName) != null) {
            pipeline.addAfter(anchorName, targetName, toInsert);
        }
    }

    @Unique
    private static boolean isViaFabricPlusLoaded() {
        try {
            return FabricLoader.getInstance().isModLoaded("viafabricplus");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
