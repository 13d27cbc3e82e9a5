package telretra.common.automaton;

import com.mojang.serialization.Codec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

import telretra.common.Numbers;
import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.debug.BlackBoxData;
import telretra.common.debug.BlackBoxes;
import telretra.common.debug.DebugOp;
import telretra.common.persistence.AreaData;
import telretra.common.persistence.Kept;
import telretra.common.persistence.ProjectData;
import telretra.common.persistence.RunData;
import telretra.common.persistence.VmSnapshotData;
import telretra.common.playtest.PlaytestLog;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.common.terminal.ProgramDisk;
import telretra.compat.base.TelretraEntity;
import telretra.compat.base.SyncedData;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.model.Quest;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.Direction;
import telretra.content.world.Region;
import telretra.content.world.WorldCommand;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.vm.VmStatus;
import telretra.lang.vm.debug.DebugSession;

/**
 * The entity form of an automaton: its inventory, the player interactions with
 * it, and the glue that hands {@link Automaton} the state it needs.
 *
 * <p>The editor opener and the black-box sender arrive as injected functions,
 * so this common code never opens a screen or sends a packet directly.
 */
public final class MinerEntity extends TelretraEntity {

	/** Base inventory size; more arrives with cargo upgrades. */
	public static final int INVENTORY_SLOTS = 16;

