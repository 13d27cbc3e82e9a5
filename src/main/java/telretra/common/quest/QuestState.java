/*
 * An immutable record of a player's done quest ids and granted codex references, stored as two
 * string lists. with builds a new state instead of changing this one.
 */
package telretra.common.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A player's quests: the ids done, and the codex references their completions granted.
 */
public record QuestState(Set<String> done, Set<String> codex) {

	public static final QuestState EMPTY = new QuestState(Set.of(), Set.of());

	/**
	 * Stored as lists and read back as sets, so duplicate ids in saved data collapse to one.
	 */
	public static final Codec<QuestState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.listOf().<Set<String>>xmap(Set::copyOf, List::copyOf).fieldOf("done")
					.forGetter(QuestState::done),
			Codec.STRING.listOf().<Set<String>>xmap(Set::copyOf, List::copyOf).fieldOf("codex")
					.forGetter(QuestState::codex)).apply(i, QuestState::new));

	public QuestState {
		// Both sets are rebuilt as sorted, unmodifiable sets, so the saved lists come out in
		// sorted order whatever order the input had.
		done = sorted(done);
		codex = sorted(codex);
	}

	public boolean done(String questId) {
		return done.contains(questId);
	}

	/** With the quest done and its codex references granted. */
	public QuestState with(String questId, List<String> codexRefs) {
		// Copies leave this state unchanged; adding a quest or reference already present gives an
		// equal state.
		Set<String> nextDone = new TreeSet<>(done);
		nextDone.add(questId);
		Set<String> nextCodex = new TreeSet<>(codex);
		nextCodex.addAll(codexRefs);
		return new QuestState(nextDone, nextCodex);
	}

	private static Set<String> sorted(Collection<String> ids) {
		return Collections.unmodifiableSortedSet(new TreeSet<>(ids));
	}
}
