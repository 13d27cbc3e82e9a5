// Plain stand-in for the host's Stat.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}
