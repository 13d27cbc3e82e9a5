// Plain stand-in for the host's OverlayTexture.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	/** Neither the hurt tint nor the white flash. */
	public static final int NO_OVERLAY = 10 << 16;

	private OverlayTexture() {}
}