	// The vanilla 9-column chest screens, one per row count.
	private static final List<MenuType<ChestMenu>> CHEST_MENUS =
			List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
					MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6);
	/** Ticks a chat bubble stays above the miner. */
	public static final int BUBBLE_TICKS = 60;
	/** The bubble text limit. */
	public static final int BUBBLE_MAX_CHARS = 256;
	/** How long the compiling visual shows before the running one. */
	public static final int COMPILING_TICKS = 10;
	/** Ticks a step takes to walk between cells, before motor scaling. */
	public static final int MOVE_TICKS = 4;
	/** The slash command a black-box message's settings button runs. */
	public static final String BOX_COMMAND = "/telretra box";

	/** The line after a free run ends: elapsed time, changed cells and gained stacks. */
	public static final String RUN_REPORT_KEY = "ui.telretra.bot.run_report";
	/** The run report's shape when nothing was gained: time and changed cells only. */
	public static final String RUN_REPORT_BARE_KEY = "ui.telretra.bot.run_report_bare";
	/** Most gained stacks the report lists. */
	public static final int REPORT_STACKS = 4;

	/** Custom-data marker on a miner item: the uuid of the stored miner. */
	public static final String STORED_KEY = "telretra_stored";

	/** Cap on the changed-cells set a free run keeps; cells past it are only counted. */
	public static final int MAX_CHANGES = 4096;

	/**
	 * The optional modules a miner can hold. The index is the kit's bit in
	 * {@link #DATA_KITS}, which is saved, so entries must not be reordered or removed.
	 */
	public static final List<ContentId> KITS =
			List.of(new ContentId("telretra", "miner"), new ContentId("telretra", "builder"),
					new ContentId("telretra", "farmer"));

	/** The kits mask, a byte bitmask of installed modules. */
	public static final String KITS_KEY = "telretra_kits";

	private static final String DATA_KEY = "telretra";
	private static final String INVENTORY_KEY = "telretra_inventory";
	private static final String DATA_UNREADABLE_KEY = "ui.telretra.bot.data_unreadable";
	private static final String REFUSED_ARENA_KEY = "ui.telretra.bot.refused.arena";
	private static final String REFUSED_RUNNING_KEY = "ui.telretra.bot.refused.running";
	private static final String NOT_OWNER_KEY = "ui.telretra.terminal.not_owner";
	private static final String MODULE_INSTALLED_KEY = "ui.telretra.bot.module.installed";
	private static final String MODULE_ALREADY_KEY = "ui.telretra.bot.module.already";
	private static final String MODULE_REFUSED_KEY = "ui.telretra.bot.module.refused";
	private static final String UPGRADE_INSTALLED_KEY = "ui.telretra.bot.upgrade.installed";
	private static final String UPGRADE_ALREADY_KEY = "ui.telretra.bot.upgrade.already";
	private static final String UPGRADE_REFUSED_KEY = "ui.telretra.bot.upgrade.refused";
	/** The live slot count, saved beside the inventory. */
	private static final String SLOTS_KEY = "telretra_slots";
	private static final int MAX_SAVED_SLOTS = 256;
	/** The reach within which the open menu stays valid. */
	private static final double MENU_REACH = 4.0;

	/** Told to the owner when a unit snapshot exceeds its RAM tier. */
	private static final String SNAPSHOT_TOO_LARGE_KEY = "ui.telretra.bot.snapshot_too_large";
	/**
	 * Decode failure reasons are ignored here; loadData logs the kept Raw's reason itself.
	 */
	private static final Codec<Kept<AutomatonData>> KEPT = Kept.codec(AutomatonData.CODEC,
		reason -> {});

	private static final EntityDataAccessor<Byte> DATA_VISUAL =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<String> DATA_BUBBLE =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Integer> DATA_GAUGE =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_AWAITING_INPUT =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Byte> DATA_KITS =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Boolean> DATA_CHEERED =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> DATA_HARDWARE =
		SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.INT);

	/**
	 * Until a platform installs an opener, right-clicks only log a warning.
	 */
	private static BiConsumer<ServerPlayer, MinerEntity> opener =
		(player, miner) -> TelretraMod.LOGGER.warn("No editor opener installed; the miner {} does nothing", miner);
	private static BiConsumer<ServerPlayer, BlackBoxData> blackBoxSender = (player, box) -> {
	};

	private SimpleContainer inventory;
	private AutomatonData data = AutomatonData.empty();
	/** The running unit; null while not running. */
	private @Nullable PersistentExecutionUnit unit;
	/** The player session of the current run. */
	private @Nullable LevelPlayerSession session;
	/** Last non-visual state: each slice sets it; a pause overrides the display, not this. */
	private VisualState derived = VisualState.IDLE;
	/** The block currently shown cracking. */
	private @Nullable BlockPos crackAt;
	private int crackStage = -1;
	private int visualHoldTicks;
	private int bubbleTicks;
	private boolean paused;
	private boolean restoreRefused;
	/** Saved data this build could not decode, kept raw; the entity stays inert while it is set. */
	private Kept.@Nullable Raw<AutomatonData> undecodable;
	private boolean stepRequested;
	/** The oversized-snapshot warning told the owner; cleared each started run. */
	private boolean snapshotWarned;

	// The owner's breakpoints by source path. They belong to this entity, not the
	// run: placed before anything runs and carried through restarts.
	private final Map<String, Set<Integer>> breakpoints = new HashMap<>();
	/** The unit the last run faulted or halted with, kept for rewind and inspection. */
	private @Nullable PersistentExecutionUnit postMortem;
	/** The newest black box sent to the owner. */
	private @Nullable BlackBoxData lastBox;
	/** The run tick the last debug-stop box was sent for. */
	private long boxedTick;

	/** The free-run context, held only between start and the run's end. Unsaved. */
	public record FreeRun(telretra.content.world.BlockPos start, Direction facing,
		Map<ContentId, Integer> items, Set<telretra.content.world.BlockPos> changed,
		long startTick) {}
	private @Nullable FreeRun freeRun;
	// Changed cells turned away by MAX_CHANGES, counted for the run report.
	private int changesPastCap;

	// The arena's bounds; unsaved.
	private @Nullable Region arenaBounds;

	public MinerEntity(EntityType<? extends MinerEntity> type, Level level) {
		super(type, level, 4);
		data = fresh();
		inventory = new SimpleContainer(modelSlots());
		// The miner hovers in place instead of falling.
		setNoGravity(true);
	}

	/** The slot count of this entity type's model. */
	private int modelSlots() {
		// Both the slot count and the model come from the entity type, so every miner of a type
		// starts alike.
		return LevelAutomata.slotsOf(LevelAutomata.modelIdOf(getType()));
	}

	/**
	 * Empties the inventory, resizing it to at least the model's slot count and
	 * at least {@code slots}.
	 */
	private void emptyInventory(int slots) {
		int size = Math.max(modelSlots(), slots);
		inventory.clearContent();
		// A new container is made only when the size differs; otherwise the existing one is just
		// cleared.
		if (inventory.getContainerSize() != size) inventory = new SimpleContainer(size);
	}

	/** Empty data carrying this entity type's model. */
	private AutomatonData fresh() {
		return AutomatonData.empty().withModel(
			LevelAutomata.modelOf(LevelAutomata.modelIdOf(getType())));
	}

	// ---------------- injected rules ----------------

	public static void setOpener(BiConsumer<ServerPlayer, MinerEntity> newOpener) {
		opener = newOpener;
	}

	public static void setBlackBoxSender(BiConsumer<ServerPlayer, BlackBoxData> sender) {
		blackBoxSender = sender;
	}

	// ---------------- interaction ----------------

	/** Routes clicks on the miner: held upgrades, modules and disks first, then the inventory or the editor. */
	@Override
	public InteractionResult interacted(Player player, InteractionHand hand) {
		// Both hands arrive; only the main hand acts, so one click is handled once.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		if (player instanceof ServerPlayer serverPlayer) {
			ItemStack held = player.getItemInHand(hand);
			if (held.getItem() instanceof UpgradeItem upgrade) {
				upgrade(serverPlayer, held, upgrade);
				return InteractionResult.CONSUME;
			}
			Optional<ContentId> kit = TelretraContent.moduleKit(held.getItem());
			if (kit.isPresent()) {
				install(serverPlayer, held, kit.get());
				return InteractionResult.CONSUME;
			}
			// Matched before the crouching branch, so offering a disk never opens the inventory.
			if (held.getItem() == TelretraContent.PROGRAM_DISK)
				return ProgramDisk.onMiner(serverPlayer, this, held);
			// Crouching opens the inventory, unless refused.
			if (player.isSecondaryUseActive()) {
				Optional<String> refused = refusal(player.getUUID());
				// A refused crouch-click tells the reason and still consumes the click, so the
				// editor does not open.
				if (refused.isPresent()) Compat.tell(serverPlayer, Texts.translatable(refused.get()));
				else serverPlayer.openMenu(new SimpleMenuProvider(
					(id, playerInventory, p) -> menu(id, playerInventory), getDisplayName()));
				return InteractionResult.CONSUME;
			}
			// Right-click opens the editor.
			opener.accept(serverPlayer, this);
			return InteractionResult.CONSUME;
		}
		// The client reports success without acting; the server handles the click.
		return InteractionResult.SUCCESS;
	}

	/** Consumes one, except in creative. */
	private static void useUp(ItemStack stack, Player player) {
		// The instabuild ability is creative mode, which keeps the held stack.
		if (!player.getAbilities().instabuild) stack.shrink(1);
	}

	/**
	 * The reason a player may not open or program this miner, or empty: unreadable
	 * data, an arena-bound miner, another player's miner, or a running program.
	 */
	public Optional<String> refusal(UUID player) {
		if (undecodable != null) return Optional.of(DATA_UNREADABLE_KEY);
		if (data.area().isPresent()) return Optional.of(REFUSED_ARENA_KEY);
		if (!canControl(player)) return Optional.of(NOT_OWNER_KEY);
		if (!data.state().isTerminal()) return Optional.of(REFUSED_RUNNING_KEY);
		return Optional.empty();
	}

	/**
	 * Installs the module the item names into the kit mask, consuming the item.
	 * An already installed module says so instead of consuming the stack.
	 */
	private void install(ServerPlayer player, ItemStack stack, ContentId kit) {
		// Arena miners and other owners' miners are refused. Unlike refusal, a running program
		// does not block a module install.
		if (data.area().isPresent() || !canControl(player.getUUID())) {
			Compat.tell(player, Texts.translatable(MODULE_REFUSED_KEY));
			return;
		}
		ContentId item = LevelWorldAccess.idOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
		if (kits().contains(kit)) Compat.tell(player, Texts.translatable(MODULE_ALREADY_KEY));
		else {
			Component name = stack.getHoverName();
			// Sets the kit's bit in the synced byte. The bit index is its place in KITS, so at
			// most eight kits fit in the byte.
			entityData.set(DATA_KITS, (byte) (entityData.get(DATA_KITS) | (1 << KITS.indexOf(kit))));
			useUp(stack, player);
			// The API functions the module adds, named in the chat line.
			String added = ApiFunctions.ALL.stream().filter(info -> info.models().contains(kit.path()))
				.map(ApiFunctionInfo::name).sorted().collect(Collectors.joining(", "));
			Compat.tell(player, Texts.translatable(MODULE_INSTALLED_KEY, name, added));
			ServerLevel level = Levels.of(player);
			level.playSound(null, blockPos(), SoundEvents.SMITHING_TABLE_USE,
				SoundSource.NEUTRAL, 1.0F, 1.0F);
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
				getX(), getY() + getBbHeight(), getZ(), 12, 0.4, 0.3, 0.4, 0.0);
			PlaytestLog.global().sandbox(level.getGameTime(), player.getUUID(), "hardware_installed");
		}
		// The quest and advancements count the install whether or not the module was new.
		Quests.event(player, Quest.Event.INSTALL, item);
		TelretraAdvancements.fire(player, "module_installed:" + kit.path(), 1);
		TelretraAdvancements.fire(player, "modules",
			Integer.bitCount(entityData.get(DATA_KITS) & 0xFF));
	}

	/** The kits: the model's own, plus the installed modules. */
	public Set<ContentId> kits() {
		Set<ContentId> kits = new TreeSet<>();
		kits.add(LevelAutomata.modelIdOf(getType()));
		int installed = entityData.get(DATA_KITS);
		for (int bit = 0; bit < KITS.size(); bit++)
			if ((installed & (1 << bit)) != 0) kits.add(KITS.get(bit));
		return Collections.unmodifiableSet(kits);
	}

	/**
	 * Installs the upgrade's tier, returning the item of the tier it replaced. The
	 * same or a lower tier reports instead of consuming the item.
	 */
	private void upgrade(ServerPlayer player, ItemStack stack, UpgradeItem item) {
		// Upgrades use the full refusal, so a running, arena-bound or unreadable miner cannot be
		// upgraded.
		if (refusal(player.getUUID()).isPresent()) {
			Compat.tell(player, Texts.translatable(UPGRADE_REFUSED_KEY));
			return;
		}
		ContentId id = LevelWorldAccess.idOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
		Upgrade kind = item.kind();
		// The cargo tier is read from the inventory's size.
		int current = kind.tierOf(data.hardware(), inventory.getContainerSize());
		// A tier at or below the current one consumes nothing but still counts as an install event
		// for quests.
		if (item.tier() <= current) {
			Compat.tell(player, Texts.translatable(UPGRADE_ALREADY_KEY, kind.line(current)));
			Quests.event(player, Quest.Event.INSTALL, id);
			return;
		}
		// Cargo is stored as the inventory's size, not in the hardware model, so it grows the
		// container in place of changing the model.
		if (kind == Upgrade.CARGO) growInventory(kind.value(item.tier()));
		else data = data.withModel(new AutomatonModel(data.type(),
			kind.install(data.hardware(), item.tier())));
		Component name = stack.getHoverName();
		useUp(stack, player);
		// The replaced tier's item, if it has one, goes back to the player.
		TelretraContent.upgradeItem(kind, current)
			.ifPresent(part -> player.getInventory()
				.placeItemBackInInventory(new ItemStack(part)));
		Compat.tell(player, Texts.translatable(UPGRADE_INSTALLED_KEY, name, kind.line(item.tier())));
		ServerLevel level = Levels.of(player);
		level.playSound(null, blockPos(), SoundEvents.SMITHING_TABLE_USE,
			SoundSource.NEUTRAL, 1.0F, 1.0F);
		level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
			getX(), getY() + getBbHeight(), getZ(), 12, 0.4, 0.3, 0.4, 0.0);
		PlaytestLog.global().sandbox(level.getGameTime(), player.getUUID(), "hardware_installed");
		Quests.event(player, Quest.Event.INSTALL, id);
		TelretraAdvancements.fire(player, "upgrade_installed", 1);
		TelretraAdvancements.fire(player,
			"upgrade_installed:" + id.path(), 1);
	}

	/** Grows the inventory, keeping its contents in place. */
	private void growInventory(int slots) {
		// The new size never goes below the current size, so a lower cargo value cannot drop
		// slots.
		SimpleContainer grown = new SimpleContainer(Math.max(inventory.getContainerSize(), slots));
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
			grown.setItem(slot, inventory.removeItemNoUpdate(slot));
		inventory = grown;
	}

	/** The packed upgrade tiers, synced to the client. */
	public int hardwareTiers() {
		return entityData.get(DATA_HARDWARE);
	}

	/** Sets the kit mask. */
	void setInstalledKits(byte installed) {
		entityData.set(DATA_KITS, installed);
	}

	/** A chest menu over the inventory, padded with spare slots to whole rows. */
	private ChestMenu menu(int id, Inventory playerInventory) {
		SimpleContainer held = inventory;
		int size = held.getContainerSize();
		// Rows for the inventory plus at least two spare slots, capped at six.
		int rows = Math.min(CHEST_MENUS.size(), (size + 2 + 8) / 9);
		// Spare slots fill the rest; anything put there goes back to the player on close.
		SimpleContainer spare = new SimpleContainer(Math.max(0, rows * 9 - size));
		return new ChestMenu(CHEST_MENUS.get(rows - 1), id, playerInventory,
				new CompoundContainer(held, spare), rows) {
			@Override
			public boolean stillValid(Player player) {
				// The menu closes once the inventory object is swapped, as growInventory or
				// emptyInventory do, so it never writes into a container that is no longer the
				// miner's.
				return MinerEntity.this.isAlive() && MinerEntity.this.inventory.equals(held)
					&& MinerEntity.this.refusal(player.getUUID()).isEmpty()
					&& MinerEntity.this.reaches(player, MENU_REACH);
			}

			@Override
			public void removed(Player player) {
				super.removed(player);
				// Items left in the spare slots go back to the player, since the spares are not
				// part of the saved inventory.
				clearContainer(player, spare);
			}
		};
	}

	// ---------------- storing ----------------

	/** Stores the miner with its goods and hands the player an item that brings it back. */
	private void pickUp(ServerPlayer player, ServerLevel level) {
		Optional<String> refused = refusal(player.getUUID());
		if (refused.isPresent()) {
			Compat.tell(player, Texts.translatable(refused.get()));
			return;
		}
		int size = inventory.getContainerSize();
		List<ItemStack> items = new ArrayList<>(size);
		// The live inventory is emptied into the list before the entity is discarded, so the goods
		// exist only in the stored record.
		for (int slot = 0; slot < size; slot++) items.add(inventory.removeItemNoUpdate(slot));
		StoredAutomata.of(Objects.requireNonNull(level.getServer()))
			.put(uuid(), new StoredAutomata.Stored(persisted().withSequence(0L), items));
		ItemStack item = new ItemStack(TelretraContent.automatonItem(getType()));
		byte installed = entityData.get(DATA_KITS);
		StackData.edit(item, marker -> {
			marker.putString(STORED_KEY, uuid().toString());
			// The kits byte is written only when a module is installed, which keeps the marker
			// short for a bare miner.
			if (installed != 0) marker.putByte(KITS_KEY, installed);
		});
		player.getInventory().placeItemBackInInventory(item);
		discard();
		PlaytestLog.global().sandbox(level.getGameTime(), player.getUUID(), "automaton_stored");
	}

	/** Takes back a stored miner's data and goods. */
	void restore(StoredAutomata.Stored stored) {
		data = stored.data();
		// The inventory is sized to the stored list, never below the model's slot count, so a
		// grown cargo inventory comes back at its own size.
		emptyInventory(stored.items().size());
		for (int slot = 0; slot < stored.items().size(); slot++)
			inventory.setItem(slot, stored.items().get(slot).copy());
		setYRot(toYaw(data.facing()));
		paused = false;
		show(VisualState.of(data.state(), null));
	}

	// ---------------- the status face ----------------

	public VisualState visual() {
		return VisualState.of(entityData.get(DATA_VISUAL));
	}

	/** The last throttled slice's cycle count, or zero when not throttled. */
	public int gauge() {
		return entityData.get(DATA_GAUGE);
	}

	/** Whether the running program waits for input. */
	public boolean awaitingInput() {
		return entityData.get(DATA_AWAITING_INPUT);
	}

	/** Whether the last free run halted cleanly. */
	public boolean cheered() {
		return entityData.get(DATA_CHEERED);
	}

	public void cheer() {
		entityData.set(DATA_CHEERED, true);
	}

	// ---------------- bubble ----------------

	/** The bubble line, or empty when the miner is silent. */
	public Optional<String> bubble() {
		String text = entityData.get(DATA_BUBBLE);
		return text.isEmpty() ? Optional.empty() : Optional.of(text);
	}

	/** Shows a line in the bubble for {@link #BUBBLE_TICKS}, clipped to {@link #BUBBLE_MAX_CHARS}. */
	public void say(String text) {
		int end = Math.min(text.length(), BUBBLE_MAX_CHARS);
		// never split a surrogate pair at the cap
		if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
		entityData.set(DATA_BUBBLE, text.substring(0, end));
		bubbleTicks = BUBBLE_TICKS;
	}

	private void setVisual(VisualState visual) {
		entityData.set(DATA_VISUAL, visual.id());
	}

	/** Sets the derived visual and shows it at once. */
	private void show(VisualState visual) {
		derived = visual;
		visualHoldTicks = 0;
		refreshVisual();
	}

	private void refreshVisual() {
		// A hold timer, like the compiling visual, keeps the shown face until it runs out. A
		// refused restore shows its fault and not the pause.
		if (visualHoldTicks == 0) setVisual(paused && !restoreRefused ? VisualState.PAUSED : derived);
	}

	// ---------------- lifecycle ----------------

	public boolean paused() {
		return paused;
	}

	/** Pauses the running unit; does nothing without one. */
	public void pause() {
		// A pause without a running unit would leave nothing to resume, so it does nothing.
		if (unit == null) return;
		paused = true;
		visualHoldTicks = 0;
		refreshVisual();
	}

	/** Continues: clears the pause and any pending step. */
	public void resume() {
		paused = false;
		stepRequested = false;
		refreshVisual();
	}

	/** Lets exactly one step through while paused. */
	public void requestStep() {
		if (paused) stepRequested = true;
	}

	boolean takeStepRequest() {
		boolean step = stepRequested;
		stepRequested = false;
		return step;
	}

	/** Client: animation and particles. Server: bubble, visual hold and synced state. */
	@Override
	public void tick() {
		super.tick();
		if (Levels.of(this).isClientSide()) {
			// The client sets the walk length from the synced motor tier, since it has no hardware
			// data of its own.
			glider().setLength(AutomatonModel.Hardware.scaleTicks(MOVE_TICKS,
				Upgrade.MOTOR.value(Upgrade.MOTOR.tier(hardwareTiers()))));
			glider().interpolate();
			VisualState visual = visual();
			if (visual == VisualState.OVERHEATED) {
				Levels.of(this).addParticle(ParticleTypes.SMOKE,
					getRandomX(0.5), getY() + 1.2, getRandomZ(0.5), 0.0, 0.05, 0.0);
			} else if (visual == VisualState.FAULTED && random.nextInt(4) == 0) {
				Levels.of(this).addParticle(ParticleTypes.ELECTRIC_SPARK,
					getRandomX(0.8), getRandomY(), getRandomZ(0.8), 0.0, 0.0, 0.0);
			}
			return;
		}
		// The bubble clears on the tick the countdown reaches zero. An empty string means silence,
		// as bubble() reads it.
		if (bubbleTicks > 0 && --bubbleTicks == 0) entityData.set(DATA_BUBBLE, "");
		// When the hold ends, the derived or paused face takes over.
		if (visualHoldTicks > 0 && --visualHoldTicks == 0) refreshVisual();
		boolean awaiting = unit != null && unit.awaitingInput();
		// Synced values are written only when they change, so the tracker does not resend them
		// each tick.
		if (awaiting != entityData.get(DATA_AWAITING_INPUT)) entityData.set(DATA_AWAITING_INPUT, awaiting);
		// The cargo tier comes from the inventory's size, so a grown inventory is reflected in the
		// synced tiers.
		int tiers = Upgrade.pack(data.hardware(), inventory.getContainerSize());
		if (tiers != entityData.get(DATA_HARDWARE)) entityData.set(DATA_HARDWARE, tiers);
	}

	// ---------------- runtime ----------------

	public SimpleContainer inventory() {
		return inventory;
	}

	public AutomatonData data() {
		return data;
	}

	public Direction facing() {
		return data.facing();
	}

	public void setFacing(Direction facing) {
		data = data.withFacing(facing);
		setYRot(toYaw(facing));
	}

	public void setModel(AutomatonModel model) {
		data = data.withModel(model);
	}

	void setSequence(long sequence) {
		data = data.withSequence(sequence);
	}

	public Optional<UUID> owner() {
		return data.owner();
	}

	/** Whether the player may control this miner: its owner, or anyone while it has none. */
	public boolean canControl(UUID player) {
		// Unreadable data locks out every player, owner included. With no owner, anyone may
		// control the miner.
		return undecodable == null && data.owner().map(player::equals).orElse(true);
	}

	/** The work area; empty means the automaton is free to roam. */
	public Optional<Region> area() {
		return data.area().map(AreaData::region);
	}

	public Optional<Region> arenaBounds() {
		return Optional.ofNullable(arenaBounds);
	}

	public void setArenaBounds(Region bounds) {
		arenaBounds = bounds;
	}

	// Owner and area are one write.
	public void claim(UUID owner, Region area) {
		data = data.claimedBy(owner, new AreaData(area));
	}

	public void claim(UUID owner) {
		data = data.withOwner(owner);
	}

	/** The running unit, if any. */
	Optional<PersistentExecutionUnit> unit() {
		return Optional.ofNullable(unit);
	}

	/** The unit debug controls act on: the running unit, else the last run's. */
	public Optional<VmExecutionUnit> debugUnit() {
		PersistentExecutionUnit current = unit != null ? unit : postMortem;
		// Only VM-backed units support debugging; any other unit gives empty.
		return current instanceof ExecutionUnitFactory.VmUnit vm ? Optional.of(vm.unit()) : Optional.empty();
	}

	/** The newest black box sent to the owner. */
	public Optional<BlackBoxData> lastBox() {
		return Optional.ofNullable(lastBox);
	}

	/** Arms or stops VM keyframing on the live unit. */
	void armKeyframe(boolean armed) {
		if (unit instanceof ExecutionUnitFactory.VmUnit vm)
			vm.unit().armKeyframe(armed ? VmSnapshotData.maxBytes(data.hardware().ramBytes()) : 0L);
	}

	// Breakpoints key by source path; lines snap to the nearest executable line.
	/** Applies one debugger request. */
	public void debugControl(DebugOp op, String path, int line) {
		Optional<VmExecutionUnit> debug = debugUnit();
		switch (op) {
			case STEP_OVER, STEP_OUT, STEP_INTO -> {
				// Stepping acts only on a live unit. Postmortem units are read through rewind and
				// forward instead.
				if (unit == null) return;
				debug.ifPresent(vm -> vm.stepMode(switch (op) {
					case STEP_OVER -> DebugSession.Mode.STEP_OVER;
					case STEP_OUT -> DebugSession.Mode.STEP_OUT;
					default -> DebugSession.Mode.STEP_INTO;
				}));
				pause();
				requestStep();
			}
			case BREAKPOINT_TOGGLE -> toggleBreakpoint(path, line);
			case SLOW_TOGGLE -> {
				if (unit == null || debug.isEmpty()) return;
				// Slow mode turned on pauses the run and lets one step through at once. Later
				// steps are requested in syncFrom.
				if (debug.get().toggleSlow()) {
					pause();
					requestStep();
				}
			}
			case CONTINUE -> {
				if (unit != null) resume();
			}
			case REWIND, FORWARD, SNAPSHOT -> {
				if (debug.isEmpty()) return;
				VmExecutionUnit vm = debug.get();
				// The VM refuses a rewind it cannot do with IllegalStateException; that is logged
				// and no box is sent.
				try {
					if (op == DebugOp.REWIND) vm.rewind(line);
					else if (op == DebugOp.FORWARD) vm.forward(line);
				} catch (IllegalStateException e) {
					TelretraMod.LOGGER.error("Miner {}: rewind refused: {}", uuid(), e.getMessage());
					return;
				}
				sendBox(causeOf(vm));
			}
		}
	}

	private void toggleBreakpoint(String path, int line) {
		Optional<VmExecutionUnit> debug = debugUnit();
		int resolved = line;
		if (debug.isPresent()) {
			SourceManager sources = debug.get().sources();
			Optional<SourceFile> file = sources == null ? Optional.empty() : sources.find(path);
			if (file.isEmpty()) return;
			// The VM snaps the line to the nearest executable one.
			resolved = debug.get().debugger().toggleBreakpoint(file.get().id(), line);
			// A negative result means the VM placed no breakpoint, so the local map is left as it
			// was.
			if (resolved < 0) return;
		}
		Set<Integer> lines = breakpoints.computeIfAbsent(path, key -> new HashSet<>());
		// A toggle: a line already present is removed, otherwise it is added.
		if (!lines.remove(resolved)) lines.add(resolved);
		debug.ifPresent(vm -> sendBox(causeOf(vm)));
	}

	// Re-plants the saved breakpoints onto a new unit: paths it lacks are dropped,
	// lines re-snap, and the map is rebuilt with the lines that stand.
	private void applyBreakpoints(VmExecutionUnit vm) {
		SourceManager sources = vm.sources();
		if (sources == null) return;
		Map<String, Set<Integer>> resolved = new HashMap<>();
		for (Map.Entry<String, Set<Integer>> entry : breakpoints.entrySet()) {
			Optional<SourceFile> file = sources.find(entry.getKey());
			if (file.isEmpty()) continue;
			Set<Integer> lines = new HashSet<>();
			for (int line : entry.getValue()) {
				int at = vm.debugger().toggleBreakpoint(file.get().id(), line);
				// two lines snapped to one: the second toggle turned it off again, so restore it
				if (at >= 0 && !lines.add(at)) vm.debugger().toggleBreakpoint(file.get().id(), at);
			}
			resolved.put(entry.getKey(), lines);
		}
		// The map is replaced with the lines the new unit accepted, so later toggles match the
		// VM's snapped lines and paths it lacks are gone.
		breakpoints.clear();
		breakpoints.putAll(resolved);
	}

	private BlackBoxData.Cause causeOf(VmExecutionUnit vm) {
		// Order matters: a fault outranks overheat, and both outrank the debugger's last stop
		// reason.
		if (vm.vm().status() == VmStatus.FAULTED) return BlackBoxData.Cause.FAULTED;
		if (data.state() == AutomatonState.OVERHEATED) return BlackBoxData.Cause.OVERHEATED;
		return switch (vm.debugger().lastStop()) {
			case BREAKPOINT -> BlackBoxData.Cause.BREAKPOINT;
			case STEP -> BlackBoxData.Cause.STEP;
			case NONE -> BlackBoxData.Cause.SNAPSHOT;
		};
	}

	/** Builds a black box from the debug unit and sends it to the owner, if online. */
	private void sendBox(BlackBoxData.Cause cause) {
		ServerPlayer player = onlineOwner();
		Optional<VmExecutionUnit> debug = debugUnit();
		// The box is built only for an online owner, so lastBox keeps the previous box while the
		// owner is away.
		if (player == null || debug.isEmpty()) return;
		lastBox = BlackBoxes.build(debug.get(), cause);
		blackBoxSender.accept(player, lastBox);
	}

	// The owner when online, else null.
	private @Nullable ServerPlayer onlineOwner() {
		return Levels.of(this) instanceof ServerLevel server
			? data.owner().map(server.getServer().getPlayerList()::getPlayer).orElse(null)
			: null;
	}

	/** The current run's console text. */
	public String console() {
		return session == null ? "" : session.console();
	}

	void flushMessages() {
		if (session != null) session.flush();
	}

	/** Runs a single source file as main.c. */
	public boolean start(String source, @Nullable UUID owner, ExecutionUnitFactory factory) {
		return start(Map.of("main.c", source), owner, factory);
	}

	// Always a fresh unit and session, from files. A live run ends first.
	/** Starts a fresh unit from path-tagged files; false when it did not compile. */
	public boolean start(Map<String, String> files, @Nullable UUID owner, ExecutionUnitFactory factory) {
		if (undecodable != null) {
			tellOwner(owner, DATA_UNREADABLE_KEY);
			return false;
		}
		// Any earlier free run is closed without a report before the new one starts.
		endRun(false);
		entityData.set(DATA_CHEERED, false);
		ProjectData project = ProjectData.of(files);
		// An owned miner keeps its owner; an unowned one goes to the starter.
		UUID first = data.owner().orElse(owner);
		session = session(first);
		paused = false;
		stepRequested = false;
		restoreRefused = false;
		snapshotWarned = false;
		postMortem = null;
		lastBox = null;
		boxedTick = 0L;
		// Outside a server level the seed base is 0.
		long worldSeed = Levels.of(this) instanceof ServerLevel server ? server.getSeed() : 0L;
		long seed = factory.seedFor(worldSeed, uuid());
		unit = factory.create(files, data.hardware(), seed, session, session.locale()).orElse(null);
		changesPastCap = 0;
		// Only a miner with no work area and a compiled unit records a free run; arena runs get
		// none.
		freeRun = unit != null && area().isEmpty() ? new FreeRun(
			LevelWorldAccess.fromLevel(blockPos()), facing(), LevelWorldAccess.inventoryOf(inventory).counts(),
			new HashSet<>(), Levels.of(this) instanceof ServerLevel server ? LevelAutomata.tickOf(server) : 0L) : null;
		// Breakpoints placed before the start are planted on the new unit.
		debugUnit().ifPresent(this::applyBreakpoints);
		data = data.withProgram(Optional.ofNullable(first), project,
			unit == null ? AutomatonState.HALTED : AutomatonState.RUNNABLE);
		if (unit == null) show(VisualState.COMPILE_ERROR);
		else {
			show(VisualState.RUNNING);
			// RUNNING becomes the derived face, and COMPILING shows over it for COMPILING_TICKS
			// before the hold ends.
			visualHoldTicks = COMPILING_TICKS;
			setVisual(VisualState.COMPILING);
		}
		return unit != null;
	}

	private boolean tellOwner(@Nullable UUID owner, String key) {
		boolean heard = false;
		if (owner != null && Levels.of(this) instanceof ServerLevel server) {
			for (ServerPlayer player : server.getPlayers(p -> p.getUUID().equals(owner))) {
				Compat.tell(player, Texts.translatable(key));
				heard = true;
			}
		}
		return heard;
	}

	private LevelPlayerSession session(@Nullable UUID owner) {
		if (Levels.of(this) instanceof ServerLevel server) return new LevelPlayerSession(owner, server, uuid());
		// Sessions need a server level; calling this on the client is an error.
		throw new IllegalStateException("Miners run on the server only");
	}

	/** Stops the program, ending the run with a report. */
	public void stop() {
		endRun(true);
		// An unreadable miner keeps its raw state and visual; only the run report above runs.
		if (undecodable != null) return;
		unit = null;
		postMortem = null;
		lastBox = null;
		boxedTick = 0L;
		paused = false;
		stepRequested = false;
		restoreRefused = false;
		snapshotWarned = false;
		data = data.withProgram(data.owner(), data.project(), AutomatonState.HALTED);
		entityData.set(DATA_GAUGE, 0);
		show(VisualState.IDLE);
	}

	/** Emergency stop: drops the free run unreported, stops, and shows the emergency visual. */
	public void emergencyStop() {
		// The free run is cleared first, so the endRun inside stop finds nothing to report.
		freeRun = null;
		stop();
		// The emergency face replaces the IDLE that stop just showed.
		show(VisualState.EMERGENCY_STOP);
	}

	/** Ends the free run: credits run time to the owner, reports it when asked, and tells the quests. */
	public void endRun(boolean report) {
		FreeRun ended = freeRun;
		// The field is cleared before any reporting, so a call made while reporting cannot end the
		// same run twice.
		freeRun = null;
		if (ended != null && Levels.of(this) instanceof ServerLevel server) {
			FreeRun run = new FreeRun(
				ended.start(), ended.facing(), ended.items(), Set.copyOf(ended.changed()),
				ended.startTick());
			ServerPlayer owner = data.owner()
				.map(server.getServer().getPlayerList()::getPlayer).orElse(null);
			if (owner != null) {
				// Elapsed ticks are clamped to 0..Integer.MAX_VALUE, so a clock behind the start
				// tick gives 0 rather than a negative.
				int ticks = Numbers.clamp(LevelAutomata.tickOf(server) - run.startTick(), 0, Integer.MAX_VALUE);
				TelretraAdvancements.award(owner,
					TelretraAdvancements.AUTOMATON_RUN_TIME, ticks);
				if (report && data.state() == AutomatonState.HALTED) {
					// Only a clean halt counts toward the run-ticks advancement.
					TelretraAdvancements.fire(owner, "ran_ticks", ticks);
				}
				if (report) Compat.tell(owner, runReport(run, ticks));
			}
			Quests.runEnded(this, run);
		}
	}

	/** Free-run report: elapsed seconds, changed cells and the gained stacks. */
	private Component runReport(FreeRun run, int ticks) {
		// 20 ticks make a second: 45 ticks shows as "2.3", with a ROOT locale so the decimal mark
		// is always a dot.
		String seconds = String.format(Locale.ROOT, "%.1f", ticks / 20.0);
		List<Component> stacks = new ArrayList<>();
		for (var gain : QuestCheck.gained(run.items(),
				LevelWorldAccess.inventoryOf(inventory).counts()).entrySet()) {
			// At most REPORT_STACKS stacks are listed; items with no registry entry are skipped
			// without using a place.
			if (stacks.size() == REPORT_STACKS) break;
			var id = gain.getKey();
			BuiltInRegistries.ITEM.getOptional(
					Identifier.fromNamespaceAndPath(id.namespace(), id.path()))
				.ifPresent(item -> stacks.add(Texts.translatable("ui.telretra.quest.stack",
					item.getName(new ItemStack(item)), gain.getValue())));
		}
		// Cells turned away at the cap are added back in, so the count stays exact past
		// MAX_CHANGES.
		int changed = run.changed().size() + changesPastCap;
		return stacks.isEmpty() ? Texts.translatable(RUN_REPORT_BARE_KEY, seconds, changed)
			: Texts.translatable(RUN_REPORT_KEY, seconds, changed,
				ComponentUtils.formatList(stacks, ComponentUtils.DEFAULT_NO_STYLE_SEPARATOR));
	}

	/** Records a changed cell for the free run's report. */
	public void recordChange(telretra.content.world.BlockPos pos) {
		FreeRun current = freeRun;
		if (current == null) return;
		// Past the cap, only cells not already in the set are counted. A cell repeated after the
		// cap is reached may be counted more than once.
		if (current.changed().size() < MAX_CHANGES) current.changed().add(pos);
		else if (!current.changed().contains(pos)) changesPastCap++;
	}

	/** Restores the saved unit when needed; false when no unit can run. */
	boolean ensureUnit(ExecutionUnitFactory factory) {
		if (unit != null) return true;
		// A refused restore, an ended program or a suspended run record all block a restore. The
		// refusal sticks until start, stop or load clears it.
		if (restoreRefused || data.state().isTerminal() || data.run().isPresent()) return false;
		session = session(data.owner().orElse(null));
		Optional<PersistentExecutionUnit> restored = factory.restore(
			data.project().files(), data.snapshot(), data.hardware(), session, session.locale());
		if (restored.isEmpty()) {
			restoreRefused = true;
			show(VisualState.FAULTED);
			// The saved data is not touched, so the same snapshot is kept for the next save.
			TelretraMod.LOGGER.warn("Miner {}: saved unit refused on restore ({} bytes, {}); kept as saved, not running",
				uuid(), data.snapshot().unit().remaining(), data.hardware());
			return false;
		}
		unit = restored.get();
		// The restored unit's console output is seeded into the new session.
		session.seedConsole(restored.get().forwardedConsole());
		debugUnit().ifPresent(this::applyBreakpoints);
		return true;
	}

	/** Applies one slice result and releases or keeps the unit accordingly. */
	void syncFrom(Automaton automaton) {
		data = data.withState(automaton.state(), automaton.pendingAction()
			.map(Automaton.PendingAction::remainingTicks).orElse(0));
		// A debug stop pauses the miner; in slow mode the next step is requested at once.
		boolean stopped = unit != null && unit.debugStopped();
		if (stopped) {
			paused = true;
			if (debugUnit().map(VmExecutionUnit::slow).orElse(false)) stepRequested = true;
		}
		boolean terminal = automaton.state().isTerminal();
		if (terminal) {
			// An ended unit moves to postMortem for rewind and inspection; unit becomes null.
			postMortem = unit;
			unit = null;
			paused = false;
			// Only a clean halt with no work area is cheered.
			if (automaton.state() == AutomatonState.HALTED && area().isEmpty()) cheer();
		}
		// A debug stop sends a box only once per run tick.
		if (automaton.state() == AutomatonState.FAULTED) sendBox(BlackBoxData.Cause.FAULTED);
		else if (automaton.state() == AutomatonState.OVERHEATED) sendBox(BlackBoxData.Cause.OVERHEATED);
		else if (stopped && !terminal && automaton.ticksRun() != boxedTick) {
			boxedTick = automaton.ticksRun();
			sendBox(debugUnit().map(this::causeOf).orElse(BlackBoxData.Cause.PAUSED));
		}
		derived = VisualState.of(automaton.state(),
			automaton.pendingAction().map(Automaton.PendingAction::command).orElse(null),
			automaton.throttled());
		showCrack(automaton.pendingAction().orElse(null));
		int gauge = automaton.throttled()
			? (int) Math.min(Integer.MAX_VALUE, automaton.lastSliceCycles()) : 0;
		if (gauge != entityData.get(DATA_GAUGE)) entityData.set(DATA_GAUGE, gauge);
		refreshVisual();
	}

	// Shows the crack of a pending dig; blocks that break instantly never crack.
	private void showCrack(Automaton.@Nullable PendingAction pending) {
		if (pending != null && pending.command() instanceof WorldCommand.DigBlock dig) {
			BlockPos at = LevelWorldAccess.toLevel(dig.pos());
			// A destroy speed of zero means the block breaks at once, so no crack is drawn.
			if (Levels.of(this).getBlockState(at).getDestroySpeed(Levels.of(this), at) == 0.0F) {
				clearCrack();
				return;
			}
			int total = pending.durationTicks();
			// Crack stage scales elapsed over total ticks into 0..9, using long math so the
			// product cannot overflow. For example, 7 of 20 ticks done gives 10 * 7 / 20 = 3; a
			// finished dig would give 10 and is capped at 9.
			int stage = (int) Math.min(9, 10L * (total - pending.remainingTicks()) / total);
			// Progress is sent only when the stage or block changes, so the same stage is not sent
			// again each slice.
			if (stage != crackStage || !Objects.equals(at, crackAt)) {
				((ServerLevel) Levels.of(this)).destroyBlockProgress(entityId(), at, stage);
				crackAt = at;
				crackStage = stage;
			}
		} else {
			clearCrack();
		}
	}

	/** Removes the crack this miner shows, if any. */
	void clearCrack() {
		// Stage -1 clears the crack on clients; the fields are reset even off the server.
		if (crackAt != null && Levels.of(this) instanceof ServerLevel server)
			server.destroyBlockProgress(entityId(), crackAt, -1);
		crackAt = null;
		crackStage = -1;
	}

	// The data to save, with the live unit snapshotted. A snapshot too large for
	// the RAM tier saves the program halted and warns the owner once.
	AutomatonData persisted() {
		// The pause flag is saved even with no live unit.
		AutomatonData saved = data.withPaused(paused);
		PersistentExecutionUnit current = unit;
		if (current == null) return saved;
		VmSnapshotData snapshot = new VmSnapshotData(
			2, ByteBuffer.wrap(current.saveState()),
			data.pendingTicks(), current.seed());
		// An oversized snapshot saves the program halted and drops the unit state instead of
		// writing a blob over the tier's limit.
		if (!snapshot.fits(data.hardware())) {
			TelretraMod.LOGGER.warn("Miner {}: unit snapshot of {} bytes exceeds the {} of its RAM tier; saved stopped",
				uuid(), snapshot.unit().remaining(),
				VmSnapshotData.maxBytes(data.hardware().ramBytes()));
			if (!snapshotWarned)
				snapshotWarned = tellOwner(data.owner().orElse(null), SNAPSHOT_TOO_LARGE_KEY);
			return saved.withState(AutomatonState.HALTED, 0);
		}
		return saved.withSnapshot(snapshot);
	}

	/** Records a suspended run while the program has not ended. */
	public void suspendRun(long ticks, List<String> stdin) {
		// Ended programs never record a suspended run.
		if (!data.state().isTerminal()) data = data.withRun(Optional.of(new RunData(ticks, stdin)));
	}

	public Optional<RunData> run() {
		return data.run();
	}

	public void clearRun() {
		data = data.withRun(Optional.empty());
	}

	public boolean restoreRefused() {
		return restoreRefused;
	}

	/** Whether the saved data failed to decode and is kept raw. */
	public boolean undecodable() {
		return undecodable != null;
	}

	/** Moves the miner to the centre of the block, facing the given way. */
	public void placeAt(BlockPos pos, Direction facing) {
		setFacing(facing);
		snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, toYaw(facing), 0);
	}

	private static float toYaw(Direction facing) {
		return switch (facing) {
			// Yaw 0 faces south and angles increase clockwise: west 90, north 180, east 270.
			case NORTH -> 180.0F;
			case EAST -> 270.0F;
			case SOUTH -> 0.0F;
			case WEST -> 90.0F;
		};
	}

	// ---------------- data plumbing ----------------

	@Override
	public void defineData(SyncedData synced) {
		synced.define(DATA_VISUAL, VisualState.IDLE.id());
		synced.define(DATA_BUBBLE, "");
		synced.define(DATA_GAUGE, 0);
		synced.define(DATA_AWAITING_INPUT, false);
		synced.define(DATA_KITS, (byte) 0);
		synced.define(DATA_CHEERED, false);
		// The client starts from the base model at the base slot count until the server syncs real
		// tiers.
		synced.define(DATA_HARDWARE, Upgrade.pack(LevelAutomata.MODEL.hardware(), INVENTORY_SLOTS));
	}

	@Override
	public void loadData(DataIn input) {
		// Missing data starts fresh. Undecodable data is kept raw and the miner stays inert.
		Kept<AutomatonData> kept = input.get(DATA_KEY, KEPT).orElse(Kept.of(fresh()));
		undecodable = kept instanceof Kept.Raw<AutomatonData> raw ? raw : null;
		if (undecodable != null) TelretraMod.LOGGER.warn(
			"Miner {} at {}: saved data kept raw, inert until a build that reads it: {}",
			uuid(), blockPos(), undecodable.reason());
		data = kept.value().orElse(fresh());
		// The saved slot count, capped, keeps grown inventories their size.
		emptyInventory(Math.max(input.itemSlots(INVENTORY_KEY),
			Math.min(input.getInt(SLOTS_KEY, 0), MAX_SAVED_SLOTS)));
		NonNullList<ItemStack> saved =
			NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
		input.getItems(INVENTORY_KEY, saved);
		for (int slot = 0; slot < saved.size(); slot++) inventory.setItem(slot, saved.get(slot));
		entityData.set(DATA_KITS, input.getByte(KITS_KEY, (byte) 0));
		setYRot(toYaw(data.facing()));
		// Live run state is never loaded; ensureUnit restores the unit from the snapshot when it
		// is needed.
		unit = null;
		postMortem = null;
		lastBox = null;
		boxedTick = 0L;
		restoreRefused = false;
		// A pause is restored only for a program that has not ended.
		paused = data.paused() && !data.state().isTerminal();
		show(undecodable != null ? VisualState.FAULTED : VisualState.of(data.state(), null));
	}

	@Override
	public void saveData(DataOut output) {
		// An undecodable payload goes back out unchanged.
		output.put(DATA_KEY, KEPT, undecodable != null ? undecodable : Kept.of(persisted()));
		NonNullList<ItemStack> held =
			NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
		for (int slot = 0; slot < held.size(); slot++) held.set(slot, inventory.getItem(slot));
		output.putItems(INVENTORY_KEY, held);
		output.putByte(KITS_KEY, entityData.get(DATA_KITS));
		// The live size is saved, since cargo upgrades grow the inventory past the model's count.
		output.putInt(SLOTS_KEY, inventory.getContainerSize());
	}

	/** A player's hit picks the miner up as an item. */
	@Override
	public boolean skipAttackInteraction(Entity attacker) {
		if (attacker instanceof ServerPlayer player
			&& Levels.of(this) instanceof ServerLevel server) pickUp(player, server);
		// Returning true ends the attack here, so a hit never damages the miner; a player's hit on
		// the server picks it up.
		return true;
	}

	@Override
	public boolean damaged(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPickable() {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}
}
