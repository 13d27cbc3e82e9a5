// Plain stand-in for the host's ParticleTypes; particles are taken, never shown.
package net.minecraft.core.particles;

public final class ParticleTypes {
	public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
	public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
	public static final SimpleParticleType HEART = new SimpleParticleType("heart");
	public static final SimpleParticleType NOTE = new SimpleParticleType("note");
	public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");

	private ParticleTypes() {}
}
