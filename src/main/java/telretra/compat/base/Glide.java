/*
 * Moves an entity toward a target position and rotation in equal shares. moveTo stores the target
 * and arms a step count, and each interpolate call then closes part of the remaining gap until the
 * count runs out.
 */
package telretra.compat.base;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** End-to-end interpolation over a fixed number of steps, applied through setPos, setYRot and setXRot. */
public final class Glide implements Glider {
    private final Entity entity;
    private int length;
    private int steps;
    private double x, y, z;
    private float yaw, pitch;

    public Glide(Entity entity, int length) {
        this.entity = entity;
        this.length = Math.max(1, length);
    }

    @Override
    public void setLength(int ticks) {
        this.length = Math.max(1, ticks);
    }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.steps = length;
    }

    @Override
    public void interpolate() {
        if (steps <= 0) return;
        // Taking 1/steps of what remains lands exactly on the target: with three steps the calls
        // cover 1/3, then 1/2, then all of the gap.
        double delta = 1.0 / steps;
        entity.setPos(
            Mth.lerp(delta, entity.getX(), x),
            Mth.lerp(delta, entity.getY(), y),
            Mth.lerp(delta, entity.getZ(), z));
        float currentYaw = entity.getYRot();
        float currentPitch = entity.getXRot();
        // wrapDegrees takes the short way round: going from 170 toward -170, the difference of
        // -340 wraps to 20.
        entity.setYRot(currentYaw + (float) (Mth.wrapDegrees(yaw - currentYaw) * delta));
        entity.setXRot(currentPitch + (float) (Mth.wrapDegrees(pitch - currentPitch) * delta));
        steps--;
    }
}
