// Plain stand-in for the host's LayerDefinition.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A model's parts with the size of its texture. */
public final class LayerDefinition {
	private final MeshDefinition mesh;

	private LayerDefinition(MeshDefinition mesh) { this.mesh = mesh; }

	/**
	 * Texture size is dropped, unlike Minecraft.
	 */
	public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
		return new LayerDefinition(mesh);
	}

	public ModelPart bakeRoot() { return mesh.getRoot().bake(); }
}
