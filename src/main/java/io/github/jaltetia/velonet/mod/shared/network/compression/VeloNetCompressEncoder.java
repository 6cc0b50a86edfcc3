/*
 * Replaces vanilla packet compression with an encoder backed by a VelocityCompressor. Writes to an
 * inactive channel may be dropped before encoding. Each packet is then written as a VarInt length
 * followed by its data, and only packets at or above the threshold are deflated. Packets over the
 * decoder's shared cap are refused.
 */
package io.github.jaltetia.velonet.mod.shared.network.compression;

import com.google.common.base.Preconditions;
import com.velocitypowered.natives.compression.VelocityCompressor;
import com.velocitypowered.natives.util.MoreByteBufUtils;

import io.github.jaltetia.velonet.mod.shared.network.util.PipelineUtil;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.VarInt;

public class VeloNetCompressEncoder extends CompressionEncoder {
    private int threshold;
    private final VelocityCompressor compressor;

    public VeloNetCompressEncoder(int threshold, VelocityCompressor compressor) {
        super(threshold);
        this.threshold = threshold;
        this.compressor = Preconditions.checkNotNull(compressor, "compressor");

        // The superclass's JDK Deflater is ended because encode only deflates through the
        // compressor.
        if (deflater != null) {
            deflater.end();
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // When the helper reports it has dealt with the write, the superclass encode is skipped.
        if (PipelineUtil.dropWriteIfInactive(ctx, msg, promise)) {
            return;
        }
        super.write(ctx, msg, promise);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        int uncompressedLength = msg.readableBytes();
        int maxCap = VeloNetCompressDecoder.getMaxUncompressedCap();

        // Uses the decoder's cap, so this side never sends a packet larger than it would accept.
        if (uncompressedLength > maxCap) {
            throw new IllegalArgumentException("Packet too big (is " + uncompressedLength + ", should be less than " + maxCap + ")");
        }

        // With threshold 256, a 100-byte packet is written as VarInt 0 followed by its 100 raw
        // bytes.
        if (uncompressedLength == 0 || uncompressedLength < this.threshold) {
            VarInt.write(out, 0);
            out.writeBytes(msg);
        } else {
            // The original length comes before the deflated bytes so the decoder can size its
            // output buffer.
            VarInt.write(out, uncompressedLength);
            ByteBuf compatibleIn;
            try {
                compatibleIn = PipelineUtil.ensureCompatibleSingleBuffer(ctx.alloc(), this.compressor, msg);
            } catch (Exception e) {
                throw new EncoderException("Failed to ensure compatible buffer for compression", e);
            }
            try {
                this.compressor.deflate(compatibleIn, out);
            } catch (Exception e) {
                throw new EncoderException("Failed to deflate packet payload", e);
            } finally {
                compatibleIn.release();
            }
        }
    }

    @Override
    protected ByteBuf allocateBuffer(ChannelHandlerContext ctx, ByteBuf msg, boolean preferDirect) throws Exception {
        // The buffer starts at the packet size plus 32 bytes, leaving room for the VarInt header,
        // which is at most 5 bytes.
        int initialBufferSize = msg.readableBytes() + 32;
        return MoreByteBufUtils.preferredBuffer(ctx.alloc(), this.compressor, initialBufferSize);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        // Superclass cleanup runs first, and only then is the compressor closed.
        super.handlerRemoved(ctx);
        this.compressor.close();
    }

    @Override
    public void setThreshold(int threshold) {
        super.setThreshold(threshold);
        this.threshold = threshold;
    }
}
