package telretra.common.mission;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.common.arena.TelretraArena;
import telretra.common.automaton.LevelAutomata;
import telretra.common.config.TelretraConfig;
import telretra.common.content.LoadedContent;
import telretra.common.i18n.ComponentMessages;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.ProgressStore;
import telretra.common.terminal.TerminalBlockEntity;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.model.Arena;
import telretra.content.model.Dialogue;
import telretra.content.model.Mission;
import telretra.content.progression.PlayerProgress;
import telretra.content.world.BlockPos;
import telretra.i18n.MessageKey;

public final class MissionSessions {
	public static final String UNKNOWN_KEY = "ui.telretra.mission.unknown";
	public static final String NO_ARENA_KEY = "ui.telretra.mission.no_arena";
	public static final String ALREADY_KEY = "ui.telretra.mission.already_running";
	public static final String NONE_KEY = "ui.telretra.mission.none";
	public static final String LIST_HEADER_KEY = "ui.telretra.mission.list.header";
	public static final String LIST_ENTRY_KEY = "ui.telretra.mission.list.entry";
	public static final String RESUMED_KEY = "ui.telretra.mission.resumed";
	public static final String INTERRUPTED_KEY = "ui.telretra.mission.interrupted";
	public static final String STORY_DISABLED_KEY = "ui.telretra.mission.story_disabled";
	/** Prefix of the translatable speaker display names. */
	public static final String SPEAKER_PREFIX = "dialogue.speaker.";

	/**
	 * One registry per server instance; entries leave only through shutdown, which also suspends
	 * their sessions.
	 */
	private static final Map<MinecraftServer, MissionSessions> INSTANCES = new HashMap<>();

	private final MinecraftServer server;
	/**
	 * Keyed by owner UUID, so a player has at most one session; sorted order makes all() and
	 * ownerOf iterate deterministically.
	 */
	private final TreeMap<UUID, MissionSession> sessions = new TreeMap<>();
	/** Players whose stored record to clear on their next join. */
	private final Set<UUID> pendingClears = new HashSet<>();

	private MissionSessions(MinecraftServer server) {
		this.server = server;
	}

	public static MissionSessions of(MinecraftServer server) {
		return INSTANCES.computeIfAbsent(server, MissionSessions::new);
	}

	/**
	 * Removes the instance before suspending, so a later of(server) builds a fresh, empty
	 * registry.
	 */
	public static void shutdown(MinecraftServer server) {
		MissionSessions current = INSTANCES.remove(server);
		if (current != null) {
			current.suspendAll();
		}
	}

	public Optional<MissionSession> of(ServerPlayer player) {
		return Optional.ofNullable(sessions.get(player.getUUID()));
	}

	public List<MissionSession> all() {
		// A copy, so callers may end or remove sessions while iterating it.
		return List.copyOf(sessions.values());
	}

	public Optional<MissionSession> ownerOf(TerminalBlockEntity terminal) {
		// Returns the first session in UUID order that owns the terminal; empty if none does.
		return sessions.values().stream().filter(session -> session.owns(terminal)).findFirst();
	}

	/** Starts the mission in the arena level. */
	public Optional<MissionSession> start(ServerPlayer player, ContentId id) {
		Optional<ServerLevel> arena = TelretraArena.level(server);
		if (arena.isEmpty()) {
			Compat.tell(player, Texts.translatable(NO_ARENA_KEY));
			return Optional.empty();
		}
		return start(player, id, arena.get());
	}

	/**
	 * Starts the mission {@code id} for the player in {@code level}. Most refusals are told
	 * to the player with a translatable message.
	 */
	public Optional<MissionSession> start(ServerPlayer player, ContentId id, ServerLevel level) {
		// A dead player is refused silently, without a message.
		if (!player.isAlive()) {
			return Optional.empty();
		}
		if (!TelretraConfig.current().storyEnabled()) {
			Compat.tell(player, Texts.translatable(STORY_DISABLED_KEY));
			return Optional.empty();
		}
		LoadedContent content = LoadedContent.of(server);
		ComponentMessages messages = ComponentMessages.forPlayer(player);
		MissionSession current = sessions.get(player.getUUID());
		if (current != null) {
			Compat.tell(player, Texts.translatable(ALREADY_KEY, title(messages, current.mission())));
			return Optional.empty();
		}
		// Starting from inside the arena dimension is refused silently, so a session cannot be
		// opened while already standing in the arena.
		if (Levels.of(player).dimension().equals(TelretraArena.key())) {
			return Optional.empty();
		}
		Resolved resolved = resolve(id, player).orElse(null);
		if (resolved == null) {
			return Optional.empty();
		}
		MissionSession session;
		try {
			session = new MissionSession(player, level, resolved.mission(), resolved.arena(),
				resolved.starter(), title(messages, resolved.mission()));
		}
		// a session that cannot be placed is refused with the missing arena message
		catch (IllegalStateException | IllegalArgumentException e) {
			TelretraMod.LOGGER.warn("Cannot place {} for {}: {}", id, player.getUUID(), e.getMessage());
			Compat.tell(player, Texts.translatable(NO_ARENA_KEY));
			return Optional.empty();
		}
		// Registered only after construction succeeded, so a failed placement leaves no entry
		// behind.
		sessions.put(player.getUUID(), session);
		session.prepareTerminal();
		PlaytestLog.global().firstRun(LevelAutomata.tickOf(level), player.getUUID(), id,
			"mission_opened", Map.of());
		// The resume point is recorded when the mission opens.
		ProgressStore store = ProgressStore.global();
		// Saving the identity here lets rejoin restore the session after a disconnect or restart.
		store.set(player, store.get(player).withSession(session.identity()));
		content.dialogue(Dialogue.introOf(id)).ifPresent(dialogue -> chatIntro(player, messages, dialogue));
		return Optional.of(session);
	}

