// Plain stand-in for the host library's PoseStack.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of 3D transforms; a push copies the top, a pop drops it. */
public class PoseStack {
	/**
	 * Only the pose matrix is kept; Minecraft's PoseStack also keeps a normal matrix.
	 */
	private final Deque<Matrix4f> poses = new ArrayDeque<>();

	public PoseStack() { poses.push(new Matrix4f()); }

	public void pushPose() { poses.push(new Matrix4f(poses.getFirst())); }

	public void popPose() { poses.pop(); }

	public Matrix4f pose() { return poses.getFirst(); }

	public void translate(double x, double y, double z) { pose().translate((float) x, (float) y, (float) z); }

	public void scale(float x, float y, float z) { pose().scale(x, y, z); }

	public void mulPose(Quaternionfc rotation) { pose().rotate(rotation); }
}
