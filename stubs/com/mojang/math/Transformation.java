// Plain stand-in for the host library's Transformation.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Translate, rotate, scale, rotate. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
	public static final Transformation IDENTITY =
		new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

	private static final Codec<Vector3f> VECTOR = Codec.FLOAT.listOf(3, 3)
		.xmap(v -> new Vector3f(v.get(0), v.get(1), v.get(2)), v -> List.of(v.x(), v.y(), v.z()));
	/**
	 * Reads only a four-float list in x, y, z, w order. The game's own quaternion codec also
	 * accepts an axis and angle object.
	 */
	private static final Codec<Quaternionf> QUATERNION = Codec.FLOAT.listOf(4, 4)
		.xmap(q -> new Quaternionf(q.get(0), q.get(1), q.get(2), q.get(3)), q -> List.of(q.x(), q.y(), q.z(), q.w()));

	public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(i -> i.group(
		VECTOR.fieldOf("translation").forGetter(Transformation::translation),
		QUATERNION.fieldOf("left_rotation").forGetter(Transformation::leftRotation),
		VECTOR.fieldOf("scale").forGetter(Transformation::scale),
		QUATERNION.fieldOf("right_rotation").forGetter(Transformation::rightRotation)
	).apply(i, Transformation::new));
}
