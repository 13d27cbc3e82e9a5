package telretra.editor.client;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import telretra.common.automaton.VisualState;
import telretra.content.ContentId;

/**
 * A bot&#39;s live facts reduced to what a model pose needs: current behavior, brief
 * reactions, movement, and the kits that decide which hardware is worn.
 */
public final class BotLook {
    /** Ticks a reaction is shown. */
    public static final float REACTION_TICKS = 16;

    /** Age in ticks. */
    public float age;

    /** Worn hardware, matched by content id path. */
    public enum Kit {
        MINER,
        BUILDER,
        FARMER;

        /** The kits whose lowercased names match the ids&#39; paths. */
        public static Set<Kit> of(Collection<ContentId> ids) {
            var kits = EnumSet.noneOf(Kit.class);
            for (var id : ids)
                for (var kit : values())
                    if (kit.name().toLowerCase(Locale.ROOT).equals(id.path())) kits.add(kit);
            return kits;
        }
    }

    /** Faces the bot shows, each with its texture slice. */
    public enum Face {
        /**
         * Slices are 8 wide on two rows, 24 and 29, matching the 8 by 5 face box.
         */
        HAPPY(0, 24),
        BLINK(8, 24),
        JOY(16, 24),
        FOCUS(24, 24),
        LOAD_1(32, 24),
        LOAD_2(40, 24),
        LOAD_3(48, 24),
        ERROR(56, 24),
        ALERT(0, 29),
        HOT(8, 29),
        SLEEP(16, 29);

        private final int u, v;

        Face(int u, int v) {
            this.u = u;
            this.v = v;
        }

        /** Slice origin in the texture, where the face model&#39;s texOffs must land */
        public int u() {
            return u;
        }

        public int v() {
            return v;
        }

        /** The face part&#39;s name in the layer */
        public String part() {
            // Must match the face part names in the layer; BotPose requires every one.
            return "face_" + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The current behavior; a new bot is idle. */
    public VisualState visual = VisualState.IDLE;
    /**
     * Ticks since the behavior last changed; the maximum value reads as no recent change, so no
     * reaction shows.
     */
    public float sinceChange = Float.MAX_VALUE;
    public float sinceCheer = Float.MAX_VALUE;

    /** How much the bot walks; animations multiply their swing amplitude by it. */
    public float walk;
    public Set<Kit> kits = EnumSet.noneOf(Kit.class);

    /** The face this behavior and its reactions wear at {@code age} */
    public static Face face(VisualState visual, float age, boolean cheering) {
        if (cheering) return Face.JOY;
        return switch (visual) {
            // Blinks 3 ticks out of every 80.
            case IDLE, RUNNING -> (int) age % 80 < 3 ? Face.BLINK : Face.HAPPY;
            // Each loading frame lasts 3 ticks, the three cycling every 9.
            case COMPILING -> switch ((int) (age / 3) % 3) {
                case 0 -> Face.LOAD_1;
                case 1 -> Face.LOAD_2;
                default -> Face.LOAD_3;
            };
            case DIGGING, WORKING -> Face.FOCUS;
            case COMPILE_ERROR, FAULTED -> Face.ERROR;
            case EMERGENCY_STOP -> Face.ALERT;
            case PAUSED -> Face.SLEEP;
            case OVERHEATED, THROTTLED -> Face.HOT;
        };
    }

    /** Whether the idle bot is within a cheer reaction */
    public boolean cheering() {
        return visual == VisualState.IDLE && reacting(sinceCheer);
    }

    /** Whether an edge this many ticks old is still being shown */
    static boolean reacting(float since) {
        // Negative ages are not shown, so an edge stamped after the frame's age shows nothing.
        return since >= 0 && since < REACTION_TICKS;
    }
}
