package telretra.common.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.automaton.LevelAutomata;
import telretra.common.automaton.LevelWorldAccess;
import telretra.common.automaton.MinerEntity;
import telretra.common.content.BuiltinContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.TelretraAdvancements;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.model.Quest;
import telretra.content.objective.TargetResolver;
import telretra.content.pack.ContentPack;
import telretra.content.quest.QuestCheck;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;

/**
 * The quest engine. Events complete every quest the player can reach that
 * waits for them; run quests are checked when a miner's free run ends.
 */
public final class Quests {

	public static final String COMPLETED_KEY = "ui.telretra.quest.completed";
	public static final String STACK_KEY = "ui.telretra.quest.stack";
	public static final String NOT_YET_KEY = "ui.telretra.quest.not_yet";
	public static final String UNLOCKED_KEY = "ui.telretra.quest.unlocked";

	/** Minimum ticks between two counted codex reads. */
	public static final int CODEX_READ_TICKS = 10;

	/** When each player last had a codex read counted, in server ticks. */
	private static final Map<UUID, Long> CODEX_READS = new HashMap<>();

	private Quests() {
		// static utility
	}

	/** The quests of the active pack, sorted by order, then id. */
	public static List<Quest> all() {
		return BuiltinContent.pack()
				.map(pack -> pack.quests().values().stream()
						.sorted(Comparator.comparingInt(Quest::order).thenComparing(Quest::id))
						.toList())
				.orElse(List.of());
	}

	/** Completes every quest waiting on `event` that the player can reach. */
	public static void event(ServerPlayer player, Quest.Event event) {
		// A null subject matches the quests that wait on the event alone.
		event(player, event, null);
	}

	/**
	 * As above, for the occurrences that name what happened. Only the quests
	 * waiting on that subject complete.
	 */
	public static void event(ServerPlayer player, Quest.Event event, @Nullable ContentId subject) {
		// Players that are not connected are skipped.
		if (player.connection == null) {
			return;
		}
		Quest.available(all(), QuestStore.global().get(player).done()).stream()
				.filter(quest -> quest.waitsFor(event, subject))
				.forEach(quest -> complete(player, quest));
	}

	/** Checks every reachable run quest of the miner's owner at the run's end. */
	public static void runEnded(MinerEntity miner, MinerEntity.FreeRun run) {
		// Run quests are only checked on the server.
		if (!(Levels.of(miner) instanceof ServerLevel level)) {
			return;
		}
		ServerPlayer player = miner.owner()
				.map(level.getServer().getPlayerList()::getPlayer)
				.orElse(null);
		if (player == null || !player.isAlive()) {
			// Offline or dead.
			return;
		}
		QuestStore store = QuestStore.global();
		if (store.unreadable(player)) {
			// The stored quest state could not be read.
			return;
		}
		Optional<ContentPack> pack = BuiltinContent.pack();
		// Only quests whose run model is one of the miner's kits are checked against this run.
		List<Quest> candidates = Quest.available(all(), store.get(player).done()).stream()
				.filter(quest -> quest.run() != null && runs(miner, quest.run().model()))
				.toList();
		if (candidates.isEmpty() || pack.isEmpty()) {
			// Nothing to check.
			return;
		}
		LevelWorldAccess world = new LevelWorldAccess(level);
		Optional<EntityState> bot = world.entity(miner.entityId());
		Optional<Inventory> end = world.inventoryOf(miner.entityId());
		// Without the bot's end state or its inventory the run cannot be judged, so no message is
		// sent.
		if (bot.isEmpty() || end.isEmpty()) {
			return;
		}
		// Item gains are measured as the inventory at the end of the run minus the items it
		// started with.
		Map<ContentId, Integer> gained = QuestCheck.gained(run.items(), end.get().counts());
		TargetResolver targets = TargetResolver.fromPack(pack.get().targets());
		boolean met = false;
		for (Quest quest : candidates) {
			Quest.Run goal = Objects.requireNonNull(quest.run());
			if (QuestCheck.check(quest, targets,
					QuestCheck.Frame.of(goal.arena(), run.start(), run.facing()),
					world::blockAt, run.changed(), bot.get(), end.get().size(), gained).succeeded()) {
				complete(player, quest);
				met = true;
			}
		}
		// When any quest succeeded, the completion message stands alone and the "not yet" hint is
		// not sent.
		if (met) {
			return;
		}
		// Only said once the run changed something.
		if (!run.changed().isEmpty() || !gained.isEmpty() || !bot.get().position().equals(run.start())) {
			Compat.tell(player, Texts.translatable(NOT_YET_KEY, titles(player, candidates)));
		}
	}

