// Plain stand-in for the host's NarratedElementType.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
