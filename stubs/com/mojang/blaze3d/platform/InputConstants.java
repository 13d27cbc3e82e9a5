// Plain stand-in for the host library's InputConstants.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
	/** No key: what an unbound key mapping holds. */
	public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN);

	private InputConstants() {}

	/**
	 * This Key holds only the code; the library's Key also carries a type and name.
	 */
	public record Key(int value) {
		public int getValue() { return value; }
	}
}