	private static boolean runs(MinerEntity miner, ContentId model) {
		return miner.kits().contains(model);
	}

	/**
	 * The player has an entry open in the codex. Rate-limited per player to
	 * one counted read every {@link #CODEX_READ_TICKS} ticks.
	 */
	public static void codexRead(ServerPlayer player, String entry) {
		long now = Objects.requireNonNull(Levels.of(player).getServer()).getTickCount();
		Long last = CODEX_READS.get(player.getUUID());
		// This allows one counted read per window: a read at tick 100 blocks every read until tick
		// 110.
		if (last != null && now - last < CODEX_READ_TICKS) {
			return;
		}
		// The time is stored before the entry is parsed, so a malformed or unknown entry also uses
		// up the window.
		CODEX_READS.put(player.getUUID(), now);
		ContentId id;
		try {
			id = ContentId.parse(entry);
		} catch (IllegalArgumentException e) {
			// A malformed id names no entry.
			return;
		}
		if (BuiltinContent.pack().map(pack -> pack.codexEntries().containsKey(id)).orElse(false)) {
			event(player, Quest.Event.READ_CODEX);
		}
	}

	/** Drops the rate-limit state of a player who left. */
	public static void forget(UUID player) {
		CODEX_READS.remove(player);
	}

	private static void complete(ServerPlayer player, Quest quest) {
		QuestStore store = QuestStore.global();
		QuestState state = store.get(player);
		String id = quest.id().toString();
		List<Quest> book = all();
		// Reachable quests are captured before the write, so the quests unlocked by this
		// completion can be found afterwards as the difference.
		List<Quest> reachable = Quest.available(book, state.done());
		// The check for an existing completion and the write both come before any reward, so a
		// quest pays out at most once.
		if (state.done(id) || !store.set(player, state.with(id, quest.codex().stream()
				.map(ContentReference::toString).toList()))) {
			// Already done, or the state could not be written: no rewards and
			// no message without the record.
			return;
		}
		List<Component> stacks = new ArrayList<>();
		// Reward items are looked up in the item registry; an unknown id is logged and skipped,
		// and the remaining rewards are still given.
		quest.reward().forEach((itemId, count) -> {
			Optional<Item> item = BuiltInRegistries.ITEM.getOptional(
					Identifier.fromNamespaceAndPath(itemId.namespace(), itemId.path()));
			if (item.isEmpty()) {
				TelretraMod.LOGGER.warn("Quest {}: unknown reward item {}, skipped", quest.id(), itemId);
				return;
			}
			// Hand out at most one full stack at a time.
			for (int left = count; left > 0;) {
				int given = Math.min(left, item.get().getDefaultInstance().getMaxStackSize());
				player.getInventory().placeItemBackInInventory(new ItemStack(item.get(), given));
				left -= given;
			}
			// The message shows the full count, not the separate stacks.
			stacks.add(Texts.translatable(STACK_KEY, item.get().getName(new ItemStack(item.get())), count));
		});
		Compat.tell(player, Texts.translatable(COMPLETED_KEY, title(player, quest),
				ComponentUtils.formatList(stacks, ComponentUtils.DEFAULT_NO_STYLE_SEPARATOR)));
		// Only the quests that became reachable with this completion
		List<Quest> unlocked = Quest.available(book, store.get(player).done()).stream()
				.filter(next -> !reachable.contains(next)).toList();
		if (!unlocked.isEmpty()) {
			Compat.tell(player, Texts.translatable(UNLOCKED_KEY, titles(player, unlocked)));
		}
		Levels.of(player).playSound(null, player.blockPosition(),
				SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.75F, 1.0F);
		PlaytestLog.global().questCompleted(LevelAutomata.tickOf(Levels.of(player)),
				player.getUUID(), quest.id());
		// Advancements are fed the done set read back after the write, so the new quest is
		// included.
		TelretraAdvancements.quests(player, store.get(player).done(), book);
	}

	private static Component title(ServerPlayer player, Quest quest) {
		// The quest title, rendered for the given player.
		return ComponentMessages.forPlayer(player).literal(quest.title(), Map.of());
	}

	private static Component titles(ServerPlayer player, List<Quest> quests) {
		return ComponentUtils.formatList(
				quests.stream().map(quest -> title(player, quest)).toList(),
				ComponentUtils.DEFAULT_NO_STYLE_SEPARATOR);
	}
}
