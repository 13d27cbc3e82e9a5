package telretra.content.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One story mission: its arena and bots, what it asks for, its limits and its stars.
 *
 * @param act      the act it belongs to, from 1
 * @param order    its place within the act
 * @param requires the missions that must be completed before it opens
 * @param profile  the language profile id of its terminal, such as {@code act1.ch1}
 * @param codex    the codex entry its report links to; null when none
 * @param variants the runs it is judged on; the first is played live
 * @param solution the reference solution's file under the pack's content root; null when none
 */
public record Mission(
        ContentId id,
        MessageKey title,
        int act,
        int order,
        List<ContentId> requires,
        String profile,
        ContentId arena,
        @Nullable ContentId codex,
        List<Bot> bots,
        List<Objective> objectives,
        Constraints constraints,
        List<Star> stars,
        List<Variant> variants,
        List<MessageKey> hints,
        @Nullable String solution) {

    /**
     * One bot of the mission.
     *
     * @param spawn the arena spawn point it starts on
     * @param start its starter program's file under the pack's content root; null when none
     */
    public record Bot(
            ContentId type,
            String spawn,
            Map<ContentId, Integer> inventory,
            int cpuTier,
            long ramKib,
            @Nullable String start) {

        /**
         * Copied so the starting inventory cannot change after the bot is built. Null item ids or
         * counts are rejected.
         */
        public Bot {
            inventory = Map.copyOf(inventory);
        }
    }

    /** The run's limits and the arena regions it must keep out of or leave as they are. */
    public record Constraints(int maxTicks, List<String> forbiddenRegions, List<String> protectedRegions) {

        /**
         * Copied so the limits cannot change after they are built. Null region names are rejected.
         */
        public Constraints {
            forbiddenRegions = List.copyOf(forbiddenRegions);
            protectedRegions = List.copyOf(protectedRegions);
        }
    }

    /**
     * A star, earned by a successful run that stays within its limits; a limit of 0 is none.
     */
    public record Star(String id, MessageKey title, long maxTicks, long maxCycles, int maxLines) {}

    /** One run the mission is judged on; a null arena plays in the mission's own. */
    public record Variant(String id, @Nullable ContentId arena) {

        /**
         * With a null arena it plays in the mission's own arena.
         */
        public static final Variant DEFAULT = new Variant("default", null);
    }

    /**
     * All lists are copied so a mission never changes after it is built. A null element in any of
     * them is rejected.
     */
    public Mission {
        requires = List.copyOf(requires);
        bots = List.copyOf(bots);
        objectives = List.copyOf(objectives);
        stars = List.copyOf(stars);
        variants = List.copyOf(variants);
        hints = List.copyOf(hints);
    }

    /** The arena the variant plays in. */
    public ContentId arenaOf(Variant variant) {
        // The variant's own arena, when it names one, takes precedence over the mission's.
        return variant.arena() != null ? variant.arena() : arena;
    }
}
