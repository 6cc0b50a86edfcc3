/*
 * Compression gets three events covering its whole life, while encryption has only one, for being
 * switched on.
 */
package me.steinborn.krypton.mod.shared.misc;

/**
 * Fired as user events down the channel pipeline when the mod changes it, for other mods to react
 * to.
 */
public enum KryptonPipelineEvent {
    COMPRESSION_ENABLED,
    COMPRESSION_THRESHOLD_UPDATED,
    COMPRESSION_DISABLED,
    ENCRYPTION_ENABLED
}
