// Plain stand-in for the host's SoundSource.
package net.minecraft.sounds;

/**
 * Fewer categories than the game's, which also has music, ambient and others.
 */
public enum SoundSource { MASTER, BLOCKS, NEUTRAL, PLAYERS }
