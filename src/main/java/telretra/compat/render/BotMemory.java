package telretra.compat.render;

import org.jspecify.annotations.Nullable;

import telretra.common.automaton.VisualState;

/**
 * What the renderer remembers of one bot from the frame before: when its behaviour last changed,
 * when it last began to cheer, and how far its walk has eased in. Ages are in ticks, fractional.
 */
public final class BotMemory {

    /** Ticks the walk takes to ease fully in, or out. */
    static final float WALK_RAMP_TICKS = 4;

    /** An edge never seen. */
    private static final float NEVER = Float.NaN;

    private final VisualState visual;
    private final boolean cheered;
    private final float changedAt;
    private final float cheeredAt;
    private final float walkAt;
    private final float walkThen;
    /**
     * Whether the bot moved at walkAt; it sets which way walk eases from there.
     */
    private final boolean moving;

    private BotMemory(VisualState visual, boolean cheered, float changedAt, float cheeredAt, float walkAt,
                      float walkThen, boolean moving) {
        this.visual = visual;
        this.cheered = cheered;
        this.changedAt = changedAt;
        this.cheeredAt = cheeredAt;
        this.walkAt = walkAt;
        this.walkThen = walkThen;
        this.moving = moving;
    }

    /**
     * The memory after a frame at {@code age}. A first sight ({@code previous} null) sees no edge,
     * so a bot met while already cheering shows no cheer.
     */
    public static BotMemory next(@Nullable BotMemory previous, float age, VisualState visual, boolean cheered,
                                 boolean moved) {
        if (previous == null) {
            // First sight: no edge is seen, so both edge times are NEVER, and the walk starts at 0
            // from this age.
            return new BotMemory(visual, cheered, NEVER, NEVER, age, 0, moved);
        }
        // Edge times move only on an edge: a change of visual, or cheered turning from false to
        // true. walkThen takes the walk at this age under the old moving flag, so a turn from
        // walking to standing eases out from where the walk had reached.
        return new BotMemory(visual, cheered,
                visual != previous.visual ? age : previous.changedAt,
                cheered && !previous.cheered ? age : previous.cheeredAt,
                age, previous.walk(age), moved);
    }

    public VisualState visual() {
        return visual;
    }

    /** Ticks since the behaviour changed; {@link Float#MAX_VALUE} when no change was seen. */
    public float sinceChange(float age) {
        return since(changedAt, age);
    }

    /** Ticks since the bot began to cheer; {@link Float#MAX_VALUE} when it was not seen to. */
    public float sinceCheer(float age) {
        return since(cheeredAt, age);
    }

    /** How much the bot walks, from 0 to 1: it eases in while the bot moves and out while it stands. */
    public float walk(float age) {
        // Example: walkThen 0.25 while moving, 2 ticks later, gives 0.25 + 2 / 4 = 0.75; while
        // standing, it gives 0.25 - 0.5, clamped to 0.
        float eased = walkThen + (moving ? 1 : -1) * (age - walkAt) / WALK_RAMP_TICKS;
        return Math.clamp(eased, 0f, 1f);
    }

    private static float since(float at, float age) {
        // NEVER is NaN, which equals nothing, so it must be tested with isNaN.
        return Float.isNaN(at) ? Float.MAX_VALUE : age - at;
    }
}
