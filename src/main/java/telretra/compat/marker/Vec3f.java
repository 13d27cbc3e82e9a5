package telretra.compat.marker;

/** A float vector, for marker offsets and scales. */
public record Vec3f(float x, float y, float z) {
  /**
   * No offset; as a scale, it shrinks the marker to nothing.
   */
  public static final Vec3f ZERO = new Vec3f(0, 0, 0);
}
