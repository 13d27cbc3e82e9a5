package telretra.content.runtime;

import java.util.List;

import telretra.content.ContentId;

/**
 * An automaton's hardware and its type — everything about it that is a value rather than
 * live execution.
 *
 * <p>{@link #type()} is the structural {@link ContentId} used for definition resolution, and
 * the guest side lives behind the interpreter-facing {@link ExecutionUnit}.
 */
public record AutomatonModel(ContentId type, Hardware hardware) {

    /**
     * Fixed hardware: CPU tier, RAM ceiling, sensor radius, antenna range and speed tier.
     * Immutable.
     */
    public record Hardware(
            CpuTier cpu, long ramBytes, int sensorRadius, int antennaRange, int speedTier) {

        /** Default sensor radius, in blocks. */
        public static final int DEFAULT_SENSOR_RADIUS = 8;

        /** Speed tiers; tier n runs at {@code SPEED_PERCENT[n-1]}% speed. */
        public static final List<Integer> SPEED_PERCENT = List.of(100, 150, 200, 300);

        /**
         * @throws IllegalArgumentException on a non-positive RAM size, a negative radius, or a
         *     speed tier outside the shipped list
         */
        public Hardware {
            // The checks run before the fields are assigned, so a Hardware that breaks these
            // ranges never exists.
            if (ramBytes <= 0) {
                throw new IllegalArgumentException("RAM size must be positive, got " + ramBytes);
            }
            if (sensorRadius < 0 || antennaRange < 0) {
                throw new IllegalArgumentException(
                        "Sensor radius and antenna range must not be negative");
            }
            // Tiers are 1-based; the valid range follows the list length, so adding a speed entry
            // widens it without touching this check.
            if (speedTier < 1 || speedTier > SPEED_PERCENT.size()) {
                throw new IllegalArgumentException(
                        "Motor tier must be 1 to "
                                + SPEED_PERCENT.size()
                                + ", got "
                                + speedTier);
            }
        }

        /** Hardware at speed tier 1. */
        public Hardware(CpuTier cpu, long ramBytes, int sensorRadius, int antennaRange) {
            this(cpu, ramBytes, sensorRadius, antennaRange, 1);
        }

        /** Shipped minimal hardware: the given CPU tier, the given user RAM in KiB, and the default short radius. */
        public static Hardware of(CpuTier cpu, long ramKib) {
            // KiB are turned into bytes, so a ramKib of 0 or less fails the positive-RAM check.
            // The antenna range is 0, and the speed tier is 1.
            return new Hardware(cpu, ramKib * 1024, DEFAULT_SENSOR_RADIUS, 0, 1);
        }

        /** The speed scaling of this unit's current tier, in percent (100 at tier 1). */
        public int speedPercent() {
            return SPEED_PERCENT.get(speedTier - 1);
        }

        /**
         * Scale an action's tick cost by a speed percentage: more speed → fewer ticks, never
         * below one tick. Pure integer math, so dispatch stays deterministic.
         */
        public static int scaleTicks(int ticks, int percent) {
            // The long arithmetic keeps ticks * 100 from overflowing, and the ceiling rounds up.
            // Example: 4 ticks at 300% gives ceil(400/300) = 2 ticks. A percent of 0 throws
            // ArithmeticException.
            return (int) Math.max(1L, Math.ceilDiv((long) ticks * 100L, percent));
        }
    }
}
