// Plain stand-in for the host's StatFormatter.
package net.minecraft.stats;

public enum StatFormatter { DEFAULT, TIME }
