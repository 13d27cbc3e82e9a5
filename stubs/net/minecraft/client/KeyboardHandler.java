// Plain stand-in for the host's KeyboardHandler.
package net.minecraft.client;

/** Holds the clipboard in memory. */
public class KeyboardHandler {
	/**
	 * The host uses the system clipboard.
	 */
	private String clipboard = "";

	public String getClipboard() { return clipboard; }

	public void setClipboard(String text) { clipboard = text; }
}
