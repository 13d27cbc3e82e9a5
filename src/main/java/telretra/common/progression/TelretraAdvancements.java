package telretra.common.progression;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import telretra.common.TelretraMod;
import telretra.common.automaton.ItemAliases;
import telretra.common.content.BuiltinContent;
import telretra.common.quest.QuestStore;
import telretra.common.quest.Quests;
import telretra.compat.registry.Registrar;
import telretra.compat.registry.StatFormat;
import telretra.compat.trigger.TelretraTrigger;
import telretra.content.ContentId;
import telretra.content.model.Mission;
import telretra.content.model.Quest;
import telretra.content.model.Snippet;
import telretra.content.progression.PlayerProgress;
import telretra.content.runtime.Automaton;
import telretra.content.world.WorldCommand;

/**
 * The advancement vocabulary (`telretra:event`), the statistics backing it, and
 * the hooks that feed them.
 */
public final class TelretraAdvancements {

	/** The plain event names fired through the trigger. */
	public static final List<String> EVENTS = List.of(
			"compiled",
			"compile_error",
			"program_started",
			"one_liner",
			"program_finished",
			"ran_ticks",
			"fault",
			"overheated",
			"bot_said_hello",
			"bot_emote",
			"bot_dug",
			"bot_placed",
			"bot_planted",
			"bot_harvested",
			"bot_stored",
			"modules",
			"upgrade_installed",
			"code_transferred",
			"quest_done",
			"quests_all",
			"missions_won",
			"mission_first_try",
			"mission_all_stars",
			"scroll_learned",
			"library_full");

	/** Open stems: the payload is the subject's id (an item level, an exit code). */
	public static final List<String> PREFIXES = List.of(
			"bot_dug:",
			"bot_placed:",
			"fault:",
			"halted_with:",
			"module_installed:",
			"upgrade_installed:",
			"quest_done:",
			"mission_won:");

	private TelretraAdvancements() {
		// static utility
	}

	/** Registers the trigger. */
	public static void register() {
		TelretraTrigger.register("event");
	}

	/**
	 * Fires one event of `value`. Does nothing until the player is connected;
	 * a failing trigger is logged instead of thrown.
	 */
	public static void fire(ServerPlayer player, String event, int value) {
		// Before the player's connection exists the trigger cannot be delivered, so the event is
		// dropped rather than queued.
		if (player.connection == null) {
			return;
		}
		// A failing trigger must not interrupt the game action that reported the event.
		try {
			TelretraTrigger.fire(player, event, value);
		} catch (RuntimeException e) {
			TelretraMod.LOGGER.warn("Advancement event {} of {} failed", event, player.getUUID(), e);
		}
	}

	/** Counts one unit of a statistic, then fires the given event at its new total. */
	public static void count(ServerPlayer player, Identifier stat, String event) {
		// Zero means the statistic was not recorded, because the player was not connected or the
		// statistics layer threw, so nothing is fired.
		int total = award(player, stat, 1);
		if (total > 0) {
			fire(player, event, total);
		}
	}

	/**
	 * Counts `amount` of a statistic and reports its new total, or 0 when the
	 * player is not connected or the statistics layer fails.
	 */
	public static int award(ServerPlayer player, Identifier stat, int amount) {
		if (player.connection == null) {
			return 0;
		}
		try {
			player.awardStat(stat, amount);
			// This reads back the stored total after the increment, so a player at 41 who digs one
			// more block reports 42.
			return player.getStats().getValue(Stats.CUSTOM.get(stat));
		} catch (RuntimeException e) {
			TelretraMod.LOGGER.warn("Statistic {} of {} failed", stat, player.getUUID(), e);
			return 0;
		}
	}

	public static final Identifier PROGRAMS_STARTED = Registrar.stat("programs_started", StatFormat.PLAIN);
	public static final Identifier AUTOMATON_RUN_TIME = Registrar.stat("automaton_run_time", StatFormat.TIME);
	public static final Identifier AUTOMATON_BLOCKS_DUG = Registrar.stat("automaton_blocks_dug", StatFormat.PLAIN);
	public static final Identifier AUTOMATON_BLOCKS_PLACED = Registrar.stat("automaton_blocks_placed", StatFormat.PLAIN);
	public static final Identifier AUTOMATON_CROPS_HARVESTED = Registrar.stat("automaton_crops_harvested", StatFormat.PLAIN);

	/** The statistics this mod declares. */
	public static final List<Identifier> STATS = List.of(
			PROGRAMS_STARTED,
			AUTOMATON_RUN_TIME,
			AUTOMATON_BLOCKS_DUG,
			AUTOMATON_BLOCKS_PLACED,
			AUTOMATON_CROPS_HARVESTED);

	/** A program was started. */
	public static void started(ServerPlayer owner, String main) {
		count(owner, PROGRAMS_STARTED, "program_started");
		// A program with a single non-blank line
		if (main.lines().filter(line -> !line.isBlank()).count() == 1) {
			fire(owner, "one_liner", 1);
		}
	}

