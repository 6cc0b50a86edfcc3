/*
 * Replaces vanilla packet decompression with a decoder backed by a VelocityCompressor. Each frame
 * starts with a VarInt holding the uncompressed length. Zero means the rest is passed on
 * unchanged, while any other value is checked against the threshold, a size cap and a DEFLATE
 * ratio bound, then inflated into a new buffer. The size cap is fixed once per class load from
 * system properties and, if present, the PacketFixer config. The encoder reads this same cap
 * through getMaxUncompressedCap. The compressor belongs to this handler and is closed when the
 * handler is removed.
 */
package io.github.jaltetia.velonet.mod.shared.network.compression;

import com.google.common.base.Preconditions;
import com.velocitypowered.natives.compression.VelocityCompressor;
import com.velocitypowered.natives.util.MoreByteBufUtils;

import io.github.jaltetia.velonet.mod.shared.network.util.PipelineUtil;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.VarInt;

public class VeloNetCompressDecoder extends CompressionDecoder {
    private static final int MAXIMUM_UNCOMPRESSED_LENGTH = 1 << 23;
    private static final int HARD_MAXIMUM_UNCOMPRESSED_LENGTH = 1 << 27;
    private static final int ABSOLUTE_MAX_CAP = 1 << 28;
    private static final int COMPRESSION_FRAME_OVERHEAD = 65536;

    private static final int CACHED_MAX_UNCOMPRESSED_CAP;
    private static final int CACHED_MAX_FRAME_CAP;

