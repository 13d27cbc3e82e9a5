// Plain stand-in for the host's MeshDefinition.
package net.minecraft.client.model.geom.builders;

public final class MeshDefinition {
	private final PartDefinition root = new PartDefinition(PartPose.ZERO);

	public PartDefinition getRoot() { return root; }
}
