// Plain stand-in for the host's EntityModel.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model posed from an entity's render state. */
public abstract class EntityModel<S> {
	private final ModelPart root;

	protected EntityModel(ModelPart root) { this.root = root; }

	public ModelPart root() { return root; }

	/** Puts every part back in its initial pose; subclasses pose from there. */
	public void setupAnim(S state) { root.getAllParts().forEach(ModelPart::resetPose); }
}
