package telretra.content.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;
import telretra.lang.profile.Profiles;

/**
 * One side quest of the quest book. It is done either on an {@link Event} or when a bot's free
 * run meets its {@link Run}.
 *
 * @param icon     the item shown for it; null for the default
 * @param parents  the quests that must be done before it is open
 * @param tutorial whether it belongs to the first steps the quest book walks through
 * @param subject  the item the event must name; null for any
 * @param load     the items it asks the player to bring along
 * @param reward   the items it pays out
 * @param codex    the codex references it unlocks
 */
public record Quest(
        ContentId id,
        int order,
        MessageKey title,
        MessageKey text,
        @Nullable MessageKey hint,
        @Nullable ContentId icon,
        List<ContentId> parents,
        boolean tutorial,
        @Nullable Event event,
        @Nullable ContentId subject,
        @Nullable Run run,
        Map<ContentId, Integer> load,
        Map<ContentId, Integer> reward,
        List<ContentReference> codex) {

    /** What the game reports to the quest book. */
    public enum Event {
        /** A bot was placed. */
        PLACE_MINER,
        /** A code scroll was opened. */
        LEARN_CODE,
        /** A codex entry was read. */
        READ_CODEX,
        /** A program was loaded from a disk into a terminal. */
        COPY_CODE,
        /** A module or upgrade was installed; the subject is its item. */
        INSTALL
    }

    /** A goal for a bot's free run, judged in the arena's frame from its {@code bot} spawn. */
    public record Run(ContentId model, Arena arena, List<Objective> objectives) {

        public Run {
            // Copied so the run cannot change after loading; List.copyOf also refuses a null
            // objective.
            objectives = List.copyOf(objectives);
        }

        /** A one-bot mission of the run's objectives, for the objective engine. */
        public Mission asMission(Quest quest) {
            // A one-bot mission: a bot of the run's model at the arena's "bot" spawn, with an
            // empty inventory, CPU tier 1 and 16 KiB of RAM, the sandbox profile, the default
            // variant only, and no stars, hints, regions or solution.
            return new Mission(quest.id(), quest.title(), 0, quest.order(), List.of(), Profiles.SANDBOX.id(),
                    arena.id(), null, List.of(new Mission.Bot(model, "bot", Map.of(), 1, 16, null)),
                    objectives, new Mission.Constraints(0, List.of(), List.of()), List.of(),
                    List.of(Mission.Variant.DEFAULT), List.of(), null);
        }
    }

    public Quest {
        // Copies keep the record immutable; a null element, key or value throws here rather than
        // later.
        parents = List.copyOf(parents);
        load = Map.copyOf(load);
        reward = Map.copyOf(reward);
        codex = List.copyOf(codex);
    }

    /**
     * Whether the quest is done by this event: its own event, and its subject when it names one.
     * A null subject reaches only the quests that name none.
     */
    public boolean waitsFor(Event event, @Nullable ContentId subject) {
        return this.event == event && (this.subject == null || this.subject.equals(subject));
    }

    /** The quests not done yet whose parents are all done, in the given order. */
    public static List<Quest> available(List<Quest> all, Set<String> done) {
        // Progress is kept as id strings, so it is matched against ContentId.toString(). A quest
        // with no parents is open from the start.
        return all.stream()
                .filter(quest -> !done.contains(quest.id().toString()))
                .filter(quest -> quest.parents().stream().allMatch(parent -> done.contains(parent.toString())))
                .toList();
    }
}
