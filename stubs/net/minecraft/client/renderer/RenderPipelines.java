// Plain stand-in for the host's RenderPipelines.
package net.minecraft.client.renderer;

/** How a GUI texture is drawn. */
public enum RenderPipelines { GUI_TEXTURED }
