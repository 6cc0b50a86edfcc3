/*
 * Takes over Connection.createFrameEncoder at its head and cancels it. Local connections still get
 * a new LocalFrameEncoder, while any other connection gets the shared MinecraftVarintPrepender.
 */
package io.github.jaltetia.velonet.mixin.shared.network.pipeline.prepender;

import io.github.jaltetia.velonet.mod.shared.network.pipeline.MinecraftVarintPrepender;
import io.netty.channel.ChannelOutboundHandler;

import net.minecraft.network.Connection;
import net.minecraft.network.LocalFrameEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Connection.class)
public class ConnectionMixin {
    @Inject(method = "createFrameEncoder", at = @At("HEAD"), cancellable = true)
    private static void velonet$createFrameEncoder(boolean local, CallbackInfoReturnable<ChannelOutboundHandler> cir) {
        // Every non-local connection gets the same prepender instance, so it is shared across
        // channels.
        cir.setReturnValue(local ? new LocalFrameEncoder() : MinecraftVarintPrepender.INSTANCE);
    }
}
