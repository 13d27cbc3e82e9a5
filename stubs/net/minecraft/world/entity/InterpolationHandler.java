// Plain stand-in for the host's InterpolationHandler.
package net.minecraft.world.entity;

/**
 * The client's glide toward the server's last position. In the stand-in both sides share one
 * entity, so there is no gap to glide over and a step does nothing.
 */
public final class InterpolationHandler {
	private final Entity entity;
	private int length;

	public InterpolationHandler(Entity entity, int length) {
		this.entity = entity;
		this.length = length;
	}

	public void setInterpolationLength(int ticks) { length = ticks; }

	public void interpolate() {}
}
