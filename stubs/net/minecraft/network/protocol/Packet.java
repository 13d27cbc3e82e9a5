// Plain stand-in for the host's Packet.
package net.minecraft.network.protocol;

/** A message for a listener of type {@code T}. */
public interface Packet<T> {}