	/** A committed world effect: dig, place, plant or harvest, store, emote or say. */
	public static void applied(ServerPlayer owner, WorldCommand command) {
		if (command instanceof WorldCommand.DigBlock dig) {
			count(owner, AUTOMATON_BLOCKS_DUG, "bot_dug");
			// The level payload is only fired when the dig produced an item; digging with no drop
			// still counts toward the plain statistic.
			if (!dig.drop().isEmpty()) {
				fire(owner, "bot_dug:" + ItemAliases.level(dig.drop().item()), 1);
			}
		} else if (command instanceof WorldCommand.PlaceBlock place) {
			count(owner, AUTOMATON_BLOCKS_PLACED, "bot_placed");
			fire(owner, "bot_placed:" + place.item().item(), 1);
		} else if (command instanceof WorldCommand.UseItem use) {
			// An empty hand on the use channel is a harvest.
			if (use.item().isEmpty()) {
				count(owner, AUTOMATON_CROPS_HARVESTED, "bot_harvested");
			} else {
				fire(owner, "bot_planted", 1);
			}
		} else if (command instanceof WorldCommand.StoreItem) {
			fire(owner, "bot_stored", 1);
		} else if (command instanceof WorldCommand.Emote) {
			fire(owner, "bot_emote", 1);
		} else if (command instanceof WorldCommand.Say say) {
			// Matching uses Locale.ROOT lower case, so "HELLO there" matches and the result does
			// not depend on the server's default locale.
			String text = say.text().toLowerCase(Locale.ROOT);
			if (text.contains("hello") || text.contains("bonjour")) {
				fire(owner, "bot_said_hello", 1);
			}
		}
	}

	/** A run ended: halted, faulted or overheated. */
	public static void ended(ServerPlayer owner, Automaton automaton) {
		switch (automaton.state()) {
			case HALTED -> {
				fire(owner, "program_finished", 1);
				fire(owner, "halted_with:" + automaton.exitCode(), 1);
			}
			case FAULTED -> {
				fire(owner, "fault", 1);
				automaton.faultCode().ifPresent(code -> fire(owner, "fault:" + code, 1));
			}
			case OVERHEATED -> fire(owner, "overheated", 1);
			// Any other state fires nothing.
			default -> {
			}
		}
	}

	/** Replays the mission achievements held in the player's progress. */
	public static void missions(ServerPlayer player, PlayerProgress progress, Function<ContentId, Optional<Mission>> byId) {
		int won = 0;
		for (var entry : progress.missions().entrySet()) {
			// An entry in the record map alone does not make a mission won; only the missions the
			// progress marks as completed are counted.
			if (!progress.completed(entry.getKey())) {
				continue;
			}
			won++;
			PlayerProgress.MissionRecord record = entry.getValue();
			fire(player, "mission_won:" + entry.getKey(), 1);
			// Zero recorded attempts is what counts here as a first try.
			if (record.attempts() == 0) {
				fire(player, "mission_first_try", 1);
			}
			List<Mission.Star> stars = byId.apply(entry.getKey())
					.map(Mission::stars).orElse(List.of());
			// A mission with no stars, or one missing from the lookup, never awards
			// mission_all_stars.
			if (!stars.isEmpty() && stars.stream().allMatch(s -> record.stars().contains(s.id()))) {
				fire(player, "mission_all_stars", 1);
			}
		}
		// This fires once with the number of won missions, for example 3 after three completed
		// missions, rather than once per mission.
		if (won > 0) {
			fire(player, "missions_won", won);
		}
	}

	/** Every completed quest, plus whether the whole book is done. */
	public static void quests(ServerPlayer player, Set<String> done, List<Quest> all) {
		if (done.isEmpty()) {
			return;
		}
		// This fires at the size of the done set, and then once per quest id.
		fire(player, "quest_done", done.size());
		done.forEach(id -> fire(player, "quest_done:" + id, 1));
		// An empty book never counts as complete. Ids are compared in their string form, the same
		// form used to store them in the done set.
		if (!all.isEmpty() && all.stream().allMatch(quest -> done.contains(quest.id().toString()))) {
			fire(player, "quests_all", 1);
		}
	}

	/** Scrolls learned, and whether the library holds nothing more to learn. */
	public static void library(ServerPlayer player, List<String> learned) {
		if (learned.isEmpty()) {
			return;
		}
		fire(player, "scroll_learned", learned.size());
		// This copy serves only the membership checks below; the scroll_learned total uses the
		// size of the list.
		Set<String> known = Set.copyOf(learned);
		// Without a pack the library is never full. If the pack holds only starter snippets, the
		// empty match succeeds and the library counts as full.
		boolean full = BuiltinContent.pack()
				.map(pack -> pack.snippets().values().stream()
						// Starter snippets don't count toward a full library
						.filter(snippet -> snippet.rarity() != Snippet.Rarity.STARTER)
						.allMatch(snippet -> known.contains(snippet.id().toString())))
				.orElse(false);
		if (full) {
			fire(player, "library_full", 1);
		}
	}

	/** The whole state replayed at join. */
	public static void joined(ServerPlayer player, List<String> learned, Function<ContentId, Optional<Mission>> byId) {
		// Triggers do not replay progress already held, so every derived event is fired again from
		// the stored state each time the player joins.
		quests(player, QuestStore.global().get(player).done(), Quests.all());
		missions(player, ProgressStore.global().get(player), byId);
		library(player, learned);
		// Statistics are stored on the player: replay the counted events at
		// their total.
		rejoined(player, PROGRAMS_STARTED, "program_started");
		rejoined(player, AUTOMATON_BLOCKS_DUG, "bot_dug");
		rejoined(player, AUTOMATON_BLOCKS_PLACED, "bot_placed");
		rejoined(player, AUTOMATON_CROPS_HARVESTED, "bot_harvested");
	}

	/**
	 * This reads the stored total without awarding anything; fire still skips players who are not
	 * connected.
	 */
	private static void rejoined(ServerPlayer player, Identifier stat, String event) {
		int total = player.getStats().getValue(Stats.CUSTOM.get(stat));
		if (total > 0) {
			fire(player, event, total);
		}
	}
}