	/** Mission, arena and opening program of a start request; starter null if the mission has none. */
	private record Resolved(Mission mission, Arena arena, @Nullable Path starter) {}

	/**
	 * Resolves mission, arena and opening program of a start request, told to the player only
	 * when one is given. The starter is resolved against the content root of the first pack
	 * that provides the mission.
	 */
	private Optional<Resolved> resolve(ContentId id, @Nullable ServerPlayer tell) {
		LoadedContent content = LoadedContent.of(server);
		Optional<Mission> mission = content.mission(id);
		if (mission.isEmpty()) {
			if (tell != null) {
				Compat.tell(tell, Texts.translatable(UNKNOWN_KEY, id.toString()));
			}
			return Optional.empty();
		}
		// the arena follows the mission's live variant
		Optional<Arena> arena = content.arena(mission.get().arenaOf(MissionRun.liveVariant(mission.get())));
		if (arena.isEmpty()) {
			if (tell != null) {
				Compat.tell(tell, Texts.translatable(NO_ARENA_KEY));
			}
			return Optional.empty();
		}
		// Only the first bot's start program is used; a mission with no bots would throw here.
		String start = mission.get().bots().get(0).start();
		// Null when the mission has no start program or no loaded pack lists the mission; the
		// first matching pack wins when several do.
		Path starter = start == null ? null : content.packs().stream()
			.filter(pack -> pack.missions().containsKey(id))
			.findFirst()
			.map(pack -> pack.contentRoot(id.namespace()).resolve(start))
			.orElse(null);
		return Optional.of(new Resolved(mission.get(), arena.get(), starter));
	}

	private static void chatIntro(ServerPlayer player, ComponentMessages messages, Dialogue dialogue) {
		// The speaker's display name key is the prefix plus the speaker's JSON name, and each line
		// is wrapped in it as the "text" argument.
		MessageKey speaker = new MessageKey(SPEAKER_PREFIX + dialogue.speaker().jsonName());
		for (MessageKey line : dialogue.lines()) {
			Compat.tell(player, messages.literal(speaker, Map.of("text", messages.text(line, Map.of()))));
		}
	}

	/** Ends and forgets a session. Returns true if one was running. */
	public boolean end(UUID owner, boolean teleportHome) {
		MissionSession session = sessions.remove(owner);
		if (session == null) {
			return false;
		}
		// The session is removed from the map before ending, so a re-entrant lookup during end
		// sees no session.
		session.end(teleportHome);
		// An offline owner's record is cleared on the next join.
		ServerPlayer player = server.getPlayerList().getPlayer(owner);
		if (player == null) {
			pendingClears.add(owner);
		} else {
			clearRecord(player);
		}
		return true;
	}

	/**
	 * Ends and forgets a session the player walked out of, with the interrupted message; the
	 * player is sent home only while online in the session's level.
	 */
	void abandon(UUID owner) {
		// Unlike end, the stored resume point is kept, so a later rejoin can still restore or
		// report the interruption.
		MissionSession session = sessions.remove(owner);
		if (session == null) {
			return;
		}
		ServerPlayer player = server.getPlayerList().getPlayer(owner);
		// Sending home is skipped when the owner is offline or in another level.
		session.end(player != null && Levels.of(player).equals(session.level()), INTERRUPTED_KEY);
	}

	/** Suspends and forgets every session, for a stopping server. */
	public void suspendAll() {
		// Iterates a copy, then clears; the stored resume points stay, so each session can be
		// restored on the next join.
		for (MissionSession session : all()) {
			session.suspend();
		}
		sessions.clear();
	}

