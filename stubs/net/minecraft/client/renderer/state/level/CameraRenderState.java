// Plain stand-in for the host's CameraRenderState.
package net.minecraft.client.renderer.state.level;

/** Where the camera is for the frame. */
public class CameraRenderState {}
