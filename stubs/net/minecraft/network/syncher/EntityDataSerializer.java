// Plain stand-in for the host's EntityDataSerializer.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {}
