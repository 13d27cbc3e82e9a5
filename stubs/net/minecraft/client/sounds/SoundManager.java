// Plain stand-in for the host's SoundManager.
package net.minecraft.client.sounds;

/** Plays nothing. */
public class SoundManager {}
