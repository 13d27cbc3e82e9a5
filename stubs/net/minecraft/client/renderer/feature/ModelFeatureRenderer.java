// Plain stand-in for the host's ModelFeatureRenderer.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
	private ModelFeatureRenderer() {}

	/** The cracks drawn over a block being broken. */
	public record CrumblingOverlay(int progress) {}
}
