// Plain stand-in for the host's EntityDataAccessor.
package net.minecraft.network.syncher;

/** The key of one synced entity value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
