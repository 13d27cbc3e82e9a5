// Plain stand-in for the host's SimpleParticleType.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {}
