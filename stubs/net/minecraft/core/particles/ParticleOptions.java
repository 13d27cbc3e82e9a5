// Plain stand-in for the host's ParticleOptions.
package net.minecraft.core.particles;

public interface ParticleOptions {}
