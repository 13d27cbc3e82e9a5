package telretra.common.quest;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

import telretra.common.persistence.PlayerSlots;

/**
 * The one read-write point for quest state, kept in {@link PlayerSlots#QUESTS}; every recorded
 * write is synced to the player.
 */
public final class QuestStore {

	/** Until one is installed, a store that syncs nothing. */
	private static QuestStore global = new QuestStore((player, state) -> {
	});

	private final BiConsumer<ServerPlayer, QuestState> sync;

	public QuestStore(BiConsumer<ServerPlayer, QuestState> sync) {
		this.sync = sync;
	}

	public static void install(QuestStore store) {
		// Replaces the store returned by later global() calls. A store fetched earlier keeps its
		// own sync.
		global = store;
	}

	public static QuestStore global() {
		return global;
	}

	public QuestState get(ServerPlayer player) {
		return PlayerSlots.QUESTS.get(player);
	}

	/** Records the state and syncs it; false when the slot is read-only. */
	public boolean set(ServerPlayer player, QuestState state) {
		// A refused write syncs nothing.
		if (!PlayerSlots.QUESTS.set(player, state)) {
			return false;
		}
		// Syncs the state as given, without reading it back from the slot.
		sync.accept(player, state);
		return true;
	}

	/** Whether the stored state was written by a build that this one cannot read. */
	public boolean unreadable(ServerPlayer player) {
		return PlayerSlots.QUESTS.readOnly(player);
	}

	/** Sends a joining player its state. */
	public void joined(ServerPlayer player) {
		// Sends whatever the slot returns, even when it is read-only.
		sync.accept(player, get(player));
	}
}