    static {
        // PacketFixer is looked up by reflection so the decoder still works without it; any lookup
        // failure leaves the method null.
        Method packetFixerDecoderSizeMethod = null;
        try {
            Class<?> configCls = Class.forName("dev.tonimatas.packetfixer.util.Config");
            packetFixerDecoderSizeMethod = configCls.getMethod("getDecoderSize");
        } catch (Throwable ignored) {
        }

        // The default cap is 1<<23 (8388608 bytes), and either system property raises it to 1<<27
        // (134217728).
        int cap = (Boolean.getBoolean("velonet.permit-oversized-packets") || Boolean.getBoolean("krypton.permit-oversized-packets")) ? HARD_MAXIMUM_UNCOMPRESSED_LENGTH : MAXIMUM_UNCOMPRESSED_LENGTH;
        if (packetFixerDecoderSizeMethod != null) {
            try {
                Object result = packetFixerDecoderSizeMethod.invoke(null);
                if (result instanceof Integer intVal) {
                    // A PacketFixer size of zero or less lifts the cap to 1<<28. For example, 1000
                    // becomes 8388608 after clamping and 1<<30 becomes 268435456.
                    if (intVal <= 0) {
                        cap = ABSOLUTE_MAX_CAP;
                    } else {
                        // Clamp intVal between MAXIMUM_UNCOMPRESSED_LENGTH and ABSOLUTE_MAX_CAP
                        cap = Math.clamp(intVal, MAXIMUM_UNCOMPRESSED_LENGTH, ABSOLUTE_MAX_CAP);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        CACHED_MAX_UNCOMPRESSED_CAP = cap;
        // The frame cap adds 65536 bytes of overhead, so the default gives 8454144.
        CACHED_MAX_FRAME_CAP = cap + COMPRESSION_FRAME_OVERHEAD;
    }

    /**
     * Kept apart from the superclass copies so decode can read them; setThreshold keeps both in
     * step.
     */
    private int threshold;
    private boolean validateDecompressed;
    private final VelocityCompressor compressor;

    public VeloNetCompressDecoder(int threshold, boolean validateDecompressed, VelocityCompressor compressor) {
        super(threshold, validateDecompressed);
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
        this.compressor = Preconditions.checkNotNull(compressor, "compressor");

        // The superclass's JDK Inflater is ended here because decode only inflates through the
        // compressor.
        if (inflater != null) {
            inflater.end();
        }
    }

    public static int getMaxUncompressedCap() {
        return CACHED_MAX_UNCOMPRESSED_CAP;
    }

    public static int getMaxFrameCap() {
        return CACHED_MAX_FRAME_CAP;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (!in.isReadable()) {
            return;
        }

        int claimedUncompressedLength = VarInt.read(in);
        if (claimedUncompressedLength == 0) {
            // A zero length marks an uncompressed packet; a retained slice of the rest is passed
            // on without copying.
            out.add(in.readRetainedSlice(in.readableBytes()));
            return;
        }

        if (claimedUncompressedLength < 0) {
            throw new DecoderException("Badly compressed packet - negative uncompressed length of " + claimedUncompressedLength);
        }
        if (!in.isReadable()) {
            throw new DecoderException("Badly compressed packet - missing compressed payload for length " + claimedUncompressedLength);
        }

        int maxCap = getMaxUncompressedCap();
        if (validateDecompressed) {
            // Only with validation on does a compressed packet have to be at least the threshold
            // and no larger than the cap.
            if (claimedUncompressedLength < this.threshold) {
                throw new DecoderException("Badly compressed packet - size of " + claimedUncompressedLength
                        + " is below server threshold of " + this.threshold);
            }
            if (claimedUncompressedLength > maxCap) {
                throw new DecoderException("Badly compressed packet - size of " + claimedUncompressedLength
                        + " is larger than protocol maximum of " + maxCap);
            }
        } else {
            // Without validation the limit is at least 1<<27, whatever the configured cap is.
            int unvalidatedCap = Math.max(HARD_MAXIMUM_UNCOMPRESSED_LENGTH, maxCap);
            if (claimedUncompressedLength > unvalidatedCap) {
                throw new DecoderException("Badly compressed packet - size of " + claimedUncompressedLength
                        + " exceeds hard limit of " + unvalidatedCap);
            }
        }

        // DEFLATE expands at most about 1032:1, so 100 compressed bytes allow 100*1032+1024 =
        // 104224. The long cast stops the product from overflowing int.
        if (claimedUncompressedLength > (long) in.readableBytes() * 1032 + 1024) {
            throw new DecoderException("Badly compressed packet - claimed size " + claimedUncompressedLength
                    + " exceeds theoretical DEFLATE maximum for " + in.readableBytes() + " compressed bytes");
        }

        // The returned buffer is released in the outer finally, whether or not inflation succeeds.
        ByteBuf compatibleIn = PipelineUtil.ensureCompatibleSingleBuffer(ctx.alloc(), this.compressor, in);
        try {
            // The output is sized to the checked claimed length, so the allocation is bounded by
            // the limits above.
            ByteBuf uncompressed = MoreByteBufUtils.preferredBuffer(ctx.alloc(), this.compressor, claimedUncompressedLength);
            boolean added = false;
            try {
                this.compressor.inflate(compatibleIn, uncompressed, claimedUncompressedLength);
                if (uncompressed.readableBytes() != claimedUncompressedLength) {
                    throw new DecoderException("Badly compressed packet - uncompressed size "
                            + uncompressed.readableBytes() + " does not match claimed size " + claimedUncompressedLength);
                }
                out.add(uncompressed);
                added = true;
                // The input was read through compatibleIn, so in is marked consumed here;
                // otherwise ByteToMessageDecoder reports that decode read nothing but produced a
                // message.
                in.skipBytes(in.readableBytes());
            } finally {
                // The output buffer is released unless it was handed on, so a failed inflate or
                // size check does not leak it.
                if (!added) {
                    uncompressed.release();
                }
            }
        } finally {
            compatibleIn.release();
        }
    }

    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) throws Exception {
        // The compressor is closed on removal, so this handler must not be reused once it leaves a
        // pipeline.
        this.compressor.close();
    }

    @Override
    public void setThreshold(int threshold, boolean validateDecompressed) {
        super.setThreshold(threshold, validateDecompressed);
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
    }
}
