// Plain stand-in for the host's InputQuirks.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public final class InputQuirks {
	/** The modifier of edit shortcuts such as copy and paste: Cmd on macOS, else Ctrl. */
	public static final int EDIT_SHORTCUT_KEY_MODIFIER =
		System.getProperty("os.name", "").startsWith("Mac") ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL;

	private InputQuirks() {}
}