	/**
	 * Brings a joining player back into its running or interrupted session in the arena level.
	 * Returns true if the player has a session again.
	 */
	public boolean rejoin(ServerPlayer player) {
		return rejoin(player, TelretraArena.level(server).orElse(null));
	}

	/** As {@link #rejoin(ServerPlayer)}, restoring an interrupted session into {@code arenaLevel}. */
	public boolean rejoin(ServerPlayer player, @Nullable ServerLevel arenaLevel) {
		// A pending clear wins over any resume.
		if (pendingClears.remove(player.getUUID())) {
			// The player's record was cleared while offline, so no resume is attempted even if one
			// is stored.
			clearRecord(player);
			return false;
		}
		MissionSession session = sessions.get(player.getUUID());
		if (session != null) {
			// A session still running in memory (e.g. after a brief disconnect) is reattached
			// rather than rebuilt.
			session.rejoin(player);
			return true;
		}
		PlayerProgress.Session interrupted = ProgressStore.global().get(player).session();
		// story_enabled went off since the save: the record clears.
		if (interrupted != null && !TelretraConfig.current().storyEnabled()) {
			clearRecord(player);
			Compat.tell(player, Texts.translatable(STORY_DISABLED_KEY));
			return false;
		}
		// Restoring tells nothing itself: a failure ends in the interrupted message below.
		MissionSession restored = interrupted != null && arenaLevel != null
			? restore(player, interrupted, arenaLevel).orElse(null) : null;
		// Restoring needs both a stored record and an arena level; without the level the player
		// only gets the interrupted message.
		if (restored != null) {
			sessions.put(player.getUUID(), restored);
			return true;
		}
		if (interrupted != null) {
			// Falls back to the raw mission id when the mission is no longer loaded.
			String title = LoadedContent.of(server).mission(interrupted.mission())
				.map(mission -> title(ComponentMessages.forPlayer(player), mission))
				.orElse(interrupted.mission().toString());
			Compat.tell(player, Texts.translatable(INTERRUPTED_KEY, title));
		}
		return false;
	}

	/** Restores a saved session into a fresh arena at its saved slot. */
	private Optional<MissionSession> restore(ServerPlayer player, PlayerProgress.Session record,
		ServerLevel level) {
		// no player to tell: resolving stays silent
		Resolved resolved = resolve(record.mission(), null).orElse(null);
		BlockPos at = record.origin();
		// The saved origin must map to an arena slot; an origin outside every slot cannot be
		// restored.
		OptionalInt slot = TelretraArena.slotIndex(
			new net.minecraft.core.BlockPos(at.x(), at.y(), at.z()));
		if (resolved == null || slot.isEmpty()) {
			return Optional.empty();
		}
		try {
			return Optional.of(MissionSession.restoring(player, level, resolved.mission(),
				resolved.arena(), resolved.starter(),
				title(ComponentMessages.forPlayer(player), resolved.mission()), slot.getAsInt()));
		}
		// a session that cannot be placed is not restored
		catch (IllegalStateException | IllegalArgumentException e) {
			TelretraMod.LOGGER.warn("Cannot restore {} for {} in slot {}: {}",
				record.mission(), player.getUUID(), slot.getAsInt(), e.getMessage());
			return Optional.empty();
		}
	}

	/** Clears the stored resume point of the player. */
	private static void clearRecord(ServerPlayer player) {
		ProgressStore store = ProgressStore.global();
		store.set(player, store.get(player).withSession(null));
	}

	/** Reconciles the crops of every session in {@code level}, see {@link StaticCrops}. */
	public void reconcile(ServerLevel level) {
		for (MissionSession session : all()) {
			if (session.level().equals(level)) {
				session.reconcileCrops();
			}
		}
	}

	/** Advances every session in {@code level} by this server tick. */
	public void tickLevel(ServerLevel level) {
		for (MissionSession session : all()) {
			if (session.level().equals(level)) {
				session.tick();
			}
		}
	}

	public void hint(ServerPlayer player) {
		of(player).ifPresentOrElse(MissionSession::revealHint, () -> Compat.tell(player, Texts.translatable(NONE_KEY)));
	}

	/** Lists every mission the loaded packs provide. */
	public void list(ServerPlayer player) {
		LoadedContent content = LoadedContent.of(server);
		ComponentMessages messages = ComponentMessages.forPlayer(player);
		Compat.tell(player, Texts.translatable(LIST_HEADER_KEY));
		for (ContentId id : content.missionIds()) {
			// An id with no mission object still gets a line, with an empty title.
			String title = content.mission(id).map(mission -> title(messages, mission)).orElse("");
			Compat.tell(player, Texts.translatable(LIST_ENTRY_KEY, id.toString(), title));
		}
	}

	private static String title(ComponentMessages messages, Mission mission) {
		return messages.text(mission.title(), Map.of());
	}
}
