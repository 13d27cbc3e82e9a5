// Plain stand-in for the host's CubeListBuilder.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.core.Direction;

/** The boxes of a part; the stand-in draws no geometry, so it keeps none. */
public final class CubeListBuilder {
	private CubeListBuilder() {}

	public static CubeListBuilder create() { return new CubeListBuilder(); }

	/** Where the next box's texture starts. */
	public CubeListBuilder texOffs(int u, int v) { return this; }

	public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { return this; }

	/** A box with only the given faces. */
	public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, Set<Direction> faces) {
		return this;
	}
}
